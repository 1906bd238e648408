/*
 * Pins down how AntiDronePolicy makes jamming weaker with distance and subtracts it from a link's
 * RSSI, and how RadioJamState keeps only the strongest source that has not yet expired.
 */
package org.zenremex.fpv.antidrone;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JamFalloffTest {
    @Test
    void jamFallsOffLinearlyToTheRadiusAndRejectsBadInput() {
        // The strength falls off linearly: 0.8 × (1 − 5/10) = 0.4.
        assertEquals(0.4f, AntiDronePolicy.falloff(5, 10, 0.8f), 1e-6);
        assertEquals(0.8f, AntiDronePolicy.falloff(-3, 10, 0.8f), 1e-6, "inside the source counts as zero distance");
        assertEquals(0f, AntiDronePolicy.falloff(10, 10, 0.8f), "nothing at the radius");
        assertEquals(0f, AntiDronePolicy.falloff(Double.NaN, 10, 0.8f));
        assertEquals(0f, AntiDronePolicy.falloff(1, 0, 0.8f));
        assertEquals(1f, AntiDronePolicy.falloff(0, 10, 3f), "clamped to full strength");

        // The interference is subtracted from the RSSI: 0.9 − 0.6 = 0.3.
        assertEquals(0.3f, AntiDronePolicy.applyToRssi(0.9f, 0.6f), 1e-6);
        assertEquals(0.9f, AntiDronePolicy.applyToRssi(0.9f, -0.5f), "negative interference never raises the link");
    }

    @Test
    void theStrongestLiveSourceWinsUntilItExpires() {
        RadioJamState jam = new RadioJamState();
        // The arguments read as source, strength, lifetime and current tick: source 1 lasts to
        // tick 10, source 2 to tick 5.
        jam.apply(1, 0.3f, 10, 0);
        jam.apply(2, 0.7f, 5, 0);
        assertEquals(0.7f, jam.strength(), "sources never add up");
        // At tick 5, source 2 has expired, which leaves source 1 at 0.3.
        assertEquals(0.3f, jam.refresh(5), "expiry is inclusive");
        jam.apply(1, 0.2f, 10, 5);
        assertEquals(0.2f, jam.refresh(6), "a source's repeat replaces it");
        // Source 1, applied again at tick 5 for 10 ticks, ends at tick 15, and that end tick
        // counts as expired.
        assertEquals(0f, jam.refresh(15));
    }
}
