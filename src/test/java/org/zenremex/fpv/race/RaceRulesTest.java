/*
 * Pins both rules with plain numbers. crossingParameter returns the fraction along a segment where
 * it passes a square gate in the forward direction, or NaN when it does not count. submit returns
 * 3 when a run takes the course record, 1 when it only beats the player's own best, and 0
 * otherwise.
 */
package org.zenremex.fpv.race;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules races rest on: which way a frame counts, and when a ghost record is replaced. */
class RaceRulesTest {
    /** A frame at the origin facing +Z with half aperture 2, crossed along z from -1 to 3 at (x, y). */
    static double cross(double x, double y, double fromZ, double toZ) {
        // The arguments are read as start point, end point, gate centre, gate normal and half
        // aperture.
        return RacePlaneCrossing.crossingParameter(x, y, fromZ, x, y, toZ, 0, 0, 0, 0, 0, 1, 2);
    }

    @Test
    void aFrameCountsOnlyFromBehindAndInsideItsSquare() {
        // The plane z = 0 lies 1 unit into a 4-unit segment from z = -1 to 3, which gives 0.25.
        assertEquals(0.25, cross(0, 0, -1, 3), 1e-9);
        assertTrue(Double.isNaN(cross(0, 0, 3, -1)), "the wrong way through");
        assertTrue(Double.isNaN(cross(0, 0, -3, -1)), "short of the plane");
        // Both |x| and |y| at 1.9 stay within 2, though the point is about 2.69 from the centre,
        // so the gate is a square test rather than a circle; 2.1 falls outside.
        assertEquals(0.25, cross(1.9, -1.9, -1, 3), 1e-9, "a corner of the square counts");
        assertTrue(Double.isNaN(cross(2.1, 0, -1, 3)), "beside the frame");
        // A segment ending on the plane counts (1.0), but one starting on it does not, so the
        // start must lie strictly behind.
        assertEquals(1.0, cross(0, 0, -1, 0), 1e-9, "ending on the plane counts");
        assertTrue(Double.isNaN(cross(0, 0, 0, 3)), "starting on the plane does not");
    }

    @Test
    void aGhostRecordIsReplacedOnlyByAFasterRun() {
        GhostSavedData data = new GhostSavedData();
        UUID alex = UUID.randomUUID(), sam = UUID.randomUUID();
        assertEquals(3, data.submit("c", alex, run("Alex", alex, 100)));
        assertEquals(0, data.submit("c", alex, run("Alex", alex, 100)), "a tie keeps the earlier run");
        assertEquals(1, data.submit("c", sam, run("Sam", sam, 120)), "a personal best only");
        assertEquals(3, data.submit("c", sam, run("Sam", sam, 90)));
        assertEquals(0, data.submit("c", alex, run("Alex", alex, 110)));
        assertEquals(100, data.personalBest("c", alex).timeTicks());
        assertEquals("Sam", data.overallBest("c").player());
        assertNull(data.overallBest("other course"));
    }

    static GhostRecording run(String name, UUID id, int ticks) {
        // One zero frame is enough here, since only the run time decides a record.
        return GhostRecording.of(name, id, ticks, 0, List.of(new GhostFrame(0, 0, 0, 0, 0, 0, 0)));
    }
}
