/*
 * Checks the battery model: charge drains faster at higher throttle, voltage scales with the
 * charge that remains, charging stops at capacity, an endurance profile can run a pack flat, and
 * the state survives a save and load through NBT.
 */
package org.zenremex.fpv.data;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class BatteryTest {
    @Test
    void drainsFasterAtFullThrottleAndVoltageFollowsCharge() {
        Battery hover = new Battery(1300, 4.2f);
        Battery full = new Battery(1300, 4.2f);
        // Both packs get the same second argument for 200 ticks, so throttle is the only
        // difference between them.
        for (int i = 0; i < 200; i++) {
            hover.tick(0.35f, 1f);
            full.tick(1f, 1f);
        }
        assertTrue(full.getPercentRemaining() < hover.getPercentRemaining());
        // Voltage is the full-pack voltage times the fraction left, here 4.2 times the remaining
        // charge.
        assertEquals(4.2f * full.getPercentRemaining(), full.getVoltage(), 1e-4);
        // 1300 mAh over 8 minutes at hover: 9.75 A.
        assertEquals(9.75f, hover.getCurrentDraw(), 0.01f);

        // Asking for twice the capacity fills the pack only to 100 percent.
        full.charge(2f);
        assertEquals(1f, full.getPercentRemaining(), 1e-6, "charge stops at capacity");
    }

    @Test
    void emptiesAndRoundTripsThroughNbt() {
        Battery b = new Battery(300, 4.2f);
        b.setEnduranceProfile(0.1f, 0.35f);
        // Runs for at most 1200 ticks and stops as soon as the pack is empty; an empty pack reads
        // 0 volts.
        for (int i = 0; i < 20 * 60 && !b.isEmpty(); i++) b.tick(1f, 2f);
        assertTrue(b.isEmpty());
        assertEquals(0f, b.getVoltage());

        Battery half = new Battery(1000, 4.2f);
        // A negative charge drains instead, taking a full 1000 mAh pack down to half.
        half.charge(-0.5f);
        CompoundTag tag = new CompoundTag();
        half.save(tag);
        // The pack is built with a capacity of 1, so the check on 1000 proves that load replaced
        // the capacity.
        Battery loaded = new Battery(1, 4.2f);
        loaded.load(tag);
        assertEquals(1000f, loaded.getCapacity());
        assertEquals(0.5f, loaded.getPercentRemaining(), 1e-6);
    }
}
