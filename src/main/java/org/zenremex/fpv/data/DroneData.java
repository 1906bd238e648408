/*
 * Holds fixed flight and build figures for a drone in public final fields and supplies three
 * preset instances, one per named type. getData maps a DroneType to its preset, and CUSTOM borrows
 * the CINEWHOOP preset instead of having its own.
 */
package org.zenremex.fpv.data;

public class DroneData {
    /**
     * Selects a preset in getData; CUSTOM has no preset constant of its own.
     */
    public enum DroneType {
        CINEWHOOP,
        RACING,
        TINY_WHOOP,
        CUSTOM
    }

    public final DroneType type;
    public final String displayName;
    public final float maxThrottle;
    public final float maxRollRate;
    public final float maxPitchRate;
    public final float maxYawRate;
    public final float mass;
    public final float dragCoefficient;
    public final float batteryCapacity;
    public final float cameraAngle;
    public final float motorPower;
    public final float armLength;
    public final float rotationResponsiveness;
    public final float propPitchSpeed;

    /**
     * Arguments go straight into fields in the declared order, so presets pass them positionally,
     * matched only by their trailing comments. No value is checked.
     */
    public DroneData(DroneType type, String displayName, float maxThrottle, float maxRollRate, float maxPitchRate, float maxYawRate, float mass, float dragCoefficient, float batteryCapacity, float cameraAngle, float motorPower, float armLength, float rotationResponsiveness, float propPitchSpeed) {
        this.type = type;
        this.displayName = displayName;
        this.maxThrottle = maxThrottle;
        this.maxRollRate = maxRollRate;
        this.maxPitchRate = maxPitchRate;
        this.maxYawRate = maxYawRate;
        this.mass = mass;
        this.dragCoefficient = dragCoefficient;
        this.batteryCapacity = batteryCapacity;
        this.cameraAngle = cameraAngle;
        this.motorPower = motorPower;
        this.armLength = armLength;
        this.rotationResponsiveness = rotationResponsiveness;
        this.propPitchSpeed = propPitchSpeed;
    }

    /**
     * Its motorPower to mass ratio is about 74 (26 / 0.35), against about 131 for RACING and about
     * 89 for TINY_WHOOP.
     */
    public static final DroneData CINEWHOOP = new DroneData(
        DroneType.CINEWHOOP,
        "Cinewhoop",
        1.0f,   // maxThrottle
        220.0f,  // maxRollRate
        300f,  // maxPitchRate
        250.0f, // maxYawRate
        0.35f,   // mass
        0.05f,   // dragCoefficient
        650f,   // batteryCapacity
        15f,   // cameraAngle
        26f,    // motorPower
        0.55f,   // armLength
        13f,    // rotationResponsiveness
        55f     // propPitchSpeed
    );

    public static final DroneData RACING = new DroneData(
        DroneType.RACING,
        "5-inch Racing",
        1.0f,   // maxThrottle
        450f,  // maxRollRate
        500f,  // maxPitchRate
        350.0f, // maxYawRate
        0.65f,   // mass
        0.017f,   // dragCoefficient
        1300f,   // batteryCapacity
        20f,   // cameraAngle
        85f,    // motorPower
        0.8f,   // armLength
        22f,    // rotationResponsiveness
        60f     // propPitchSpeed
    );

    /**
     * The only preset with cameraAngle 0, and the lightest at mass 0.028.
     */
    public static final DroneData TINY_WHOOP = new DroneData(
        DroneType.TINY_WHOOP,
        "Tiny Whoop",
        1.0f,   // maxThrottle
        240f,  // maxRollRate
        300f,  // maxPitchRate
        270.0f, // maxYawRate
        0.028f,   // mass
        0.013f,   // dragCoefficient
        300f,   // batteryCapacity
        0f,     // cameraAngle
        2.5f,   // motorPower
        0.4f,   // armLength
        16f,    // rotationResponsiveness
        20f     // propPitchSpeed
    );

    /**
     * Every enum value is covered, so the switch needs no default. A CUSTOM lookup returns the
     * CINEWHOOP object itself, whose type field reads CINEWHOOP, not CUSTOM.
     */
    public static DroneData getData(DroneType type) {
        return switch (type) {
            case CINEWHOOP -> CINEWHOOP;
            case RACING -> RACING;
            case TINY_WHOOP -> TINY_WHOOP;
            case CUSTOM -> CINEWHOOP;
        };
    }
}
