/*
 * Builds the menu for a carrier plane's six hardpoints, shown above the player's inventory. Each
 * hardpoint takes only valid payloads, at most 4 per slot, and only stacks the carrier's weight
 * check accepts for that slot index. Slot placement and the shift-click path call the same checks,
 * so manual and quick moves obey the same limits. If the buffer's entity id finds no carrier, a
 * detached empty container is used, only the payload test applies and stillValid fails. Menu
 * indices are 0–5 for hardpoints, 6–32 for the main inventory and 33–41 for the hotbar.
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

import org.zenremex.fpv.entity.CarrierPlaneEntity;

/** Carrier hardpoints: 6 slots, max 4 per slot, valid payloads only. A slot refuses a stack
 *  the carrier's weight check rejects. */
public class CarrierMenu extends AbstractContainerMenu {
    private static final int SLOTS = 6;
    private final Container container;
    private final CarrierPlaneEntity carrier;

    public CarrierMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, resolve(inv, buf.readInt()));
    }

    private static CarrierPlaneEntity resolve(Inventory inv, int entityId) {
        return inv.player.level().getEntity(entityId) instanceof CarrierPlaneEntity c ? c : null;
    }

    public CarrierMenu(int id, Inventory inv, CarrierPlaneEntity carrier) {
        super(ModMenus.CARRIER.get(), id);
        this.carrier = carrier;
        this.container = carrier != null ? carrier.hardpoints() : new SimpleContainer(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            // Captured so each slot passes its own index to the weight check.
            final int index = i;
            // Three columns by two rows, e.g. slot 4 is at column 1, row 1, so x 70, y 56.
            addSlot(new Slot(container, i, 26 + (i % 3) * 44, 30 + (i / 3) * 26) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    if (!CarrierPlaneEntity.isValidPayload(stack)) return false;
                    // With no carrier, only the payload test applies.
                    return carrier == null || carrier.fitsWeight(stack, index);
                }

                @Override
                public int getMaxStackSize() {
                    return 4;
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

    /** Summed mass of the loaded stacks. */
    public float loadedMass() {
        return carrier != null ? carrier.loadedMass() : 0f;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = slots.get(index).getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        if (index < SLOTS) {
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Invalid payloads are refused before any hardpoint is tried.
            if (!CarrierPlaneEntity.isValidPayload(stack)) return ItemStack.EMPTY;
            boolean moved = false;
            // Existing stacks first, then empty hardpoints; each slot's weight check applies.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < SLOTS && !stack.isEmpty(); i++) {
                    Slot target = slots.get(i);
                    if (target.hasItem() == (pass == 0) && target.mayPlace(stack)
                            && moveItemStackTo(stack, i, i + 1, false)) moved = true;
                }
            }
            // Any partial transfer sets moved; if no hardpoint took anything, the quick move ends
            // by returning empty.
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slots.get(index).setByPlayer(ItemStack.EMPTY);
        else slots.get(index).setChanged();
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slots.get(index).onTake(player, stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The same 10-block limit as the cargo bay, compared as a squared distance.
        return carrier != null && carrier.isAlive() && player.distanceToSqr(carrier) <= 100.0;
    }
}
