/*
 * Builds the menu for a charging station's six battery slots, shown above the player's inventory.
 * The slots take only chargeable items, 16 per slot, and shift-clicks are routed by the same test.
 * The container comes from the caller; the buffer constructor ignores its data and uses a fresh
 * empty container. Whether the menu stays open is left to the container's own stillValid. Menu
 * indices are 0–5 for the station, 6–32 for the main inventory and 33–41 for the hotbar.
 */
package org.zenremex.fpv.menu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.item.BatteryCharge;

public class ChargingStationMenu extends AbstractContainerMenu {
    private static final int SLOTS = 6;
    private final Container container;

    public ChargingStationMenu(int id, Inventory inv, FriendlyByteBuf data) {
        this(id, inv, new SimpleContainer(SLOTS));
    }

    public ChargingStationMenu(int id, Inventory inv, Container container) {
        super(ModMenus.CHARGING_STATION.get(), id);
        this.container = container;
        for (int i = 0; i < SLOTS; i++) {
            // Three columns by two rows at x 26, 70, 114 and y 30, 56; e.g. slot 5 is at x 114, y
            // 56.
            addSlot(new Slot(container, i, 26 + (i % 3) * 44, 30 + (i / 3) * 26) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return BatteryCharge.isChargeable(stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 16;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Adding 9 skips the hotbar, so these rows map inventory slots 9–35.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 96 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 154));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = slots.get(index).getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        if (index < SLOTS) {
            // Station to inventory fills from the hotbar end backwards.
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Non-chargeable items are refused before any station slot is tried.
            if (!BatteryCharge.isChargeable(stack)) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, 0, SLOTS, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slots.get(index).setByPlayer(ItemStack.EMPTY);
        else slots.get(index).setChanged();
        // Returning empty when nothing moved ends the repeated shift-click transfer.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slots.get(index).onTake(player, stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is delegated entirely to the container.
        return container.stillValid(player);
    }
}
