package org.zenremex.fpv.assembly;

import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.data.DroneData;

/**
 * Stats of the fitted components: motors and props in mount-slot order
 * (null = empty). Derived numbers (thrust, mass, trim, drone data) are
 * computed here.
 */
public record AssemblyParts(
    ComponentStats frame, float frameCondition,
    ComponentStats battery, float batteryCondition,
    ComponentStats camera, float cameraCondition,
    ComponentStats module,
    ComponentStats firmware,
    ComponentStats vtx,
    ComponentStats fc,
    ComponentStats[] motors, float[] motorConditions,
    ComponentStats[] props, float[] propConditions,
    boolean wing
) {
    public static final int SLOTS = 8;
    private static final float THRUST_N_PER_POWER = 6.6f;
    private static final float ROTOR_THRUST_N_PER_POWER = 11.0f;
    private static final float ZERO_THRUST_PITCH_RATIO = 1.25f;
    private static final float NO_VTX_RANGE = 0.4f;

    public AssemblyParts {
        // All four slot arrays must hold exactly SLOTS entries because the loops below index every
        // slot.
        if (motors.length != SLOTS || props.length != SLOTS
                || motorConditions.length != SLOTS || propConditions.length != SLOTS) {
            throw new IllegalArgumentException("motor and prop slots must be " + SLOTS + " long");
        }
    }

    // ── Empty-slot fallbacks ──

    public float frameSize() { return frame != null ? frame.frameSize() : 5.0f; }
    public float vtxRangeMultiplier() { return vtx != null ? vtx.vtxRangeMultiplier() : NO_VTX_RANGE; }
    /** OSD needs a flight controller that supports it. */
    public boolean hasOsd() { return fc != null && fc.fcHasOsd(); }

    /** Mean propeller pitch speed from the fitted components (kV × battery
     *  voltage × prop pitch); 40 when no motor/prop pair is fitted. */
    public float propPitchSpeed() {
        float pitchSum = 0f;
        float kvSum = 0f;
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (props[i] == null || motors[i] == null) continue;
            pitchSum += props[i].propPitch();
            kvSum += motors[i].motorKv();
            n++;
        }
        if (n == 0) return 40f;
        // Falls back to 4 cells with no battery or zero cells, at 3.7 V per cell.
        float cells = battery != null && battery.batteryCells() > 0 ? battery.batteryCells() : 4;
        // Example: mean kV 2000 on 4 cells gives 2000 × 14.8 × 1.25 = 37000 rpm. With pitch 4,
        // that is 37000 / 60 × 4 × 0.0254 ≈ 62.7.
        float noLoadRpm = kvSum / n * (cells * 3.7f) * ZERO_THRUST_PITCH_RATIO;
        // rev/s × pitch (inches → metres)
        return Math.max(5f, noLoadRpm / 60f * (pitchSum / n) * 0.0254f);
    }

    /** Mean prop diameter for sound pitch; frame size when no props fitted. */
    public float propDiameterInches() {
        float sum = 0f;
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (props[i] == null) continue;
            sum += props[i].propDiameter();
            n++;
        }
        return n > 0 ? sum / n : frameSize();
    }

    /** All fitted component weights plus structure scaled to frame size. */
    public float totalMassKg() {
        float size = frameSize();
        // Structural grams: a 5-inch rotor frame adds 3.12 × 25 = 78 g.
        float g = wing ? 8f + 14f * size : 3.12f * size * size;
        g += weight(frame) + weight(battery) + weight(camera) + weight(module) + weight(firmware);
        g += weight(vtx) + weight(fc);
        for (int i = 0; i < SLOTS; i++) {
            g += weight(motors[i]) + weight(props[i]);
        }
        // Never below 0.02 kg, even with nothing fitted.
        return Math.max(0.02f, g / 1000f);
    }

    private static float weight(ComponentStats s) {
        return s != null ? s.weight() : 0f;
    }

    // ── Performance ──

    /** One motor channel's thrust contribution: motor power × prop
     *  efficiency, diameter and pitch, times slot-fit efficiency and the
     *  wear of motor and prop. Empty slot = 0. */
    public float motorThrustFactor(int i) {
        ComponentStats m = motors[i];
        ComponentStats p = props[i];
        if (m == null || p == null) return 0f;
        // Rotors scale with the square of the prop diameter; a wing's
        // propeller scales far more gently.
        double propSizeExp = wing ? 0.6666666666666666 : 2.0;
        // Reference prop is diameter 5 and pitch 4. A 6-inch rotor prop gives 1.2² = 1.44. Pitch
        // is floored at 0.1 so the power stays defined.
        float propFactor = p.propEfficiency()
            * (float) Math.pow(p.propDiameter() / 5f, propSizeExp)
            * (float) Math.pow(Math.max(0.1f, p.propPitch()) / 4f, 0.3);
        // Motor power enters as power^(2/3), so power 8 contributes 4.
        return (float) Math.pow(m.motorPower(), 0.6666666666666666)
            * propFactor * slotEfficiency(i) * motorConditions[i] * propConditions[i];
    }

    /** Mismatched motor/prop in a slot cuts that channel to 0.6; motor or
     *  prop not fitting the frame costs a further 0.82 each. */
    public float slotEfficiency(int i) {
        ComponentStats m = motors[i];
        ComponentStats p = props[i];
        if (m == null || p == null) return 0f;
        // Penalties multiply, so the worst case is 0.6 × 0.82 × 0.82 ≈ 0.40.
        float e = 1f;
        if (!DroneAssemblyValidator.isMotorPropCompatible(
                new DroneAssemblyValidator.MotorSpec(m.motorKv(), m.motorPower(), m.motorDiameter()),
                new DroneAssemblyValidator.PropSpec(p.propDiameter()),
                wing)) e *= 0.6f;
        // Frame-fit penalties apply only when a frame is fitted.
        if (frame != null) {
            float size = frame.frameSize();
            if (!ComponentFit.motor(size, wing, m)) e *= 0.82f;
            if (!ComponentFit.propeller(size, wing, p)) e *= 0.82f;
        }
        return e;
    }

    /** Structural stress multiplier of the build: {@code 1.0} = no added
     *  stress; a battery not fitting the frame adds 0.4, and motors with a
     *  mismatched battery or a reduced slot efficiency add up to 0.6 more. */
    public float stressFactor(int motorCount) {
        float factor = 1f;
        if (frame != null && battery != null
                && !ComponentFit.battery(frame.frameSize(), wing, battery)) {
            factor += 0.4f;
        }
        int stressedSlots = 0;
        // motorCount must not exceed SLOTS. A motor without a prop has slot efficiency 0 and so
        // counts as stressed. One motor can count twice.
        for (int i = 0; i < motorCount; i++) {
            ComponentStats m = motors[i];
            if (m == null) continue;
            if (battery != null && !DroneAssemblyValidator.isMotorBatteryCompatible(
                    new DroneAssemblyValidator.MotorSpec(m.motorKv(), m.motorPower(), m.motorDiameter()),
                    new DroneAssemblyValidator.BatterySpec(battery.batteryCells()))) {
                stressedSlots++;
            }
            if (slotEfficiency(i) < 1f) {
                stressedSlots++;
            }
        }
        // With zero motors only the battery-fit term remains.
        return motorCount == 0 ? factor : factor + 0.6f * stressedSlots / motorCount;
    }

    /** Total thrust in newtons, scaled by battery and frame wear (a fully
     *  worn frame keeps half). */
    public float totalThrustN(int motorCount) {
        float sum = 0f;
        for (int i = 0; i < motorCount; i++) sum += motorThrustFactor(i);
        // Frame condition 0 keeps half the thrust and condition 1 keeps all of it.
        float frameFactor = 0.5f + 0.5f * frameCondition;
        float perPower = wing ? THRUST_N_PER_POWER : ROTOR_THRUST_N_PER_POWER;
        // Never below 1 N.
        return Math.max(1f, sum * perPower * batteryThrustFactor() * frameFactor);
    }

    /** More cells → more thrust, relative to the reference cell count of the
     *  frame's size class; a battery not fitting the frame and battery wear
     *  reduce it. */
    private float batteryThrustFactor() {
        if (battery == null || battery.batteryCells() <= 0) return 1f;
        float size = frameSize();
        // Reference cells are 1 up to size 2, 4 up to 6.5, and 6 above that. A 6-cell battery on a
        // 5-inch frame gives (6/4)^0.7 ≈ 1.33.
        float refCells = size <= 2.0f ? 1f
            : size <= 6.5f ? 4f : 6f;
        float cellFactor = (float) Math.pow(battery.batteryCells() / refCells, 0.7);
        float fitFactor = frame != null && !ComponentFit.battery(size, wing, battery)
            ? 0.9f : 1f;
        return cellFactor * fitFactor * (0.5f + 0.5f * batteryCondition);
    }

    /** Per-motor moment arms → roll/pitch/yaw correction that centers
     *  non-uniform slot factors. */
    public float[] computeTrim(org.zenremex.fpv.assembly.FrameSpec spec) {
        if (spec == null) return new float[]{0f, 0f, 0f};
        int n = spec.motorCount();
        float avg = 0f;
        for (int i = 0; i < n; i++) avg += motorThrustFactor(i);
        // With zero motors avg becomes NaN, but the loop is then skipped and zero trim results.
        avg /= n;
        // No thrust at all means no trim and no division by zero below.
        if (avg <= 0f) return new float[]{0f, 0f, 0f};
        float roll = 0f, pitch = 0f, yaw = 0f;
        for (int i = 0; i < n; i++) {
            // Relative surplus over the mean thrust; a zero-thrust motor is -1.
            float rel = motorThrustFactor(i) / avg - 1f;
            MountPoint m = spec.motorMounts().get(i);
            // Mount offsets are normalised by arm length. The mount list must hold at least
            // motorCount entries.
            float nx = m.x() / spec.armLength();
            float nz = m.z() / spec.armLength();
            roll += -rel * nx;
            pitch += rel * nz;
            // Yaw sign alternates by slot index.
            yaw += rel * (i % 2 == 0 ? 1f : -1f);
        }
        // Trim gain; yaw gets half of it.
        float k = 120f;
        return new float[]{roll * k, pitch * k, yaw * k * 0.5f};
    }

    // ── Validation + data ──

    /** Full structured validation of the build. */
    public DroneAssemblyValidator.ValidationResult validate(FrameSpec spec, boolean frameComponentsCompatible) {
        // Without a spec the validator sees zero motors and a thrust of 1.
        int n = spec != null ? spec.motorCount() : 0;
        var motorSpecs = new DroneAssemblyValidator.MotorSpec[SLOTS];
        var propSpecs = new DroneAssemblyValidator.PropSpec[SLOTS];
        float[] factors = new float[SLOTS];
        // Specs and thrust factors cover all eight slots, including those beyond the frame's motor
        // count.
        for (int i = 0; i < SLOTS; i++) {
            if (motors[i] != null) motorSpecs[i] = new DroneAssemblyValidator.MotorSpec(
                motors[i].motorKv(), motors[i].motorPower(), motors[i].motorDiameter());
            if (props[i] != null) propSpecs[i] = new DroneAssemblyValidator.PropSpec(props[i].propDiameter());
            factors[i] = motorThrustFactor(i);
        }
        var battSpec = battery == null ? null : new DroneAssemblyValidator.BatterySpec(battery.batteryCells());
        return DroneAssemblyValidator.validate(new DroneAssemblyValidator.Input(
            n, frame != null, camera != null, frameComponentsCompatible, motorSpecs, propSpecs, battSpec,
            totalMassKg(), spec == null ? 1f : totalThrustN(n), factors, cameraCondition, wing,
            fc != null, vtx != null));
    }

    /** Drone data assembled from the real parts: mass, thrust, drag,
     *  capacity and rates derived from the fitted components and frame. */
    public DroneData buildDroneData(FrameSpec spec) {
        float mass = totalMassKg();
        float thrust = spec == null ? 1f : totalThrustN(spec.motorCount());
        float size = frameSize();
        FrameTuning tuning = spec != null ? spec.tuning() : FrameTuning.DEFAULT;
        float dragCdA = 0.0032f * size * tuning.dragFactor();
        float camTilt = camera != null ? camera.cameraTiltAngle() : 20f;
        int capacity = battery != null ? Math.max(1, Math.round(
            battery.batteryCapacity() * (0.5f + 0.5f * batteryCondition))) : 650;
        // Smaller frames get higher rates and faster response.
        float rate = Math.max(200f, 700f - size * 50f) * tuning.agility();
        float resp = Math.max(10f, 26f - size * 1.5f) * tuning.responsiveness();
        if (spec != null && spec.isHeavyLift()) {
            camTilt = -45f;
            rate *= 0.55f;
            resp *= 0.75f;
        }
        // Checked after heavy-lift, so a frame that is both ends with a tilt of 90.
        if (spec != null && spec.isTailsitter()) {
            camTilt = 90f;
        }
        return new DroneData(DroneData.DroneType.CUSTOM, "Custom Build",
            1.0f, rate * 0.9f, rate, rate * 0.6f,
            mass, dragCdA, capacity, camTilt, thrust, spec != null ? spec.armLength() : 0.5f,
            resp, propPitchSpeed());
    }
}
