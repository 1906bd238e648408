/*
 * Shared logic for loading a warhead item into a carrier. The caller passes the player, the held
 * stack, the currently fitted type and a callback that stores the new type. The result says
 * whether the use was handled; false means the held item is not a warhead.
 */
package org.zenremex.fpv.warhead;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.item.ModItems;

public final class WarheadLoading {
    private WarheadLoading() {}

    public static boolean isWarhead(ItemStack stack) {
        return WarheadItem.typeOf(stack) != null;
    }

    // Loads the held warhead into a carrier, returning the one already fitted
    // to the player. This form applies no capacity limit.
    public static boolean swap(Player player, ItemStack held, WarheadType current, Consumer<WarheadType> apply) {
        return swap(player, held, current, Float.MAX_VALUE, apply);
    }

    public static boolean swap(Player player, ItemStack held, WarheadType current, float capacityKg, Consumer<WarheadType> apply) {
        WarheadType incoming = WarheadItem.typeOf(held);
        if (incoming == null) return false;
        if (incoming.mass() > capacityKg) {
            player.sendOverlayMessage(Component.translatable("msg.fpv.warhead_too_heavy",
                    Component.translatable("item.fpv." + incoming.itemName()),
                    String.format("%.1f", incoming.mass()), String.format("%.1f", capacityKg)));
            return true; // claims the use without loading anything
        }
        // Holding the type that is already fitted consumes nothing and changes nothing, but the
        // loaded message still shows.
        if (incoming != current) {
            apply.accept(incoming);
            // Creative players keep their item and get no refund. Otherwise one warhead is spent
            // and the previously fitted type comes back as an item, which is dropped at the player
            // if the inventory cannot take it.
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
                ItemStack refund = new ItemStack(ModItems.WARHEADS.get(current).get());
                if (!player.addItem(refund)) player.drop(refund, false, Prediction.SERVER_ONLY);
            }
        }
        player.sendOverlayMessage(Component.translatable("msg.fpv.warhead_loaded",
                Component.translatable("item.fpv." + incoming.itemName())));
        return true;
    }
}
