/*
 * Keeps up to capacity non-null values in a circular array, overwriting the oldest once full. add
 * writes at next and wraps it, size stops growing at capacity, and snapshot walks from the oldest
 * slot to return an unmodifiable list in insertion order.
 */
package org.zenremex.fpv.replay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Fixed-capacity buffer that keeps the most recent values; the oldest is overwritten once full.
 */
public final class ReplayRingBuffer<T> {
    private final Object[] values;
    private int next;
    private int size;

    public ReplayRingBuffer(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        values = new Object[capacity];
    }

    public void add(T value) {
        values[next] = Objects.requireNonNull(value, "value");
        // The write index wraps to 0 after the last slot, so once the buffer is full each add
        // replaces the oldest value.
        next = (next + 1) % values.length;
        if (size < values.length) {
            size++;
        }
    }

    public int size() {
        return size;
    }

    public void clear() {
        Arrays.fill(values, null);
        next = 0;
        size = 0;
    }

    public List<T> snapshot() {
        var out = new ArrayList<T>(size);
        // The oldest value sits size slots behind next. With capacity 3 after four adds, next is 1
        // and size is 3, so first is floorMod(-2, 3) = 1 and the slots read are 1, 2, 0.
        int first = Math.floorMod(next - size, values.length);
        for (int i = 0; i < size; i++) {
            @SuppressWarnings("unchecked")
            T value = (T) values[(first + i) % values.length];
            out.add(value);
        }
        return List.copyOf(out);
    }
}
