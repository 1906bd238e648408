// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Slot-list helpers: take items out, and save or load the non-empty slots by index. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits up to {@code amount} off the slot; empty for a bad slot, empty stack or amount. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        if (slot < 0 || slot >= items.size() || amount <= 0 || items.get(slot).isEmpty()) return ItemStack.EMPTY;
        return items.get(slot).split(amount);
    }

    /** Empties the slot and returns what was there. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        return items.set(slot, ItemStack.EMPTY);
    }

    /** Writes {@code Items}: one child per non-empty slot with its {@code Slot} and {@code Item}. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            ValueOutput child = list.addChild();
            child.putInt("Slot", i);
            child.store("Item", ItemStack.OPTIONAL_CODEC, stack);
        }
    }

    /** Reads what {@link #saveAllItems} wrote into the matching slots; other slots are left alone. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput child : input.childrenListOrEmpty("Items")) {
            int slot = child.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) {
                items.set(slot, child.read("Item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }
}
