/*
 * Wraps an item stack's compound tag behind static helpers; get returns null when the stack yields
 * no tag, while set passes a null tag straight through.
 */
package org.zenremex.fpv.compat;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Thin compatibility wrapper over ItemStack custom NBT data.
 */
public final class CustomData {

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag other) {
        // Unlike get, a null argument gives an empty wrapper instead of null.
        return new CustomData(other == null ? new CompoundTag() : other);
    }

    public static CustomData get(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? null : new CustomData(t);
    }

    public static void set(ItemStack stack, CompoundTag tag) {
        stack.m_41751_(tag == null ? null : tag.m_6426_());
    }

    public static void update(ItemStack stack, Consumer<CompoundTag> consumer) {
        CompoundTag t = stack.m_41784_();
        // Nothing is written back afterward, so the consumer's edits stay only on the tag the
        // stack returned.
        consumer.accept(t);
    }

    public CompoundTag copyTag() {
        return tag.m_6426_();
    }

    public boolean contains(String key) { return tag.m_128441_(key); }

    public boolean isEmpty() { return tag.m_128456_(); }
}
