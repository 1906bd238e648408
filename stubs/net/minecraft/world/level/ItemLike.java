// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (an item itself, or a block with its block item). */
public interface ItemLike {
    Item asItem();
}
