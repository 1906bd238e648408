// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

/** Whether a tooltip is built in normal or advanced (F3+H) mode. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
