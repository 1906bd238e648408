// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

/** How a slot was clicked: a plain click (button 0 left, 1 right) or a shift-click. */
public enum ClickType {
    PICKUP, QUICK_MOVE
}
