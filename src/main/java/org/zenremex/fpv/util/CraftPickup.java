package org.zenremex.fpv.util;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Hands a picked-up craft back to the player. */
public final class CraftPickup {

    private CraftPickup() {}

    /** Into the inventory; what does not fit is dropped at the player. */
    public static void giveTo(Player player, ItemStack stack) {
        if (!player.addItem(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
    }
}
