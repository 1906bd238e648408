package org.zenremex.fpv.assembly;

import java.util.List;

/**
 * Mounting geometry for a frame, built from Blockbench pixel coordinates via
 * {@link MountPoint#fromBlockbench}, together with its kind, handling tuning
 * and role.
 */
public record FrameSpec(
        int motorCount,
        List<MountPoint> motorMounts,
        MountPoint batteryMount,
        MountPoint cameraMount,
        MountPoint moduleMount,
        float armLength,
        FrameKind kind,
        FrameTuning tuning,
        FrameRole role
) {
    /**
     * Rejects a mount list whose length differs from motorCount, so a hexa declared with five
     * mounts fails at construction. A null list throws NullPointerException here.
     */
    public FrameSpec {
        if (motorMounts.size() != motorCount) {
            throw new IllegalArgumentException("motorMounts size must equal motorCount");
        }
    }

    public FrameSpec(int motorCount, List<MountPoint> motorMounts,
                     MountPoint batteryMount, MountPoint cameraMount, MountPoint moduleMount,
                     float armLength, FrameKind kind, FrameTuning tuning) {
        // Frames built without a role get STANDARD.
        this(motorCount, motorMounts, batteryMount, cameraMount, moduleMount, armLength, kind, tuning, FrameRole.STANDARD);
    }

    public boolean isFixedWing() {
        return kind == FrameKind.FIXED_WING;
    }

    /**
     * Only multirotors with six or more motors count, so the hexa and octo frames qualify and no
     * fixed-wing frame ever does.
     */
    public boolean isHeavyLift() {
        return kind == FrameKind.MULTIROTOR && motorCount >= 6;
    }

    /** Frames with the interceptor role fly as tailsitters. */
    public boolean isTailsitter() {
        return role == FrameRole.INTERCEPTOR;
    }
}
