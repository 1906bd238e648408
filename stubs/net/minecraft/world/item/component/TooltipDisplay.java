// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.component;

/** Which tooltip parts are shown; the stand-in shows everything. */
public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {
    }
}
