/*
 * Runs the validator on plain spec inputs with no game running. Every case is a quad with four
 * identical motors and props, varied only by whether it has a frame, its battery, its mass, its
 * thrust and the thrust factor of each motor.
 */
package org.zenremex.fpv.assembly;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.assembly.DroneAssemblyValidator.IssueCode.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.assembly.DroneAssemblyValidator.*;

class DroneAssemblyValidatorTest {
    private static final MotorSpec MOTOR = new MotorSpec(2450, 1.0f, 22);
    private static final PropSpec PROP = new PropSpec(5);

    private static Input quad(boolean frame, BatterySpec battery, float massKg, float thrustN, float[] factors) {
        return new Input(4, frame, true, true,
                new MotorSpec[] {MOTOR, MOTOR, MOTOR, MOTOR}, new PropSpec[] {PROP, PROP, PROP, PROP},
                battery, massKg, thrustN, factors, 1f, false, true, true);
    }

    @Test
    void aSoundQuadIsCompleteWithItsMetrics() {
        // 0.5 kg weighs 0.5 × 9.81 = 4.905 N, so 19.62 N of thrust gives a TWR of 4; the expected
        // hover throttle is 0.5.
        ValidationResult r = DroneAssemblyValidator.validate(quad(true, new BatterySpec(4), 0.5f, 19.62f, new float[] {1, 1, 1, 1}));
        assertTrue(r.isComplete());
        assertEquals(List.of(), r.warnings());
        assertEquals(4f, r.metrics().twr(), 1e-4);
        assertEquals(0.5f, r.metrics().hoverThrottle(), 1e-4);
    }

    @Test
    void missingPartsAreErrorsAndMismatchesWarnings() {
        ValidationResult noFrame = DroneAssemblyValidator.validate(quad(false, null, 0.5f, 19.62f, new float[] {1, 1, 1, 1}));
        // Without a frame the validator reports no NO_LIFT, and the errors come in this order.
        assertEquals(List.of(NO_FRAME, NO_BATTERY), noFrame.errors(), "no NO_LIFT without a frame");

        // 2 kg weighs 19.62 N against 9.81 N of thrust, a TWR of 0.5, which gives NO_LIFT.
        ValidationResult heavy = DroneAssemblyValidator.validate(quad(true, new BatterySpec(4), 2f, 9.81f, new float[] {1, 1, 1, 1}));
        assertEquals(List.of(NO_LIFT), heavy.errors());

        // A one-cell battery and one motor at 0.8 thrust give only warnings, so the build is still
        // complete.
        ValidationResult wrongCells = DroneAssemblyValidator.validate(quad(true, new BatterySpec(1), 0.5f, 19.62f, new float[] {1, 1, 1, 0.8f}));
        assertTrue(wrongCells.isComplete());
        assertEquals(List.of(MOTOR_BATTERY_INCOMPATIBLE, THRUST_IMBALANCE), wrongCells.warnings());
        // The result's mask is the bitwise OR of the masks of its two warnings.
        assertEquals(MOTOR_BATTERY_INCOMPATIBLE.mask() | THRUST_IMBALANCE.mask(), wrongCells.mask());
    }
}
