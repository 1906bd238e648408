/*
 * Decides whether a part fits a frame of a given size, branching first on plane versus multirotor
 * family and then on size tiers. Each public check is a pure function of the frame size, the
 * family flag and the part's stats or type. The private rotor and plane helpers test their tiers
 * from smallest upward and return at the first tier whose upper bound the size does not exceed, so
 * the final return covers every larger frame.
 */
package org.zenremex.fpv.assembly;

import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.component.FirmwareType;
import org.zenremex.fpv.component.ModuleType;

/**
 * Frame-size fit rules for the slot checks in {@link DroneAssembly}: what
 * fits which frame class. Pure stat-based logic with no assembly state.
 */
public final class ComponentFit {
    /** Motor can be fitted to a frame of the given size. */
    public static boolean motor(float frameSize, boolean plane, ComponentStats stats) {
        return plane ? planeMotor(frameSize, stats) : rotorMotor(frameSize, stats);
    }

    public static boolean propeller(float frameSize, boolean plane, ComponentStats stats) {
        return plane ? planeProp(frameSize, stats) : rotorProp(frameSize, stats);
    }

    public static boolean battery(float frameSize, boolean plane, ComponentStats stats) {
        return plane ? planeBattery(frameSize, stats) : rotorBattery(frameSize, stats);
    }

    public static boolean camera(float frameSize, ComponentStats stats) {
        // Only frames of size 2 or less restrict cameras, to a weight of at most 8; e.g. a 1.6
        // frame refuses a camera weighing 9, while a 2.5 frame accepts it.
        return frameSize > 2f || stats.weight() <= 8f;
    }

    public static boolean firmware(float frameSize, FirmwareType firmware) {
        return frameSize >= firmware.minFrameSize();
    }

    public static boolean module(float frameSize, boolean plane, ModuleType module) {
        if (plane) {
            return switch (module) {
                // Planes take targeting only from size 8 up, while warheads and storage fit a
                // plane of any size.
                case TARGETING -> frameSize >= 8f;
                case WARHEAD, STORAGE -> true;
                default -> false;                  // other modules are multirotor-only
            };
        }
        // The multirotor switch names every module constant and has no default, so adding a
        // ModuleType constant stops this compiling until it gets a size rule here.
        return switch (module) {
            case TARGETING -> frameSize >= 8f;
            case WARHEAD -> frameSize >= 5f;
            case STORAGE -> frameSize >= 3.5f;
            case PAYLOAD_BAY -> frameSize >= 3.5f;
            case DART_GUN, ROCKET_POD -> frameSize >= 5f;
        };
    }

    private static boolean rotorMotor(float f, ComponentStats s) {
        // Tier bounds are inclusive: a frame of exactly 4 uses the second tier, so a 12-diameter
        // motor of power 0.5 fits it, but a 4.1 frame needs a diameter of 20 to 30.
        if (f <= 2f) return s.motorDiameter() <= 12f && s.motorPower() <= 0.35f;
        if (f <= 4f) return s.motorDiameter() >= 11f && s.motorDiameter() <= 16f && s.motorPower() <= 0.6f;
        if (f <= 5.5f) return s.motorDiameter() >= 20f && s.motorDiameter() <= 30f;
        if (f <= 6.5f) return s.motorDiameter() >= 22f && s.motorDiameter() <= 31f && s.motorKv() <= 1800f;
        return s.motorDiameter() >= 28f && s.motorKv() <= 1500f;
    }

    private static boolean rotorProp(float f, ComponentStats s) {
        if (f <= 2f) return s.propDiameter() <= 2.6f;
        if (f <= 4f) return s.propDiameter() <= 3.6f;
        if (f <= 5.5f) return s.propDiameter() >= 4.5f && s.propDiameter() <= 5.2f;
        if (f <= 6.5f) return s.propDiameter() >= 5f && s.propDiameter() <= 7.2f;
        return s.propDiameter() >= 5f;
    }

    private static boolean rotorBattery(float f, ComponentStats s) {
        // Cell count and capacity must both pass; e.g. a 4-cell 1300 pack fits a 5 frame (4 to 6
        // cells, at most 1500) but not a 3 frame, whose cap is 900.
        if (f <= 2f) return s.batteryCells() == 1 && s.batteryCapacity() <= 450;
        if (f <= 4f) return s.batteryCells() >= 3 && s.batteryCells() <= 4 && s.batteryCapacity() <= 900;
        if (f <= 5.5f) return s.batteryCells() >= 4 && s.batteryCells() <= 6 && s.batteryCapacity() <= 1500;
        if (f <= 6.5f) return s.batteryCells() >= 4 && s.batteryCells() <= 6 && s.batteryCapacity() >= 900;
        return s.batteryCells() == 6 && s.batteryCapacity() >= 900;
    }

    private static boolean planeMotor(float f, ComponentStats s) {
        if (f <= 7f) return s.motorDiameter() <= 35f;
        if (f <= 9f) return s.motorDiameter() >= 28f;
        return s.motorDiameter() >= 35f;
    }

    private static boolean planeProp(float f, ComponentStats s) {
        if (f <= 7f) return s.propDiameter() <= 10f;
        if (f <= 9f) return s.propDiameter() >= 8f && s.propDiameter() <= 12f;
        return s.propDiameter() >= 10f;
    }

    private static boolean planeBattery(float f, ComponentStats s) {
        // Planes need at least 4 cells at every size, and the capacity floor doubles from 650 to
        // 1300 above size 8.
        if (s.batteryCells() < 4) return false;
        return f <= 8f ? s.batteryCapacity() >= 650 : s.batteryCapacity() >= 1300;
    }

    private ComponentFit() {}
}
