// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.effect;

/** A status effect kind. */
public class MobEffect {
    private final String name;
    private final boolean beneficial;

    public MobEffect(String name, boolean beneficial) {
        this.name = name;
        this.beneficial = beneficial;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MobEffect[" + name + "]";
    }
}
