package org.zenremex.fpv.component;

import java.util.List;

import org.zenremex.fpv.entity.DroneMode;

/**
 * Each firmware has an id, the minimum frame size it needs and an ordered list of modes that
 * next() cycles through. Every list must be non-empty, because next() reads its first element.
 */
public enum FirmwareType {
    COMPANION("companion", 2.0f, List.of(DroneMode.FOLLOW)),
    SCOUT("scout", 2.0f, List.of(DroneMode.FOLLOW, DroneMode.PATROL)),
    GUARDIAN("guardian", 5.0f, List.of(DroneMode.FOLLOW, DroneMode.GUARD_PLAYER, DroneMode.GUARD_AREA, DroneMode.PATROL)),
    TRADER("trader", 3.5f, List.of(DroneMode.FOLLOW, DroneMode.GUARD_AREA));

    private final String id;
    private final float minFrameSize;
    private final List<DroneMode> modes;

    FirmwareType(String id, float minFrameSize, List<DroneMode> modes) {
        this.id = id;
        this.minFrameSize = minFrameSize;
        this.modes = modes;
    }

    public String id() { return id; }
    public float minFrameSize() { return minFrameSize; }
    public List<DroneMode> modes() { return modes; }
    /**
     * These abilities are tied to specific constants rather than stored per firmware.
     */
    public boolean canFight() { return this == GUARDIAN; }
    public boolean marksTargets() { return this == SCOUT || this == GUARDIAN; }
    public boolean trades() { return this == TRADER; }

    /** The next mode in this firmware's cycle; after the last mode it
     * switches off. A mode the firmware doesn't offer restarts the cycle
     * at its first mode. */
    public DroneMode next(DroneMode current) {
        // For GUARDIAN the cycle runs FOLLOW, GUARD_PLAYER, GUARD_AREA, PATROL, then OFF. OFF is
        // not in the list, so the step after it gives FOLLOW again.
        int i = modes.indexOf(current);
        if (i < 0) return modes.get(0);
        return i + 1 < modes.size() ? modes.get(i + 1) : DroneMode.OFF;
    }
}
