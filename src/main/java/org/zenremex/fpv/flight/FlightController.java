/*
 * Converts stick targets into normalized roll, pitch and yaw outputs. The caller writes
 * targetRoll/Pitch/Yaw and throttle into the public fields, calls update() with measured rates and
 * angles, then reads the output fields. The mode selects pure rate response, self-levelling toward
 * a tilt angle, a blend of the two, or raw turtle torque. Disarming, either inside update() or
 * through toggleArm(), zeroes throttle and all outputs.
 */
package org.zenremex.fpv.flight;

import org.zenremex.fpv.data.DroneData;

public class FlightController {

    private FlightMode mode = FlightMode.ACRO;
    private final DroneData data;

    public boolean armed = false;
    public float throttle;
    public float targetRoll, targetPitch, targetYaw;
    public float rollOutput, pitchOutput, yawOutput;

    /**
     * Cached from the latest update() for the mode helpers. They are stored before the arm check,
     * so they stay current while disarmed.
     */
    private float currentRollRate, currentPitchRate, currentYawRate;
    private float currentRoll, currentPitch;

    public FlightController(DroneData data) {
        this.data = data;
    }

    /**
     * 按当前模式把目标杆量换算为输出;未解锁或 dt ≤ 0 时清零所有输出。
     */
    public void update(float dt,
                       float currentRollRate, float currentPitchRate, float currentYawRate,
                       float currentRoll, float currentPitch) {
        this.currentRollRate = currentRollRate;
        this.currentPitchRate = currentPitchRate;
        this.currentYawRate = currentYawRate;
        this.currentRoll = currentRoll;
        this.currentPitch = currentPitch;

        if (!armed || dt <= 0) {
            throttle = 0; rollOutput = 0; pitchOutput = 0; yawOutput = 0;
            return;
        }

        // ANGLE and ALT_HOLD share one path; they differ only in tilt limit and yaw scale.
        switch (mode) {
            case ACRO -> computeAcro(targetRoll, targetPitch, targetYaw);
            case HORIZON -> computeHorizon(targetRoll, targetPitch, targetYaw);
            case ANGLE, ALT_HOLD -> computeAngle(targetRoll, targetPitch, targetYaw);
            case TURTLE -> computeTurtle(targetRoll, targetPitch);
        }
    }

    /**
     * RC expo 曲线: expo·x³ + (1−expo)·x。
     */
    private static float rcExpo(float x, float expo) {
        // Keeps ±1 at ±1 and 0 at 0 while softening the centre: x=0.5 with expo 0.3 gives 0.3875.
        return expo * x * x * x + (1f - expo) * x;
    }

    /**
     * ACRO:杆量经 expo 后直接作为角速率输出。
     */
    private void computeAcro(float rcRoll, float rcPitch, float rcYaw) {
        rollOutput = rcExpo(rcRoll, 0.30f);
        pitchOutput = rcExpo(rcPitch, 0.30f);
        yawOutput = rcExpo(rcYaw, 0.40f);
    }

    /**
     * ANGLE / ALT_HOLD:杆量映射为目标倾角,由 levelOutput 拉向该倾角。
     */
    private void computeAngle(float rcRoll, float rcPitch, float rcYaw) {
        float maxAngle = mode.tiltLimit();
        // Stick times tilt limit is the target angle, so full stick asks for 45° in ANGLE and 30°
        // in ALT_HOLD.
        rollOutput = levelOutput(rcRoll * maxAngle, currentRoll, currentRollRate, data.maxRollRate);
        pitchOutput = levelOutput(rcPitch * maxAngle, currentPitch, currentPitchRate, data.maxPitchRate);
        // Yaw is scaled to 0.5 in ALT_HOLD and to 0.65 in ANGLE.
        yawOutput = rcExpo(rcYaw, 0.4f) * (mode == FlightMode.ALT_HOLD ? 0.5f : 0.65f);
    }

    /**
     * 倾角误差 ×4.5 减去角速率阻尼 ×0.08,按最大角速率归一化并限幅到 [-1, 1]。
     */
    private float levelOutput(float targetAngle, float currentAngle,
                                  float currentRate, float maxRate) {
        float error = targetAngle - currentAngle;
        // Example: target 22.5°, current 10° and rate 20 give 12.5*4.5 − 1.6 = 54.65, which
        // against a max rate of 100 becomes 0.5465.
        float desiredRate = error * 4.5f - currentRate * 0.08f;
        return clamp(desiredRate / maxRate, -1f, 1f);
    }

    /**
     * HORIZON:地平线模式。
     *   杆量 = max(|roll_stick|, |pitch_stick|);超过 0.35 后线性渐进到纯 ACRO。
     *   自平部分与 ACRO 部分按该比例混合(lerp)。
     */
    private void computeHorizon(float rcRoll, float rcPitch, float rcYaw) {
        float stickMax = Math.max(Math.abs(rcRoll), Math.abs(rcPitch));
        // 杆量 0.35–1.00 内把 ACRO 份额从 0 升到 1
        float acroFactor = clamp((stickMax - 0.35f) / 0.65f, 0f, 1f);
        float maxAngle = mode.tiltLimit();
        float angleRoll = levelOutput(rcRoll * maxAngle, currentRoll, currentRollRate, data.maxRollRate);
        float anglePitch = levelOutput(rcPitch * maxAngle, currentPitch, currentPitchRate, data.maxPitchRate);
        float acroRoll = rcExpo(rcRoll, 0.30f);
        float acroPitch = rcExpo(rcPitch, 0.30f);
        // Example: a stick of 0.675 gives acroFactor 0.5, an even mix of levelled and rate output;
        // below 0.35 the output is fully levelled against the 55° HORIZON limit.
        rollOutput = lerp(angleRoll, acroRoll, acroFactor);
        pitchOutput = lerp(anglePitch, acroPitch, acroFactor);
        yawOutput = rcExpo(rcYaw, 0.4f) * 0.85f;
    }

    /**
     * Unlike the other modes, no expo is applied here, only a clamp to [-1, 1].
     */
    private void computeTurtle(float rcRoll, float rcPitch) {
        // direct torque to roll/pitch; yaw = 0
        rollOutput = clamp(rcRoll, -1f, 1f);
        pitchOutput = clamp(rcPitch, -1f, 1f);
        yawOutput = 0f;
    }

    public FlightMode getMode() { return mode; }
    public void setMode(FlightMode mode) { this.mode = mode; }
    public boolean isArmed() { return armed; }
    public void toggleArm() {
        armed = !armed;
        // Arming leaves the outputs at zero until the next update() computes them.
        if (!armed) { throttle = 0; rollOutput = 0; pitchOutput = 0; yawOutput = 0; }
    }

    private float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    private float lerp(float a, float b, float t) { return a + t * (b - a); }
}
