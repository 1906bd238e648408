// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/** A fixed-size list that holds no nulls. */
public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;
    private final E fill;

    private NonNullList(int size, E fill) {
        this.items = new Object[size];
        this.fill = Objects.requireNonNull(fill);
        Arrays.fill(items, fill);
    }

    /** A list of {@code size} copies of {@code fill}. */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        return new NonNullList<>(size, fill);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int i) {
        return (E) items[i];
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int i, E value) {
        Objects.requireNonNull(value);
        E old = (E) items[i];
        items[i] = value;
        return old;
    }

    /** Sets every element back to the fill value; the size stays. */
    @Override
    public void clear() {
        Arrays.fill(items, fill);
    }

    @Override
    public int size() {
        return items.length;
    }
}
