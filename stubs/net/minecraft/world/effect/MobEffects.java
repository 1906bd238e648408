// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.effect;

/** The status effects the mod names. */
public final class MobEffects {
    public static final MobEffect GLOWING = new MobEffect("glowing", false);

    private MobEffects() {
    }
}
