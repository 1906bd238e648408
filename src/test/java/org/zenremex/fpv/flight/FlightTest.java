/*
 * Checks the flight controller's arm gating and per-mode mixing, and steps the radio failsafe
 * state machine through arming, silent ticks and recovery. Both objects are driven directly with
 * fixed inputs and no game session.
 */
package org.zenremex.fpv.flight;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.data.DroneData;

class FlightTest {
    /**
     * Shared policy for the failsafe tests. The trace below fits a 5-tick link timeout, then 2
     * ticks in hold before neutral and 3 ticks in neutral before disarming.
     */
    private static final RadioFailsafe.Policy POLICY = new RadioFailsafe.Policy(5, 2, 3, 2, 0.05f);

    @Test
    void controllerOutputsOnlyWhileArmedAndByMode() {
        FlightController fc = new FlightController(DroneData.RACING);
        fc.throttle = 0.6f;
        fc.targetRoll = 0.5f;
        // The controller is still disarmed, so update must leave roll at zero and also wipe the
        // throttle set above.
        fc.update(0.05f, 0, 0, 0, 0, 0);
        assertEquals(0f, fc.rollOutput);
        assertEquals(0f, fc.throttle, "a disarmed controller zeroes its throttle");

        // toggleArm flips the armed flag; the test arms here and disarms again further down.
        fc.toggleArm();
        fc.targetRoll = 0.5f;
        fc.targetYaw = 0.5f;
        fc.update(0.05f, 0, 0, 0, 0, 0);
        // A half-stick target must come out above zero but below 0.5, so the default mode reshapes
        // the stick rather than passing it through.
        assertTrue(fc.rollOutput > 0f && fc.rollOutput < 0.5f, "acro expo softens the centre stick");

        // In turtle mode roll passes through unchanged (0.5 in, 0.5 out), while yaw is forced to
        // zero even though targetYaw is still 0.5.
        fc.setMode(FlightMode.TURTLE);
        fc.update(0.05f, 0, 0, 0, 0, 0);
        assertEquals(0.5f, fc.rollOutput);
        assertEquals(0f, fc.yawOutput, "turtle mode never yaws");

        // Disarming has to clear the outputs at once, without another update call.
        fc.toggleArm();
        assertFalse(fc.isArmed());
        assertEquals(0f, fc.rollOutput);
    }

    @Test
    void failsafeArmsAtLowThrottleOnlyAndStepsDownWhenPacketsStop() {
        RadioFailsafe radio = new RadioFailsafe();
        radio.acceptPacket(0.5f, true, POLICY);
        assertEquals(RadioFailsafe.State.DISARMED, radio.state(), "no arming with the throttle up");
        // Arming needs the switch on with the throttle at the bottom: 0.5 was refused, 0.0 is
        // accepted.
        radio.acceptPacket(0.0f, true, POLICY);
        assertEquals(RadioFailsafe.State.ARMED, radio.state());

        radio.tick(POLICY); // the tick that had the packet
        for (int i = 0; i < 5; i++) radio.tick(POLICY);
        assertEquals(RadioFailsafe.State.ARMED, radio.state());
        radio.tick(POLICY);
        assertEquals(RadioFailsafe.State.FAILSAFE_HOLD, radio.state(), "the sixth silent tick trips a timeout of 5");
        // Two ticks in hold move the state on to neutral.
        radio.tick(POLICY);
        radio.tick(POLICY);
        assertEquals(RadioFailsafe.State.FAILSAFE_NEUTRAL, radio.state());
        // Three ticks in neutral end in a failsafe disarm.
        for (int i = 0; i < 3; i++) radio.tick(POLICY);
        assertEquals(RadioFailsafe.State.FAILSAFE_DISARMED, radio.state());

        radio.acceptPacket(0.0f, true, POLICY);
        assertEquals(RadioFailsafe.State.FAILSAFE_DISARMED, radio.state(), "packets in failsafe never re-arm");
        // The switch is released, a tick passes and a second released packet arrives before plain
        // DISARMED is expected. An armed-switch packet had left the failsafe state untouched.
        radio.acceptPacket(0.0f, false, POLICY);
        radio.tick(POLICY);
        radio.acceptPacket(0.0f, false, POLICY);
        assertEquals(RadioFailsafe.State.DISARMED, radio.state(), "recovery needs the switch released at low throttle");
    }

    @Test
    void policyRejectsNegativeTimings() {
        // A negative first timing is refused, and so is a last argument above 1.
        assertThrows(IllegalArgumentException.class, () -> new RadioFailsafe.Policy(-1, 0, 0, 1, 0f));
        assertThrows(IllegalArgumentException.class, () -> new RadioFailsafe.Policy(1, 0, 0, 1, 1.5f));
    }
}
