// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a trade asks for: a count of one item; saved as an item stack. */
public record ItemCost(Item item, int count) {
    public static final Codec<ItemCost> CODEC = ItemStack.OPTIONAL_CODEC.xmap(
            s -> new ItemCost(s.getItem(), s.getCount()), ItemCost::itemStack);

    private ItemStack itemStack() {
        return new ItemStack(item, count);
    }
}
