package org.zenremex.fpv.assembly;

/**
 * Physical handling tuning for one frame. Multirotor frames use only the
 * first five fields; fixed-wing frames also fill in {@link #wingArea},
 * {@link #liftCoeff}, {@link #stallSpeed} and {@link #maxSpeed}.
 */
public record FrameTuning(
        float agility,
        float responsiveness,
        float dragFactor,
        float toughness,
        float liftCapacityKg,
        float wingArea,
        float liftCoeff,
        float stallSpeed,
        float maxSpeed
) {
    /** Neutral multirotor tuning. */
    public static final FrameTuning DEFAULT = rotor(1f, 1f, 1f, 1f, 2.5f);

    /** Multirotor tuning — wing-only fields stay zero. */
    public static FrameTuning rotor(float agility, float responsiveness, float dragFactor,
                                    float toughness, float liftCapacityKg) {
        // The four wing fields are fixed at zero, so reading stall speed or lift coefficient on a
        // multirotor gives 0 rather than a missing value.
        return new FrameTuning(agility, responsiveness, dragFactor, toughness, liftCapacityKg,
                0f, 0f, 0f, 0f);
    }

    /** Fixed-wing tuning. */
    public static FrameTuning wing(float agility, float responsiveness, float dragFactor,
                                   float toughness, float liftCapacityKg,
                                   float wingArea, float liftCoeff, float stallSpeed, float maxSpeed) {
        // Arguments pass straight through in record order with no range checks, so zero or
        // negative values are kept as given.
        return new FrameTuning(agility, responsiveness, dragFactor, toughness, liftCapacityKg,
                wingArea, liftCoeff, stallSpeed, maxSpeed);
    }
}
