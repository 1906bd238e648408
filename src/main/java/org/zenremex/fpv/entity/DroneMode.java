package org.zenremex.fpv.entity;

/**
 * What an autonomous drone is doing with the mission it was given.
 */
public enum DroneMode {

    /** Powered down. */
    OFF,
    /** Follows the owner. */
    FOLLOW,
    /** Patrols around a fixed point. */
    PATROL,
    /** Guards the owner. */
    GUARD_PLAYER,
    /** Guards a fixed area. */
    GUARD_AREA;

    /**
     * Built from the lower-cased constant name, so GUARD_AREA gives msg.fpv.mode.guard_area.
     * Renaming a constant changes its key.
     */
    public String translationKey() {
        return "msg.fpv.mode." + name().toLowerCase();
    }

    /** Does the drone act on its own in this mode? */
    public boolean isAutonomous() {
        return this != OFF;
    }

    /** Is this mode tied to a fixed point? */
    public boolean isAnchored() {
        return this == PATROL || this == GUARD_AREA;
    }

    /** Does the drone go looking for intruders to kill while in this mode? */
    public boolean engagesHostiles() {
        return this == GUARD_PLAYER || this == GUARD_AREA;
    }

    /**
     * Negative or out-of-range values fall back to OFF instead of throwing. Ordinals are the
     * lookup key, so constant order matters.
     */
    public static DroneMode byOrdinal(int i) {
        DroneMode[] v = values();
        return i >= 0 && i < v.length ? v[i] : OFF;
    }
}
