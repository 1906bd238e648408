/*
 * Builds the menu for a guard station's four drone slots, in one row above the player's inventory,
 * with one drone per slot. A slot accepts a stack only if it is a drone item and the container's
 * canPlaceItem allows it for that slot, so the container can add its own rules. The buffer
 * constructor uses a fresh empty container, and validity is left to the container. Menu indices
 * are 0–3 for the station, 4–30 for the main inventory and 31–39 for the hotbar.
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

import org.zenremex.fpv.item.DroneItem;

/** Guard station storage: 4 slots, drones only, one per slot. */
public class GuardStationMenu extends AbstractContainerMenu {
    private static final int SLOTS = 4;
    private final Container container;

    public GuardStationMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, new SimpleContainer(SLOTS));
    }

    public GuardStationMenu(int id, Inventory inv, Container container) {
        super(ModMenus.GUARD_STATION.get(), id);
        this.container = container;
        for (int i = 0; i < SLOTS; i++) {
            // Slots sit 24 pixels apart at x 44, 68, 92 and 116, all at y 32.
            addSlot(new Slot(container, i, 44 + i * 24, 32) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // getContainerSlot gives this slot's index in the container, which is what the
                    // container's check receives.
                    return stack.getItem() instanceof DroneItem && container.canPlaceItem(getContainerSlot(), stack);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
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
            if (!(stack.getItem() instanceof DroneItem)) return ItemStack.EMPTY;
            // Only the item type is checked here; the library's move consults mayPlace when
            // filling an empty slot, and the max size of 1 keeps each drone in its own slot.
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
        return container.stillValid(player);
    }
}
