/*
 * Static rules for radio jamming: which owner may jam which, how jam strength fades with distance
 * inside a radius, and how interference lowers a signal reading kept within 0 to 1.
 */
package org.zenremex.fpv.antidrone;

import java.util.UUID;

public final class AntiDronePolicy {
    public record Owner(UUID id, String team, boolean privileged) {
        public Owner {
            // A null team becomes empty, which canTarget treats as having no team.
            team = team == null ? "" : team;
        }
    }

    private AntiDronePolicy() {}

    public static boolean canTarget(Owner source, Owner target) {
        if (target.privileged()) return false;
        if (source.id() != null && source.id().equals(target.id())) return false;
        // A teamless source can jam anyone else; otherwise only other teams.
        return source.team().isBlank() || !source.team().equals(target.team());
    }

    public static float falloff(double distance, double radius, float maximumStrength) {
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || !Float.isFinite(maximumStrength)
                || radius <= 0.0 || maximumStrength <= 0.0f || distance >= radius) return 0.0f;
        // Example: distance 5, radius 20 and maximum 0.8 give (1 - 0.25) * 0.8 = 0.6; a negative
        // distance counts as 0.
        double normalizedDistance = Math.max(0.0, distance) / radius;
        return clamp01((float) ((1.0 - normalizedDistance) * maximumStrength));
    }

    public static float applyToRssi(float rssi, float interference) {
        if (!Float.isFinite(rssi)) return 0.0f;
        if (!Float.isFinite(interference)) return clamp01(rssi);
        // Negative interference is treated as 0, so it never raises the reading.
        return clamp01(rssi - Math.max(0.0f, interference));
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
