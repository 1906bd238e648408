package org.zenremex.fpv.assembly;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.zenremex.fpv.rules.ServerRule;

/**
 * Per-part condition state. Every component stack carries a {@code FpvCondition}
 * custom-data int in 0..{@link #MAX}; stacks without the tag count as full
 * health.
 */
public final class ComponentCondition {
    /** NBT key inside the component's CUSTOM_DATA compound. */
    public static final String NBT_KEY = "FpvCondition";
    /** Full health. */
    public static final int MAX = 1000;

    /** Condition stored in {@code tag}; untagged components are full health. */
    public static int read(CompoundTag tag) {
        if (tag == null || !tag.contains(NBT_KEY)) return MAX;
        // A value stored under some other tag type falls back to 0, not to full. Out-of-range ints
        // are clamped on read.
        return clamp(tag.getIntOr(NBT_KEY, 0));
    }

    /** Write {@code condition} into a component's CUSTOM_DATA tag. */
    public static void write(CompoundTag tag, int condition) {
        tag.putInt(NBT_KEY, clamp(condition));
    }

    /**
     * Empty stacks and stacks with no custom data read as full, the same as a stack whose custom
     * data lacks the key.
     */
    public static int get(ItemStack stack) {
        if (stack.isEmpty()) return MAX;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag hands read a copy, so reading never changes the stack.
        return cd == null ? MAX : read(cd.copyTag());
    }

    /** Store {@code condition} in the stack's custom data. No-op for empty stacks. */
    public static void set(ItemStack stack, int condition) {
        if (stack.isEmpty()) return;
        // Only NBT_KEY is rewritten; other custom-data entries on the stack are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> write(tag, condition));
    }

    /**
     * Tag an untagged component with its current (full) condition. No-op for
     * empty stacks.
     */
    public static void ensure(ItemStack stack) {
        if (stack.isEmpty()) return;
        set(stack, get(stack));
    }

    /** Subtract {@code amount} unless damage is disabled by server rule. Returns new value. */
    public static int damage(ItemStack stack, int amount) {
        if (ServerRule.NO_DAMAGE.on()) return get(stack);
        // A negative amount counts as 0, so damage never repairs. Wear stops at 0, e.g. 300 - 500
        // gives 0.
        int next = Math.max(0, get(stack) - Math.max(0, amount));
        set(stack, next);
        return next;
    }

    /** Add {@code amount}, capped at full. Returns new value. */
    public static int repair(ItemStack stack, int amount) {
        // A negative amount is ignored, and the total is capped, e.g. 900 + 250 gives 1000.
        int next = Math.min(MAX, get(stack) + Math.max(0, amount));
        set(stack, next);
        return next;
    }

    /** Condition as 0..1. */
    public static float ratio(ItemStack stack) {
        // For example, 750 gives 0.75. Empty or untagged stacks give 1.0.
        return get(stack) / (float) MAX;
    }

    public static int percent(ItemStack stack) {
        // Rounded to the nearest whole percent, e.g. 333 gives 33.
        return Math.round(ratio(stack) * 100f);
    }

    /**
     * Keeps stored values in 0..MAX: -5 becomes 0 and 1200 becomes 1000.
     */
    private static int clamp(int condition) {
        return Math.max(0, Math.min(MAX, condition));
    }

    private ComponentCondition() {}
}
