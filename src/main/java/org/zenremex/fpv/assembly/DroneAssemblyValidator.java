package org.zenremex.fpv.assembly;

import java.util.ArrayList;
import java.util.List;

/** Decides whether a {@link DroneAssembly} is a complete, sanely-matched FPV drone from its components'
 * stats. <b>Errors</b> mean the assembly is incomplete, <b>warnings</b> describe problems of a complete
 * one, and a {@link Metrics} line is reported either way.
 *
 * Pure/static on purpose: no Minecraft item or world types, so it is trivially unit-testable. */
public final class DroneAssemblyValidator {
    private static final float GRAVITY = 9.81f;
    /** TWR at which a multirotor can just hover (all throttle); below this it cannot lift off. */
    private static final float LIFTOFF_TWR = 1.0f;
    /** TWR the player is warned about below. */
    private static final float COMFORTABLE_TWR = 1.4f;
    /** Hover throttle above this leaves almost no throttle headroom. */
    private static final float MAX_HOVER_THROTTLE = 0.85f;
    /** +/- fraction by which one motor may differ from the average thrust factor. */
    private static final float IMBALANCE_THRESHOLD = 0.08f;
    /** Fixed-wing "can take off" floor: below this TWR a wing cannot launch. */
    private static final float WING_MIN_TWR = 0.22f;
    /** Fixed-wing comfort TWR. */
    private static final float WING_COMFORTABLE_TWR = 0.40f;

    /** Stable problem identifiers; lang keys are {@code assembly.validation.<name as lowercase>}. */
    public enum IssueCode {
        NO_FRAME("assembly.validation.no_frame", true),
        NO_BATTERY("assembly.validation.no_battery", true),
        NO_FC("assembly.validation.no_fc", true),
        NO_VTX("assembly.validation.no_vtx", true),
        NO_LIFT("assembly.validation.no_lift", true),
        MISSING_PARTS("assembly.validation.missing_parts", false),
        NO_CAMERA("assembly.validation.no_camera", false),
        FRAME_COMPONENT_MISMATCH("assembly.validation.frame_component_mismatch", false),
        MOTOR_PROP_INCOMPATIBLE("assembly.validation.motor_prop_incompatible", false),
        MOTOR_BATTERY_INCOMPATIBLE("assembly.validation.motor_battery_incompatible", false),
        LOW_TWR("assembly.validation.low_twr", false),
        EXCESSIVE_HOVER_THROTTLE("assembly.validation.excessive_hover_throttle", false),
        THRUST_IMBALANCE("assembly.validation.thrust_imbalance", false),
        DAMAGED_CAMERA("assembly.validation.damaged_camera", false);

        private final String localizationKey;
        private final boolean error;

        IssueCode(String localizationKey, boolean error) {
            this.localizationKey = localizationKey;
            this.error = error;
        }

        public String localizationKey() { return localizationKey; }
        public boolean isError() { return error; }

        /**
         * One bit per ordinal, so reordering or inserting constants changes every stored mask; at
         * most 32 constants fit in an int.
         */
        public int mask() {
            return 1 << ordinal();
        }
    }

    /** Inputs the rules need, read off the parts; array entries are {@code null} for unfitted mounts. */
    public record MotorSpec(float kv, float power, float diameter) {}

    public record PropSpec(float diameter) {}

    public record BatterySpec(int cells) {}

    public record Input(int motorCount,
                        boolean framePresent,
                        boolean cameraPresent,
                        boolean frameComponentsCompatible,
                        MotorSpec[] motors,
                        PropSpec[] props,
                        BatterySpec battery,
                        float massKg,
                        float thrustN,
                        float[] motorThrustFactors,
                        float cameraCondition,
                        boolean fixedWing,
                        boolean fcPresent,
                        boolean vtxPresent) {
    }

    public record Metrics(float massKg, float thrustN, float twr, float hoverThrottle) {}

    /** Craft is complete <i>iff</i> {@link #errors} is empty; warnings then describe the player-facing problem. */
    public record ValidationResult(List<IssueCode> errors, List<IssueCode> warnings, Metrics metrics) {
        public ValidationResult {
            // Makes both lists unmodifiable copies; a null element throws here.
            errors = List.copyOf(errors);
            warnings = List.copyOf(warnings);
        }

        public boolean isComplete() { return errors.isEmpty(); }

        /** Bitmask of {@link IssueCode#mask()} over both errors and warnings. */
        public int mask() {
            int mask = 0;
            for (IssueCode code : errors) mask |= code.mask();
            for (IssueCode code : warnings) mask |= code.mask();
            return mask;
        }
    }

    public static ValidationResult validate(Input input) {
        List<IssueCode> errors = new ArrayList<>();
        List<IssueCode> warnings = new ArrayList<>();
        boolean wing = input.fixedWing();
        // Thrust-to-weight ratio. Example: 0.5 kg and 9.81 N give 9.81 / (0.5 * 9.81) = 2.0. Zero
        // or negative mass yields 0, which with a frame fitted always raises NO_LIFT.
        float twr = input.massKg() > 0F ? input.thrustN() / (input.massKg() * GRAVITY) : 0F;
        // Hover throttle is sqrt(1 / TWR), so TWR 2.0 gives about 0.71 and TWR 1.0 gives 1.0. A
        // TWR of 0 is reported as full throttle, and a TWR below 1 gives a value above 1.
        float hoverThrottle = twr > 0F ? (float) Math.sqrt(1F / twr) : 1F;
        Metrics metrics = new Metrics(input.massKg(), input.thrustN(), twr, hoverThrottle);

        // A mount counts as working only with both a motor and a prop fitted.
        int motors = 0;
        int emptyMounts = 0;
        for (int i = 0; i < input.motorCount(); i++) {
            // The motors and props arrays must hold at least motorCount entries, indexed by mount.
            if (input.motors()[i] == null || input.props()[i] == null) emptyMounts++;
            else motors++;
        }
        addIf(errors, !input.framePresent(), IssueCode.NO_FRAME);
        addIf(errors, input.battery() == null, IssueCode.NO_BATTERY);
        addIf(errors, !input.fcPresent(), IssueCode.NO_FC);
        addIf(errors, !input.vtxPresent(), IssueCode.NO_VTX);
        // Nothing can fly this rig at any throttle: kept apart from LOW_TWR so the message doesn't lie.
        float liftoff = wing ? WING_MIN_TWR : LIFTOFF_TWR;
        // NO_LIFT is raised only when a frame is fitted, so a frameless rig reports NO_FRAME
        // alone. Zero working mounts counts as no lift whatever the TWR.
        addIf(errors, input.framePresent() && (motors == 0 || twr < liftoff), IssueCode.NO_LIFT);

        // Buildable but unwise.
        addIf(warnings, emptyMounts > 0 && motors > 0, IssueCode.MISSING_PARTS);
        addIf(warnings, !input.cameraPresent(), IssueCode.NO_CAMERA);
        addIf(warnings, input.framePresent() && !input.frameComponentsCompatible(), IssueCode.FRAME_COMPONENT_MISMATCH);

        boolean motorPropMismatch = false;
        boolean motorBatteryMismatch = false;
        for (int i = 0; i < input.motorCount(); i++) {
            MotorSpec motor = input.motors()[i];
            PropSpec prop = input.props()[i];
            if (motor != null && prop != null && !isMotorPropCompatible(motor, prop, wing)) motorPropMismatch = true;
            if (motor != null && input.battery() != null && !isMotorBatteryCompatible(motor, input.battery())) {
                motorBatteryMismatch = true;
            }
        }
        addIf(warnings, motorPropMismatch, IssueCode.MOTOR_PROP_INCOMPATIBLE);
        addIf(warnings, motorBatteryMismatch, IssueCode.MOTOR_BATTERY_INCOMPATIBLE);

        // Flavor readouts only under a completed rig — a no-lift frame already speaks for itself.
        if (errors.isEmpty()) {
            // Wings tolerate far lower TWR.
            addIf(warnings, twr < (wing ? WING_COMFORTABLE_TWR : COMFORTABLE_TWR), IssueCode.LOW_TWR);
            // The hover-throttle check does not apply to a wing.
            addIf(warnings, !wing && hoverThrottle > MAX_HOVER_THROTTLE, IssueCode.EXCESSIVE_HOVER_THROTTLE);
            // Averages all motorCount factors, including empty mounts; the factors array must be
            // at least motorCount long.
            addIf(warnings, !wing && hasThrustImbalance(input.motorThrustFactors(), input.motorCount()), IssueCode.THRUST_IMBALANCE);
            addIf(warnings, input.cameraPresent() && input.cameraCondition() < 0.7F, IssueCode.DAMAGED_CAMERA);
        }

        return new ValidationResult(errors, warnings, metrics);
    }

    /** Multirotor variant: the allowed prop diameter range follows the motor's diameter and power. */
    static boolean isMotorPropCompatible(MotorSpec motor, PropSpec prop) {
        return isMotorPropCompatible(motor, prop, false);
    }

    /** Wing props are tiered by motor power: up to 9in for <= 2.5, 8-11in for <= 4, 10-13in above. */
    static boolean isMotorPropCompatible(MotorSpec motor, PropSpec prop, boolean fixedWing) {
        if (fixedWing) {
            // Power 3.0 selects the middle tier, so a 10in prop fits (8 to 11in) and a 12in prop
            // does not.
            float max = motor.power() <= 2.5f ? 9.0f : motor.power() <= 4.0f ? 11.0f : 13.0f;
            float min = motor.power() <= 2.5f ? 0.0f : motor.power() <= 4.0f ? 8.0f : 10.0f;
            return prop.diameter() >= min && prop.diameter() <= max;
        }
        // Motor diameter picks the ceiling up to 16; beyond that power does. Example: diameter 22
        // and power 1.0 allow props from 4.5 to 7.2in.
        float maxDiameter = motor.diameter() <= 12.0f
                ? 2.6f
                : motor.diameter() <= 16.0f
                ? 3.6f
                : motor.power() < 0.9f
                ? 5.5f
                : motor.power() <= 1.2f
                ? 7.2f
                : 8.5f;
        float minDiameter = motor.diameter() >= 20.0f ? 4.5f : 0.0f;
        return prop.diameter() >= minDiameter && prop.diameter() <= maxDiameter;
    }

    static boolean isMotorBatteryCompatible(MotorSpec motor, BatterySpec battery) {
        int cells = battery.cells();
        // Power of 1.5 or more overrides every diameter rule below.
        if (motor.power() >= 1.5F) return cells >= 4 && cells <= 6;
        if (motor.diameter() <= 12.0F) return cells == 1;
        if (motor.diameter() <= 16.0F) return cells >= 3 && cells <= 4;
        // Large motors take 4 to 6 cells, but above 2000 kv only 4; for example 2400 kv with 5
        // cells is a mismatch.
        return cells >= 4 && cells <= 6 && (motor.kv() <= 2000F || cells <= 4);
    }

    private static boolean hasThrustImbalance(float[] factors, int motorCount) {
        if (motorCount == 0) return false;
        float average = 0.0f;
        for (int i = 0; i < motorCount; i++) average += factors[i];
        average /= motorCount;
        // Also stops a division by zero or a sign flip in the ratio below.
        if (average <= 0.0f) return false;
        for (int i = 0; i < motorCount; i++) {
            // Example: with an average of 1.0, a factor of 0.9 deviates by 0.1, which is over
            // 0.08, so it counts as imbalanced.
            if (Math.abs((factors[i] / average) - 1.0f) > IMBALANCE_THRESHOLD) return true;
        }
        return false;
    }

    private static void addIf(List<IssueCode> issues, boolean condition, IssueCode code) {
        if (condition) issues.add(code);
    }

    private DroneAssemblyValidator() {
    }
}
