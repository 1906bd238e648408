/*
 * Checks that a capacity-3 ring buffer fed 1 to 5 keeps the newest three, oldest first, that clear
 * empties it, and that a capacity of zero is refused.
 */
package org.zenremex.fpv.replay;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReplayRingBufferTest {
    @Test
    void keepsTheNewestInOrderOnceItWraps() {
        ReplayRingBuffer<Integer> buffer = new ReplayRingBuffer<>(3);
        for (int i = 1; i <= 5; i++) buffer.add(i);
        assertEquals(List.of(3, 4, 5), buffer.snapshot());
        buffer.clear();
        assertEquals(List.of(), buffer.snapshot());
        assertThrows(IllegalArgumentException.class, () -> new ReplayRingBuffer<>(0));
    }
}
