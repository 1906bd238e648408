/*
 * Builds the menu for a cargo plane's 15-slot bay, shown above the player's inventory, and handles
 * shift-click transfers between the two. When opened from a buffer, it reads an entity id and
 * looks up the plane. If no cargo plane is found, a detached empty container is used and
 * stillValid fails, since it needs a live plane within 10 blocks. Menu indices are 0–14 for the
 * bay, 15–41 for the main inventory and 42–50 for the hotbar.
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

import org.zenremex.fpv.entity.CargoPlaneEntity;

/** Cargo plane bay: 15 slots, max 16 each. */
public class CargoBayMenu extends AbstractContainerMenu {
    private static final int SLOTS = 15;
    private final Container container;
    private final CargoPlaneEntity plane;

    public CargoBayMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // An entity that isn't a cargo plane, or no entity at all, gives a null plane.
        this(id, inv, inv.player.level().getEntity(buf.readInt()) instanceof CargoPlaneEntity c ? c : null);
    }

    public CargoBayMenu(int id, Inventory inv, CargoPlaneEntity plane) {
        super(ModMenus.CARGO_BAY.get(), id);
        this.plane = plane;
        this.container = plane != null ? plane.bay() : new SimpleContainer(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            // Five columns by three rows, e.g. slot 7 is at column 2, row 1, so x 80, y 44.
            addSlot(new Slot(container, i, 44 + (i % 5) * 18, 26 + (i / 5) * 18) {
                @Override
                public int getMaxStackSize() {
                    return 16;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Adding 9 skips the hotbar, so these rows map inventory slots 9–35.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 100 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 158));
        }
    }

    /** Summed mass of the loaded cargo. */
    public float cargoMass() {
        return plane != null ? plane.cargoMass() : 0f;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The live slot stack is moved and shrunk in place; the copy keeps its starting count for
        // the comparison below.
        ItemStack stack = slots.get(index).getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        if (index < SLOTS) {
            // Bay to inventory fills from the hotbar end backwards.
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, SLOTS, false)) {
            return ItemStack.EMPTY;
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
        // 100 is 10 blocks squared.
        return plane != null && plane.isAlive() && player.distanceToSqr(plane) <= 100.0;
    }
}
