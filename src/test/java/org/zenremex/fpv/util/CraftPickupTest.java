/*
 * Checks that attacking a racing drone puts its item into the player's inventory, and that when
 * the inventory is full the item drops as an item entity near the origin. Both drones come from
 * AntiDroneBlocksTest.drone at block 2, 64, 2.
 */
package org.zenremex.fpv.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.block.AntiDroneBlocksTest.drone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.item.ModItems;

class CraftPickupTest {
    @Test
    void aPickedUpCraftGoesIntoTheInventoryAndDropsWhenItDoesNotFit() {
        StandInLauncher.Session s = Host.start();
        try {
            s.player().attack(drone(s.player(), new BlockPos(2, 64, 2)));
            // With the inventory empty, the item is expected in slot 0.
            assertTrue(s.player().getInventory().getItem(0).is(ModItems.RACING_DRONE.get()));

            var second = drone(s.player(), new BlockPos(2, 64, 2));
            // Slots 0..35 each get a full stack of 64 iron ingots, so the second drone's item has
            // no room.
            for (int i = 0; i < 36; i++) s.player().getInventory().setItem(i, new ItemStack(Items.IRON_INGOT, 64));
            s.player().attack(second);
            // The search box is the block at 0, 64, 0 grown by 4 in every direction.
            assertTrue(s.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(0, 64, 0)).inflate(4))
                    .stream().anyMatch(e -> e.getItem().is(ModItems.RACING_DRONE.get())), "dropped at the player");
        } finally {
            s.stop();
        }
    }
}
