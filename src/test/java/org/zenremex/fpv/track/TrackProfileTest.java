/*
 * Checks that TrackProfile.fromJson accepts a complete profile and refuses bad values, a mistyped
 * field and a gate count too high for its radius, and that RoutePlanner gives equal plans for
 * equal seeds on flat terrain with no jitter. PROFILE is shared with NaturalTrackTest.
 */
package org.zenremex.fpv.track;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class TrackProfileTest {
    /**
     * NaturalTrackTest and the tests below edit this text with String.replace, so substrings such
     * as "laps":2 and "gate_count":6,"radius":40 must stay exactly as written, or those edits
     * change nothing.
     */
    static final String PROFILE = "{\"gate_count\":6,\"radius\":40,\"height\":8,\"gate_size\":5,\"laps\":2,"
            + "\"candidate_attempts\":4,\"radial_jitter\":0.1,\"angular_jitter\":0.1,\"max_slope\":1.0,"
            + "\"start_platform_radius\":2,\"start_flatness\":1,\"clearance_radius\":1.5,\"segment_sample_step\":1.0}";

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void rejectsBadValuesAndUnknownFields() {
        assertEquals(6, TrackProfile.fromJson(json(PROFILE)).gateCount());
        assertThrows(JsonParseException.class, () -> TrackProfile.fromJson(json(PROFILE.replace("\"laps\":2", "\"laps\":0"))));
        // A fractional value for an integer field is refused rather than rounded.
        assertThrows(JsonParseException.class, () -> TrackProfile.fromJson(json(PROFILE.replace("\"laps\":2", "\"laps\":2.5"))));
        // Renaming laps both adds an unknown field and leaves laps out.
        assertThrows(JsonParseException.class, () -> TrackProfile.fromJson(json(PROFILE.replace("\"laps\"", "\"lap\""))));
        assertThrows(JsonParseException.class, () -> TrackProfile.fromJson(json(PROFILE.replace("\"gate_count\":6,\"radius\":40", "\"gate_count\":32,\"radius\":16"))));
    }

    @Test
    void plansTheSameLoopForASeedEvenWithoutJitter() {
        // "0.1" occurs only in the two jitter values, so both become 0 and the plan can vary only
        // through the seed.
        TrackProfile still = TrackProfile.fromJson(json(PROFILE.replace("0.1", "0")));
        // The ground is at y 64 everywhere and marked true, the air is clear above it, and an
        // anchor may be placed anywhere.
        RoutePlanner.Terrain flat = new RoutePlanner.Terrain() {
            public RoutePlanner.Surface surface(int x, int z) { return new RoutePlanner.Surface(64, true); }
            public boolean isClear(int x, int y, int z) { return y > 64; }
            public boolean canPlaceAnchor(int x, int y, int z) { return true; }
        };
        Optional<RoutePlanner.PlacementPlan> plan = new RoutePlanner().plan(42L, 0, 0, still, flat);
        assertTrue(plan.isPresent());
        assertEquals(6, plan.get().gates().size());
        // Compares the two Optionals by equals, so every gate of the second plan must match the
        // first.
        assertEquals(plan, new RoutePlanner().plan(42L, 0, 0, still, flat));
    }
}
