/*
 * Lists the flight modes along with the per-mode facts other code reads: a translation key,
 * whether the mode self-levels or holds altitude, its tilt limit, and a lookup by ordinal.
 */
package org.zenremex.fpv.flight;

public enum FlightMode {
    ACRO,
    HORIZON,
    ANGLE,
    ALT_HOLD,
    TURTLE;

    public String translationKey() {
        // ALT_HOLD becomes msg.fpv.flight_mode.alt_hold.
        return "msg.fpv.flight_mode." + name().toLowerCase();
    }

    /** 要自动扶正 (倾角模式体系: ANGLE / ALT_HOLD)? */
    public boolean selfLevelling() {
        return this == ANGLE || this == ALT_HOLD;
    }

    /** 常驻定高？(ALT_HOLD) */
    public boolean holdsAltitude() {
        return this == ALT_HOLD;
    }

    /**
     * 倾角模式的最大倾角,度:
     * HORIZON 55 / ALT_HOLD 30 / 其余 45。
     */
    public float tiltLimit() {
        return switch (this) {
            case HORIZON -> 55.0f;
            case ALT_HOLD -> 30.0f;
            default -> 45.0f;
        };
    }

    public static FlightMode byOrdinal(int i) {
        FlightMode[] v = values();
        // Any index outside 0..4 falls back to ACRO instead of throwing.
        return i >= 0 && i < v.length ? v[i] : ACRO;
    }
}
