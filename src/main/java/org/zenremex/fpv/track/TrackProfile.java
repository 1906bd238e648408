/*
 * Reads a track-generation profile from a JSON object and checks it before it is returned.
 * fromJson first rejects unknown keys, then reads each required field as an integer or a finite
 * number. validate then applies per-field ranges and a geometric check that neighbouring gates do
 * not overlap. Every failure is thrown as a JsonParseException naming the field, so a bad profile
 * is rejected whole and never partly used.
 */
package org.zenremex.fpv.track;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public record TrackProfile(
        int gateCount,
        int radius,
        int height,
        int gateSize,
        int laps,
        int candidateAttempts,
        double radialJitter,
        double angularJitter,
        double maxSlope,
        int startPlatformRadius,
        int startFlatness,
        double clearanceRadius,
        double segmentSampleStep
) {
    public static TrackProfile fromJson(JsonObject json) {
        // Runs before any field is read, so a misspelled key is reported as unknown rather than as
        // a missing field.
        rejectUnknownFields(json);
        TrackProfile profile = new TrackProfile(
                integer(json, "gate_count"), integer(json, "radius"), integer(json, "height"),
                integer(json, "gate_size"), integer(json, "laps"), integer(json, "candidate_attempts"),
                decimal(json, "radial_jitter"), decimal(json, "angular_jitter"), decimal(json, "max_slope"),
                integer(json, "start_platform_radius"), integer(json, "start_flatness"),
                decimal(json, "clearance_radius"), decimal(json, "segment_sample_step")
        );
        profile.validate();
        return profile;
    }

    private void validate() {
        range("gate_count", gateCount, 4, 32);
        range("radius", radius, 16, 128);
        range("height", height, 4, 32);
        range("gate_size", gateSize, 2, 15);
        range("laps", laps, 1, 50);
        range("candidate_attempts", candidateAttempts, 1, 64);
        range("radial_jitter", radialJitter, 0, 0.35);
        range("angular_jitter", angularJitter, 0, 0.35);
        range("max_slope", maxSlope, 0, 2);
        range("start_platform_radius", startPlatformRadius, 1, 8);
        range("start_flatness", startFlatness, 0, 4);
        range("clearance_radius", clearanceRadius, 0.5, 6);
        range("segment_sample_step", segmentSampleStep, 0.5, 4);
        // This is the chord between neighbours when gateCount + 1 points sit evenly on the circle,
        // slightly shorter than for gateCount points. Example: 8 gates at radius 32 give
        // 64·sin(π/9) ≈ 21.9; gate_size 5 plus clearance 2 on each side needs 9, so the check
        // passes.
        double minimumGateChord = 2 * radius * Math.sin(Math.PI / (gateCount + 1));
        if (minimumGateChord < gateSize + clearanceRadius * 2) {
            throw new JsonParseException("gate_count/radius produce overlapping gates");
        }
    }

    private static int integer(JsonObject json, String name) {
        JsonElement element = required(json, name);
        try {
            int result = element.getAsInt();
            // getAsInt truncates a fractional value such as 2.5 to 2; this comparison turns that
            // into an error instead of silently using 2.
            if (element.getAsDouble() != result) throw new NumberFormatException();
            return result;
        } catch (RuntimeException exception) {
            throw new JsonParseException(name + " must be an integer", exception);
        }
    }

    private static double decimal(JsonObject json, String name) {
        JsonElement element = required(json, name);
        try {
            double result = element.getAsDouble();
            // NaN would slip through the range checks in validate, because every comparison with
            // NaN is false, so it is rejected here along with the infinities.
            if (!Double.isFinite(result)) throw new NumberFormatException();
            return result;
        } catch (RuntimeException exception) {
            throw new JsonParseException(name + " must be a finite number", exception);
        }
    }

    private static JsonElement required(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // An explicit JSON null counts as missing.
        if (element == null || element.isJsonNull()) throw new JsonParseException("Missing " + name);
        return element;
    }

    private static void rejectUnknownFields(JsonObject json) {
        for (String key : json.keySet()) {
            switch (key) {
                case "gate_count", "radius", "height", "gate_size", "laps", "candidate_attempts",
                     "radial_jitter", "angular_jitter", "max_slope", "start_platform_radius", "start_flatness",
                     "clearance_radius", "segment_sample_step" -> {
                }
                default -> throw new JsonParseException("Unknown track profile field: " + key);
            }
        }
    }

    private static void range(String name, int value, int min, int max) {
        if (value < min || value > max) throw new JsonParseException(name + " must be in [" + min + ", " + max + "]");
    }

    private static void range(String name, double value, double min, double max) {
        if (value < min || value > max) throw new JsonParseException(name + " must be in [" + min + ", " + max + "]");
    }
}
