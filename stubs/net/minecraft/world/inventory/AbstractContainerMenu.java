// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * A menu: slots over containers, the stack on the cursor, a few synced ints, and the click
 * handling for plain clicks and shift-clicks. {@link #broadcastChanges} reports changed slots and
 * data to the synchronizer the host sets when it opens the menu.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final List<Integer> lastData = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
        for (int i = 0; i < data.getCount(); i++) lastData.add(0);
    }

    /** Sets a synced int by its index over all added data, in the order they were added. */
    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) {
                data.set(id, value);
                return;
            }
            id -= data.getCount();
        }
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int min) {
        if (data.getCount() < min) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + min);
        }
    }

    /** The block is still there and the player within 8 blocks of its centre. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Closed: the cursor stack goes back to the player (or is dropped) on the server. */
    public void removed(Player player) {
        if (carried.isEmpty() || player.level().isClientSide()) return;
        ItemStack back = carried;
        carried = ItemStack.EMPTY;
        if (!player.getInventory().add(back)) player.drop(back, false, Prediction.SERVER_ONLY);
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** Sets who hears about changes, and tells it every slot and synced int right away. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        for (int i = 0; i < slots.size(); i++) {
            lastSlots.set(i, slots.get(i).getItem().copy());
            synchronizer.sendSlotChange(this, i, slots.get(i).getItem().copy());
        }
        for (int i = 0; i < lastData.size(); i++) {
            lastData.set(i, dataValue(i));
            synchronizer.sendDataChange(this, i, lastData.get(i));
        }
    }

    /** Reports every slot and synced int that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        for (int i = 0; i < lastData.size(); i++) {
            int v = dataValue(i);
            if (lastData.get(i) != v) {
                lastData.set(i, v);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, v);
            }
        }
    }

    private int dataValue(int id) {
        for (ContainerData data : dataSlots) {
            if (id < data.getCount()) return data.get(id);
            id -= data.getCount();
        }
        throw new IndexOutOfBoundsException(id);
    }

    /**
     * A click on a slot. PICKUP with button 0 (all) or 1 (half / one): picks up, puts down,
     * merges or swaps with the cursor stack. QUICK_MOVE repeats {@link #quickMoveStack} while it
     * moves the same item. Changes are broadcast afterwards.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else {
            pickup(slot, button == 0, player);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        }
        broadcastChanges();
    }

    private void pickup(Slot slot, boolean all, Player player) {
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(all ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.setByPlayer(carried.split(n));
            }
            return;
        }
        if (!slot.mayPickup(player)) return;
        if (carried.isEmpty()) {
            int n = all ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            ItemStack taken = slot.remove(n);
            carried = taken;
            slot.onTake(player, taken);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int n = Math.min(all ? carried.getCount() : 1, room);
                if (n > 0) {
                    inSlot.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = inSlot;
                slot.setByPlayer(carried);
                carried = old;
                slot.onTake(player, old);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int room = carried.getMaxStackSize() - carried.getCount();
            if (room >= inSlot.getCount()) {
                ItemStack taken = slot.remove(inSlot.getCount());
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        }
    }

    /**
     * Moves as much of the stack as fits into slots {@code start..end-1} (backwards when
     * {@code reverse}): first onto equal stacks, then into empty slots, honouring each slot's
     * stack limit; only an empty slot is asked {@code mayPlace}, as in the game. True when
     * anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (in.isEmpty() || !ItemStack.isSameItemSameComponents(in, stack)) continue;
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                if (n > 0) {
                    in.grow(n);
                    stack.shrink(n);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.hasItem() || !slot.mayPlace(stack)) continue;
            int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
            if (n <= 0) continue;
            slot.setByPlayer(stack.split(n));
            slot.setChanged();
            moved = true;
        }
        return moved;
    }
}
