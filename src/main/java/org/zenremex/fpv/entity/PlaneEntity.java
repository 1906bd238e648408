/*
 * A pilotable fixed-wing aircraft entity. On the server it integrates thrust, lift, drag, gravity
 * and a quaternion attitude from the rider's stick inputs; on the client it either predicts
 * rotation from locally supplied inputs or eases toward the synced state. Each tick runs
 * serverTick or clientTick. The server publishes roll, throttle, the armed flag, yaw, pitch and
 * angular rates into synced entity data at the end of its tick, and the client reads them back. An
 * orbit autopilot can replace stick flight: it circles a center at a held altitude on the server
 * and is mirrored on the client from synced orbit parameters. While piloted, mounting hides the
 * player behind a dummy entity and a recorded return point, and chunks around the plane and around
 * an optional target are kept loaded and streamed to the pilot.
 */
package org.zenremex.fpv.entity;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;
import org.zenremex.fpv.antidrone.RadioJamState;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.item.RcLink;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.util.CraftPickup;
import org.slf4j.Logger;

/**
 * Protected tuning fields and the overridable payloadMass, getDropItem and getModelScale let a
 * subclass define another airframe on the same flight, orbit and streaming code.
 */
public class PlaneEntity extends Entity implements Pilotable, RadioInterferenceReceiver {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Roll in degrees as computed on the server. The vanilla yaw and pitch fields cannot hold
     * roll, so it travels here, and it is also the roll written to save data.
     */
    private static final EntityDataAccessor<Float> DATA_ROLL     =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_THROTTLE =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_ARMED  =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Copies of getYRot and getXRot, written every server tick. They give the client a server
     * attitude to slerp toward while it predicts.
     */
    private static final EntityDataAccessor<Float> DATA_YAW_SYNC =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_PITCH_SYNC =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Body angular rates in degrees per second, written every server tick.
     */
    private static final EntityDataAccessor<Float> DATA_ANGVEL_ROLL =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGVEL_PITCH =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGVEL_YAW =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Orbit parameters copied by setOrbit so the client can run flyOrbit with the same center,
     * radius, direction and hold height. DATA_ORB_DIR carries the ±1 direction as a float and is
     * rounded back on the client.
     */
    private static final EntityDataAccessor<Boolean> DATA_ORBIT =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_ORB_CX =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORB_CZ =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORB_R =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORB_DIR =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ORB_Y =
            SynchedEntityData.defineId(PlaneEntity.class, EntityDataSerializers.FLOAT);

    protected static final float GRAVITY = 9.81f;
    /**
     * Converts an acceleration in m/s² into a per-tick change of velocity in blocks per tick: at
     * 20 ticks per second a·(1/20)·(1/20) = a/400, so GRAVITY adds 9.81/400 ≈ 0.0245 blocks/tick
     * of downward speed each tick.
     */
    private static final float MS2_TO_BT = 1f / 400f;
    /**
     * Per-second rate at which applyAerodynamics swings the velocity direction onto the nose;
     * multiplied by dt 0.05 it moves at most 0.3 of the way per tick.
     */
    private static final float ALIGN_RESPONSIVENESS = 6.0f;
    // How strongly a bank turns the flight path (coordinated turn).
    private static final float TURN_AUTHORITY = 1.8f;

    // Hard cap on the turn rate a bank angle can produce — at full bank the
    // turn stays quick but can't instantly reverse heading.
    private static final float MAX_TURN_RATE = 85f;

    /**
     * Airframe tuning, in SI units unless suffixed Bt (blocks per tick); rates are in degrees per
     * second. maxLiftAccel equals 1.6 × GRAVITY and caps lift acceleration. maxSpeedBt of 4
     * blocks/tick is 80 m/s.
     */
    protected float maxThrust = 320f;
    protected float stallSpeed = 6f;
    protected float liftCoeff = 0.12f;
    protected float maxLiftAccel = 15.696001f;
    protected float maxSpeedBt = 4f;
    protected float dryMass = 30f;
    protected float wingArea = 6f;
    protected float maxRollRate = 180f;
    protected float maxPitchRate = 95f;
    protected float maxYawRate = 55f;
    protected float rotationResponsiveness = 9f;
    protected float dragCoeff = 0.045f;

    /**
     * Roll from the previous tick, captured at the start of tick() before displayRoll changes, so
     * a renderer can interpolate between getPrevRoll and getRoll.
     */
    public float rollO;
    /**
     * Client-side roll shown to the renderer: predicted, orbit-eased or copied from DATA_ROLL
     * depending on the client mode.
     */
    private float displayRoll;
    // Authoritative body attitude. Euler (Minecraft-frame) values are derived
    // from this quaternion, avoiding gimbal lock at pitch ±90°.
    private final Quaternionf attitude = new Quaternionf();
    /**
     * False until the quaternion has been built from Euler angles. ensureAttitude checks it so the
     * first physics or axis query after construction or load seeds the attitude from the current
     * yaw, pitch and given roll.
     */
    private boolean attitudeValid;
    private float throttleInput;
    private float angVelRoll;
    private float angVelPitch;
    private float angVelYaw;

    private boolean armed;
    /**
     * Detects the first piloted tick so rates and attitude can be reset when a pilot boards.
     */
    private boolean pilotWasMounted;

    /**
     * Latest stick values from setControllerInput. ctrlAge counts server ticks since the last
     * update, so stale input times out.
     */
    private boolean useController;
    private float ctrlThrottle, ctrlPitch, ctrlRoll, ctrlYaw;
    private boolean ctrlArm;
    private int ctrlAge;

    private int serverLogTick;

    /**
     * Client copy of the pilot's sticks, fed by setClientPredictedInputs. predAge counts client
     * ticks since the last feed; prediction runs only while it is 5 or less, and the initial 100
     * keeps a freshly created plane out of prediction.
     */
    private float predThrottle, predPitch, predRoll, predYaw;
    private int predAge = 100;
    /**
     * Position from the latest server update that interpolateTo stored instead of applying, for
     * clientTick to blend toward.
     */
    private Vec3 serverSyncPos;
    private float gimbalYaw, gimbalPitch;
    private boolean stabilizedGimbalView;

    /**
     * Where the pilot goes back to on dismount, captured at mounting and persisted in save data.
     * dummyId identifies the dummy entity spawned at the boarding spot.
     */
    private PilotReturn mountReturn;
    private UUID dummyId;

    private final RadioJamState jamState = new RadioJamState();
    /**
     * A jam level above 0.25 counts as a lost link, both in serverTick and in isRadioJammed.
     */
    private static final float JAM_LINK_LOSS = 0.25f;

    // How far outside the requested radius the plane orbits.
    private static final float ORBIT_RADIUS_MARGIN = 3f;

    /**
     * Orbit autopilot state. orbitBlend ramps from 0 to 1 as the orbit engages and drives the
     * smoothstep used for step size, bank and throttle. orbitDisplayRoll is the eased bank angle.
     * orbitWasActive is used on the client to detect the synced flag switching, so smoothing
     * restarts on each transition.
     */
    private boolean orbitActive;
    private Vec3 orbitCenter;
    private double orbitRadius;
    private double orbitY;
    private int orbitDir = 1;
    private float orbitBlend;
    private boolean orbitWasActive;
    private float orbitRollIn;
    private float orbitPitchIn;
    private float orbitYawIn;
    private float orbitTargetRoll;
    private float orbitDisplayRoll;

    /**
     * Starts or stops the orbit autopilot and mirrors the state into synced data. Smoothing is
     * reset in both cases, so each engagement eases in from zero bank. The effective radius is the
     * requested radius plus ORBIT_RADIUS_MARGIN, floored at 4: a request of 10 gives 13 and a
     * request of 0 gives 4. The hold altitude is the plane's height at the moment of the call.
     */
    public void setOrbit(boolean active, Vec3 center, double radius) {
        orbitActive = active;
        this.entityData.set(DATA_ORBIT, active);
        resetOrbitSmoothing();
        if (active) {
            orbitCenter = center;
            orbitRadius = Math.max(4.0, radius + ORBIT_RADIUS_MARGIN);
            orbitY  = getY();
            Vec3 v = getDeltaMovement();
            double rx = getX() - center.x(), rz = getZ() - center.z();
            // This cross product equals the velocity's dot product with the dir = 1 tangent used
            // in flyOrbit. The chosen direction therefore matches the way the plane is already
            // moving around the center, so it never has to reverse. A zero result, from standing
            // still or flying straight at the center, picks 1.
            double cross = rx * v.z - rz * v.x;
            orbitDir = cross >= 0 ? 1 : -1;
            entityData.set(DATA_ORB_CX, (float) center.x());
            entityData.set(DATA_ORB_CZ, (float) center.z());
            entityData.set(DATA_ORB_R, (float) orbitRadius);
            entityData.set(DATA_ORB_DIR, (float) orbitDir);
            entityData.set(DATA_ORB_Y, (float) orbitY);
        } else {
            // The stored radius, direction and synced orbit fields keep their last values but are
            // read only while the orbit flag is set.
            orbitCenter = null;
        }
    }

    private void resetOrbitSmoothing() {
        orbitBlend = 0f;
        orbitRollIn = orbitPitchIn = orbitYawIn = 0f;
        orbitTargetRoll = orbitDisplayRoll = 0f;
    }

    public boolean isOrbiting() {
        // The server has the field; the client sees only the synced flag, so either being set
        // counts.
        return orbitActive || entityData.get(DATA_ORBIT);
    }

    public PlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Marks the plane as an obstacle for block placement.
        this.blocksBuilding = true;
    }

    /**
     * These are the values a client sees before the first server update. DATA_ORB_R starts at 12
     * and the direction at 1, but neither is read until DATA_ORBIT turns true.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ROLL,         0f);
        builder.define(DATA_THROTTLE,     0f);
        builder.define(DATA_ARMED,        false);
        builder.define(DATA_YAW_SYNC,     0f);
        builder.define(DATA_PITCH_SYNC,   0f);
        builder.define(DATA_ANGVEL_ROLL,  0f);
        builder.define(DATA_ANGVEL_PITCH, 0f);
        builder.define(DATA_ANGVEL_YAW,   0f);
        builder.define(DATA_ORBIT,        false);
        builder.define(DATA_ORB_CX,  0f);
        builder.define(DATA_ORB_CZ,  0f);
        builder.define(DATA_ORB_R,  12f);
        builder.define(DATA_ORB_DIR, 1f);
        builder.define(DATA_ORB_Y,   0f);
    }

    @Override
    public void tick() {
        // Saved before super.tick so the value is the roll shown during the previous frame's tick.
        rollO = displayRoll;
        super.tick();
        // Any no-gravity flag is cleared each tick, so the plane does not keep one.
        if (this.isNoGravity()) this.setNoGravity(false);

        if (!level().isClientSide()) {
            serverTick();
        } else {
            clientTick();
        }
    }

    /**
     * Runs one server step in this order: jamming check; then either piloted flight (stick or
     * orbit) or an unpiloted fall; then movement, optional logging, and publishing state to synced
     * data. Physics steps only accumulate changes in delta movement until applyMovement moves the
     * entity once.
     */
    private void serverTick() {
        ServerPlayer pilot = getControllingPassenger() instanceof ServerPlayer sp ? sp : null;
        // When the jam level tops JAM_LINK_LOSS, the sticks are zeroed, the arm request is dropped
        // for this tick and any orbit is cancelled. armed itself is left as it is; on the ground
        // the zero throttle then disarms through the landing rule below.
        if (jamState.refresh(level().getGameTime()) > JAM_LINK_LOSS) {
            ctrlThrottle = ctrlPitch = ctrlRoll = ctrlYaw = 0f;
            ctrlArm = false;
            if (orbitActive) setOrbit(false, Vec3.ZERO, 0);
        }

        if (pilot != null) {
            // Chunk tickets and streaming are refreshed every piloted tick, before flight, so the
            // area stays loaded while the plane moves.
            updateForcedChunks();
            updateTargetStreaming(pilot);
            // On the first piloted tick the rates are cleared and the quaternion is rebuilt from
            // the current yaw, pitch and synced roll. Rotation left over from before the pilot
            // boarded is therefore not carried into flight.
            if (!pilotWasMounted) {
                angVelRoll = angVelPitch = angVelYaw = 0f;
                resetAttitudeFromEuler(entityData.get(DATA_ROLL));
                pilotWasMounted = true;
            }

            // The orbit autopilot replaces stick flight entirely, including thrust, aerodynamics
            // and gravity.
            if (orbitActive) {
                doOrbit();
            } else {
                // More than 40 ticks (2 s) without a setControllerInput call ends controller mode.
                if (useController) {
                    ctrlAge++;
                    if (ctrlAge > 40) clearControllerInput();
                }

                // Throttle is clamped to [0, 1]. The 0.05 deadband turns small stick noise into
                // exactly zero rate demand.
                throttleInput = Math.max(0f, Math.min(1f, ctrlThrottle));
                float pitchTarget = applyDeadband(ctrlPitch,  0.05f);
                float rollTarget  = applyDeadband(ctrlRoll,   0.05f);
                float yawTarget   = applyDeadband(ctrlYaw,    0.05f);

                // ctrlArm can only set armed. It is cleared by the landing rule below or by losing
                // the pilot.
                boolean wasArmed = armed;
                if (ctrlArm) armed = true;

                // A hand launch fires only on the tick armed flips on, with throttle above 0.1 and
                // horizontal speed below 0.05 blocks/tick (0.0025 squared, about 1 m/s). In
                // practice this means arming a plane that is sitting still.
                if (!wasArmed && armed && throttleInput > 0.1f && getDeltaMovement().horizontalDistanceSqr() < 0.0025) {
                    handLaunch();
                }
                // Disarm once the plane is on the ground with throttle at idle, below 0.01.
                if (armed && throttleInput < 0.01f && onGround()) {
                    armed = false;
                }

                // Fixed step of one tick, 0.05 s, matching the 20 ticks per second that MS2_TO_BT
                // assumes.
                float dt = 0.05f;
                // Unarmed, the rates are zeroed but aerodynamics and gravity still run, so an
                // unarmed plane in the air glides or falls.
                if (armed) {
                    applyFlightPhysics(dt, throttleInput, pitchTarget, rollTarget, yawTarget);
                } else {
                    angVelRoll = angVelPitch = angVelYaw = 0f;
                }
                applyAerodynamics(dt);
                applyGravity();
            }
        } else {
            // Without a pilot, every flight state is reset and chunk tickets are released.
            // Aerodynamics run only while airborne, so a parked plane gets gravity and the ground
            // handling in applyMovement but no lift or alignment.
            setOrbit(false, Vec3.ZERO, 0);
            pilotWasMounted = false;
            armed = false;
            throttleInput = 0f;
            angVelRoll = angVelPitch = angVelYaw = 0f;
            if (!onGround()) {
                applyAerodynamics(0.05f);
            }
            applyGravity();
            clearForcedChunks();
            clearTargetStreaming();
        }

        // While piloted in orbit, flyOrbit has already called applyMovement, so it is skipped here
        // to avoid moving twice in one tick.
        if (pilot == null || !orbitActive) applyMovement();

        if (pilot != null) {
            serverLogTick++;
            // With DEV_VERBOSE_LOG on, one line is logged every 20 ticks, about once per second.
            if (CommonConfig.DEV_VERBOSE_LOG.get() && serverLogTick >= 20) {
                serverLogTick = 0;
                LOGGER.info("[PLANE-SRV] ctrlThr={} armed={} thrIn={} vel={} yaw={} pitch={} roll={} onGround={}",
                        String.format("%.3f",ctrlThrottle), armed,
                        String.format("%.3f",throttleInput),
                        getDeltaMovement(), String.format("%.1f",getYRot()),
                        String.format("%.1f",getXRot()), String.format("%.1f",entityData.get(DATA_ROLL)),
                        onGround());
            }
        }

        // Published every tick, unpiloted ones included, so clients see throttle and the armed
        // flag drop to zero.
        entityData.set(DATA_THROTTLE, throttleInput);
        entityData.set(DATA_ARMED, armed);
        entityData.set(DATA_YAW_SYNC,   getYRot());
        entityData.set(DATA_PITCH_SYNC, getXRot());
        entityData.set(DATA_ANGVEL_ROLL,  angVelRoll);
        entityData.set(DATA_ANGVEL_PITCH, angVelPitch);
        entityData.set(DATA_ANGVEL_YAW,   angVelYaw);
    }

    /**
     * Thrust acts along the body forward axis. With the default 320 thrust and 30 mass, full
     * throttle gives 10.67 m/s², about 0.027 blocks/tick added per tick. Stick inputs then set
     * target body rates, the actual rates chase them, the quaternion is stepped, and a bank-driven
     * turn is added on top.
     */
    private void applyFlightPhysics(float dt, float throttle, float pitchIn, float rollIn, float yawIn) {
        float thrustAccel = throttle * maxThrust / totalMass();
        float curRoll = entityData.get(DATA_ROLL);
        Vec3 fwd = bodyForward(curRoll);
        float dv = thrustAccel * MS2_TO_BT;
        setDeltaMovement(getDeltaMovement().add(fwd.x * dv, fwd.y * dv, fwd.z * dv));

        // Target rates from sticks.
        float targetRollRate  = clamp(rollIn, -1f, 1f)  * maxRollRate;
        float targetPitchRate = clamp(pitchIn, -1f, 1f) * maxPitchRate;
        // The yaw rate is negated here and again in integrateRotation, so the quaternion's Y
        // rotation keeps the stick's sign.
        float targetYawRate   = -clamp(yawIn, -1f, 1f)  * maxYawRate;

        // First-order lag: with responsiveness 9 and dt 0.05, each tick the rates close 45% of the
        // gap to target. From rest, full roll stick gives 81°/s after one tick and about 99% of
        // 180°/s after eight ticks.
        float resp = Math.min(rotationResponsiveness * dt, 1f);
        angVelRoll  += (targetRollRate  - angVelRoll)  * resp;
        angVelPitch += (targetPitchRate - angVelPitch) * resp;
        angVelYaw   += (targetYawRate   - angVelYaw)   * resp;

        // The rates are integrated first; the coordinated turn then yaws the heading using the
        // bank angle that results.
        float newRoll = integrateRotation(dt, angVelRoll, angVelPitch, angVelYaw, curRoll);
        newRoll = applyCoordinatedTurn(dt, newRoll);
        entityData.set(DATA_ROLL, newRoll);
    }

    /**
     * Turns the heading about world vertical in proportion to how far the lift vector leans
     * sideways, like a banked turn. Roll is returned unchanged below 80% of stall speed (4.8 m/s
     * by default), with the nose nearly vertical, or with wings essentially level. Example: at 20
     * m/s lift is 0.72·400/30 = 9.6 m/s²; with lateral 0.5 the rate is deg(9.6·0.5·1.8/20) ≈
     * 24.8°/s, about 1.24° per tick.
     */
    private float applyCoordinatedTurn(float dt, float roll) {
        double speedMs = getDeltaMovement().length() * 20.0;
        if (speedMs < stallSpeed * 0.8) return roll;
        Vector3f up = bodyUp(roll);
        Vec3 fwd = bodyForward(roll);
        double fh = Math.hypot(fwd.x, fwd.z);
        if (fh < 0.001) return roll;
        // Sideways component of the body up axis, measured perpendicular to the horizontal heading
        // and divided by the heading's horizontal length. It is 0 with level wings, and its sign
        // follows the bank direction.
        double lateral = (fwd.z * up.x - fwd.x * up.z) / fh;
        if (Math.abs(lateral) < 0.0001) return roll;
        float liftFactor = (float) Math.min(1.0, speedMs / stallSpeed);
        double liftAccel = Math.min(maxLiftAccel, liftFactor * liftCoeff * wingArea * speedMs * speedMs / totalMass());
        double rate = Math.toDegrees(liftAccel * lateral * TURN_AUTHORITY / speedMs);
        rate = clamp((float) rate, -MAX_TURN_RATE, MAX_TURN_RATE);
        // rotateLocalY pre-multiplies, so this turns about world vertical rather than about the
        // body axes that integrateRotation uses. The Euler angles are then re-read from the
        // quaternion.
        attitude.rotateLocalY((float) Math.toRadians(rate * dt)).normalize();
        // Entries are used as yaw, pitch and roll, in that order.
        float[] euler = DroneEntity.decomposeAttitude(attitude);
        setYRot(normalizeYaw(euler[0]));
        setXRot(euler[1]);
        return euler[2];
    }

    /**
     * Throws the plane forward at flying speed. The speed is levelFlightSpeed·0.95, kept between
     * 1.25× stall and 85% of maxSpeedBt: with defaults 20.2·0.95 ≈ 19.2 m/s, inside 7.5–68, which
     * is 0.96 blocks/tick. The plane is raised 0.35 blocks and given at least 0.15 blocks/tick of
     * climb even if the nose points down.
     */
    private void handLaunch() {
        Vec3 forward = bodyForward(entityData.get(DATA_ROLL)).normalize();
        double speedMs = Math.min(maxSpeedBt * 20.0 * 0.85, Math.max(stallSpeed * 1.25, levelFlightSpeed() * 0.95));
        double launchSpeed = speedMs / 20.0;
        setPos(getX(), getY() + 0.35, getZ());
        setDeltaMovement(forward.x * launchSpeed, Math.max(0.15, forward.y * launchSpeed), forward.z * launchSpeed);
    }

    /**
     * With defaults, sqrt(9.81·30/(0.12·6)) ≈ 20.2 m/s. At that speed applyAerodynamics produces
     * exactly 9.81 m/s² of lift, because its lift term divides the same product by the mass.
     */
    protected float levelFlightSpeed() {
        // Lift = GRAVITY * mass where lift = liftCoeff * wingArea * speed^2.
        return (float) Math.sqrt(GRAVITY * totalMass() / (liftCoeff * wingArea));
    }

    private float integrateRotation(float dt, float rRoll, float rPitch, float rYaw, float curRoll) {
        // The rotations are post-multiplied, so each turns about the plane's own current axes: X
        // for pitch, Y for yaw, Z for roll, applied in that order within a tick. Yaw is stored
        // normalised to ±180, and the roll from the decomposition is returned for the caller to
        // publish.
        ensureAttitude(curRoll);
        // Step the body attitude quaternion, then re-derive Euler angles for
        // rendering / the synced vars. No singular euler state is integrated,
        // so pitch can pass ±90° cleanly.
        attitude
                .rotateX((float) Math.toRadians(rPitch * dt))
                .rotateY((float) Math.toRadians(-rYaw * dt))
                .rotateZ((float) Math.toRadians(rRoll * dt))
                .normalize();
        float[] e = DroneEntity.decomposeAttitude(attitude);
        setYRot(normalizeYaw(e[0]));
        setXRot(e[1]);
        return e[2];
    }

    private void ensureAttitude(float roll) {
        if (!attitudeValid) resetAttitudeFromEuler(roll);
    }

    /**
     * Overwrites the quaternion from the entity's yaw and pitch plus the given roll, discarding
     * any accumulated orientation.
     */
    private void resetAttitudeFromEuler(float roll) {
        attitude.set(DroneEntity.attitudeQuat(getYRot(), getXRot(), roll));
        attitudeValid = true;
    }

    /** Set the attitude and synced Euler rotations together from Euler angles. */
    private void setAttitudeFromEuler(float yaw, float pitch, float roll) {
        // Unlike setAttitudeFromQuat, the yaw is stored as passed, without normalizeYaw.
        setYRot(yaw);
        setXRot(pitch);
        attitude.set(DroneEntity.attitudeQuat(yaw, pitch, roll));
        attitudeValid = true;
    }

    /** Set the attitude from a quaternion; returns the canonical roll. */
    private float setAttitudeFromQuat(Quaternionf q) {
        // The quaternion is normalised after copying, so decomposition works on a unit rotation.
        attitude.set(q).normalize();
        attitudeValid = true;
        float[] e = DroneEntity.decomposeAttitude(attitude);
        setYRot(normalizeYaw(e[0]));
        setXRot(e[1]);
        return e[2];
    }

    /**
     * Applies lift along body up, then drag against the velocity, then turns the velocity toward
     * the nose, in that order, whether or not the plane is armed. Below 0.001 m/s nothing happens,
     * which also avoids normalising a zero vector.
     */
    private void applyAerodynamics(float dt) {
        Vec3 vel = getDeltaMovement();
        double speedMs = vel.length() * 20.0;
        if (speedMs < 0.001) return;

        float cr = entityData.get(DATA_ROLL);
        Vector3f up = bodyUp(cr);

        // Lift grows with speed squared, is scaled down linearly below stall speed, and is then
        // capped at maxLiftAccel. At 3 m/s (half of stall) it is 0.5·0.72·9/30 = 0.108 m/s².
        float liftFactor = (float) Math.min(1.0, speedMs / stallSpeed);
        float liftAccel  = Math.min(maxLiftAccel,
                liftFactor * liftCoeff * wingArea * (float) (speedMs * speedMs) / totalMass());
        float liftDv = liftAccel * MS2_TO_BT;
        setDeltaMovement(getDeltaMovement().add(up.x * liftDv, up.y * liftDv, up.z * liftDv));

        vel = getDeltaMovement();
        // Drag equation with sea-level air density 1.225 kg/m³; at 20 m/s with defaults it is
        // 0.5·1.225·0.045·400/30 ≈ 0.37 m/s². The cap at half the current speed keeps drag from
        // reversing the velocity in one tick.
        double dragAccel = 0.5 * 1.225 * dragCoeff * speedMs * speedMs / totalMass();
        double drag = Math.min(dragAccel * MS2_TO_BT, vel.length() * 0.5);
        if (vel.length() > 0.0001) {
            setDeltaMovement(vel.subtract(vel.normalize().scale(drag)));
        }

        vel = getDeltaMovement();
        double sp = vel.length();
        if (sp > 0.0001) {
            Vec3 fwd = bodyForward(cr);
            // sf goes from 0 at stall speed to 1 at twice stall (12 m/s), so alignBlend reaches
            // 6·1·0.05 = 0.3. The new direction mixes 70% of the current direction with 30% of the
            // nose and keeps the speed magnitude, so alignment bends the path without changing
            // speed.
            float sf = (float) Math.min(1.0, Math.max(0.0, (speedMs - stallSpeed) / stallSpeed));
            float alignBlend = (float) Math.min(1.0, ALIGN_RESPONSIVENESS * sf * dt);
            if (alignBlend > 0f) {
                Vec3 blended = vel.normalize().scale(1f - alignBlend).add(fwd.scale(alignBlend));
                if (blended.lengthSqr() > 1e-8) setDeltaMovement(blended.normalize().scale(sp));
            }
        }
    }

    /**
     * Body +Z rotated by the attitude; roll is used only to seed the quaternion if it is not yet
     * valid.
     */
    private Vec3 bodyForward(float roll) {
        ensureAttitude(roll);
        Vector3f f = new Vector3f(0f, 0f, 1f);
        attitude.transform(f);
        return new Vec3(f.x, f.y, f.z);
    }

    private Vector3f bodyUp(float roll) {
        ensureAttitude(roll);
        Vector3f u = new Vector3f(0f, 1f, 0f);
        attitude.transform(u);
        return u;
    }

    /**
     * Also enforces the overall speed cap: any velocity above maxSpeedBt (4 blocks/tick) is scaled
     * back to that length without changing direction.
     */
    protected void applyGravity() {
        setDeltaMovement(getDeltaMovement().add(0, -GRAVITY * MS2_TO_BT, 0));
        Vec3 vel = getDeltaMovement();
        double max = maxSpeedBt;
        if (vel.lengthSqr() > max * max) {
            setDeltaMovement(vel.scale(max / vel.length()));
        }
    }

    /**
     * On the ground, downward speed is cut to zero so the plane rests instead of pressing into the
     * floor, while upward speed is kept for take-off.
     */
    private void applyMovement() {
        Vec3 vel = getDeltaMovement();
        if (onGround()) {
            double vy = Math.min(vel.y, 0) < 0 ? 0 : vel.y;
            double vx = vel.x, vz = vel.z;
            // Each tick horizontal drift shrinks to 60%, and components under 0.002 snap to 0: a
            // drift of 0.1 falls below 0.002 after 8 ticks.
            if (!armed) {
                // Not flying: stay where you landed, no slick sliding. Only
                // bleed horizontal drift while sitting on the ground.
                vx = Math.abs(vx) < 0.002 ? 0 : vx * 0.6;
                vz = Math.abs(vz) < 0.002 ? 0 : vz * 0.6;
            }
            vel = new Vec3(vx, vy, vz);
            setDeltaMovement(vel);
        }
        // The entity moves by the ground-adjusted velocity, or by the unchanged velocity when
        // airborne.
        move(MoverType.SELF, vel);
    }

    /**
     * Client step with three modes: orbit mirroring from synced orbit data; local prediction while
     * the pilot keeps feeding inputs (predAge ≤ 5); and plain following of synced state otherwise.
     */
    private void clientTick() {
        float dt = 0.05f;
        float target = entityData.get(DATA_THROTTLE);
        // Throttle eases 40% of the way toward the synced value each tick.
        throttleInput += (target - throttleInput) * 0.4f;
        boolean orbitSynced = entityData.get(DATA_ORBIT);
        // The client runs the same flyOrbit autopilot for smooth motion, then takes the server's
        // roll, disables prediction, and eases position 6% per tick toward the latest stored
        // server position. It snaps when the gap exceeds 12 blocks (144 = 12²).
        if (orbitSynced) {
            if (!orbitWasActive) {
                resetOrbitSmoothing();
                orbitWasActive = true;
            }
            flyOrbit(
                    new Vec3(entityData.get(DATA_ORB_CX), entityData.get(DATA_ORB_Y),
                            entityData.get(DATA_ORB_CZ)),
                    entityData.get(DATA_ORB_R),
                    Math.round(entityData.get(DATA_ORB_DIR)),
                    entityData.get(DATA_ORB_Y));
            displayRoll = entityData.get(DATA_ROLL);
            predAge = 100;
            if (serverSyncPos != null) {
                Vec3 delta = serverSyncPos.subtract(position());
                double d2  = delta.lengthSqr();
                if (d2 > 144.0) {
                    setPos(serverSyncPos.x, serverSyncPos.y, serverSyncPos.z);
                } else if (d2 > 1e-4) {
                    Vec3 p = position().add(delta.scale(0.06));
                    setPos(p.x, p.y, p.z);
                }
            }
            return;
        }
        if (orbitWasActive) {
            orbitWasActive = false;
            resetOrbitSmoothing();
        }
        // Counts ticks since the last predicted input. Prediction lapses once the pilot stops
        // feeding inputs for more than 5 ticks.
        predAge++;
        boolean localPilot = predAge <= 5;
        if (localPilot) {
            // Only rotation is predicted. This repeats the server's rate response, integration and
            // coordinated turn with the same constants, but thrust, lift, drag and gravity are not
            // applied on the client.
            boolean isArmed = entityData.get(DATA_ARMED);
            if (isArmed) {
                float pitchIn = applyDeadband(predPitch, 0.05f);
                float rollIn  = applyDeadband(predRoll,  0.05f);
                float yawIn   = applyDeadband(predYaw,   0.05f);
                float curRoll = displayRoll;
                float targetRollRate  = clamp(rollIn, -1f, 1f)  * maxRollRate;
                float targetPitchRate = clamp(pitchIn, -1f, 1f) * maxPitchRate;
                float targetYawRate   = -clamp(yawIn, -1f, 1f)  * maxYawRate;
                float resp = Math.min(rotationResponsiveness * dt, 1f);
                angVelRoll  += (targetRollRate  - angVelRoll)  * resp;
                angVelPitch += (targetPitchRate - angVelPitch) * resp;
                angVelYaw   += (targetYawRate   - angVelYaw)   * resp;
                displayRoll = integrateRotation(dt, angVelRoll, angVelPitch, angVelYaw, curRoll);
                displayRoll = applyCoordinatedTurn(dt, displayRoll);
            } else {
                angVelRoll = angVelPitch = angVelYaw = 0f;
            }
            // Slerp between the locally-predicted attitude and the server's
            // synced attitude: keeps responsive feel while converging on
            // authority. Rotations are built from quaternions so the blend has
            // no gimbal-lock singularity at pitch ±90°.
            Quaternionf qc = DroneEntity.attitudeQuat(getYRot(), getXRot(), displayRoll);
            Quaternionf qs = DroneEntity.attitudeQuat(entityData.get(DATA_YAW_SYNC),
                    entityData.get(DATA_PITCH_SYNC), entityData.get(DATA_ROLL));
            // Each tick the predicted attitude moves 8% of the way toward the server's, so a
            // disagreement shrinks to about 19% of its size after 20 ticks.
            qc.slerp(qs, 0.08f);
            displayRoll = applyAttitudeClient(qc);
        } else {
            // Without local input, the synced yaw, pitch and roll are taken as they are.
            displayRoll = entityData.get(DATA_ROLL);
            setAttitudeFromEuler(entityData.get(DATA_YAW_SYNC), entityData.get(DATA_PITCH_SYNC), displayRoll);
        }
        // The locally moved position is pulled toward the server's. The blend is 0.15 +
        // 0.10·speed, capped at 0.30; the snap distance is the larger of 5 blocks and 8 ticks of
        // travel. At 1 block/tick the gap closes by 25% per tick, and a gap over 8 blocks snaps.
        if (localPilot) {
            move(MoverType.SELF, getDeltaMovement());
            if (serverSyncPos != null) {
                Vec3 delta = serverSyncPos.subtract(position());
                double d2  = delta.lengthSqr();
                double speed = getDeltaMovement().length();
                double snapDist = Math.max(5.0, speed * 8.0);
                double blend = Math.min(0.30, 0.15 + speed * 0.10);
                if (d2 > snapDist * snapDist) {
                    setPos(serverSyncPos.x, serverSyncPos.y, serverSyncPos.z);
                } else if (d2 > 1e-4) {
                    Vec3 p = position().add(delta.scale(blend));
                    setPos(p.x, p.y, p.z);
                }
            }
        } else if (serverSyncPos != null) {
            Vec3 p = position().add(serverSyncPos.subtract(position()).scale(0.35));
            setPos(p.x, p.y, p.z);
        } else {
            move(MoverType.SELF, getDeltaMovement());
        }
    }

    /** Apply a quaternion-built attitude client-side; returns the canonical roll. */
    private float applyAttitudeClient(Quaternionf q) {
        return setAttitudeFromQuat(q);
    }

    /**
     * Replaces vanilla interpolation. On the server, and on a client that is neither predicting
     * nor orbiting, a position update is applied at once, with its rotation when present. While
     * predicting or orbiting, the position is only stored in serverSyncPos for clientTick to
     * blend, and the packet's rotation is ignored. Returning true reports the update as handled.
     */
    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler.NoOpInterpolationHandler() {
            @Override
            public boolean interpolateTo(
                    PositionPath path,
                    float yRot, float xRot, boolean hasRotation
            ) {
                if (path == null) return false;
                Vec3 pos = path.endPosition();
                if (!PlaneEntity.this.level().isClientSide()
                        || PlaneEntity.this.predAge > 5 && !(PlaneEntity.this.entityData.get(DATA_ORBIT))) {
                    PlaneEntity.this.setPos(pos);
                    if (hasRotation) PlaneEntity.this.setRot(yRot, xRot);
                } else {
                    PlaneEntity.this.serverSyncPos = pos;
                }
                return true;
            }
        };
    }

    /**
     * Stores the pilot's current control inputs for client-side prediction.
     * predAge is reset to 0 so local prediction stays active for the next few ticks.
     */
    public void setClientPredictedInputs(float throttle, float pitch, float roll, float yaw) {
        // Values are kept raw; the deadband is applied in clientTick and getSoundThrottle clamps
        // the throttle.
        predThrottle = throttle;
        predPitch    = pitch;
        predRoll     = roll;
        predYaw      = yaw;
        predAge      = 0;
    }

    /** Set the rendered attitude to authoritative values. */
    protected void syncVisualAttitude(float yaw, float pitch, float roll) {
        // Both the local quaternion and the synced fields are written, so the client's next slerp
        // target agrees with this attitude.
        setAttitudeFromEuler(yaw, pitch, roll);
        entityData.set(DATA_YAW_SYNC, yaw);
        entityData.set(DATA_PITCH_SYNC, pitch);
        entityData.set(DATA_ROLL, roll);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Shift-right-click is not a mount request; let it pass.
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        // Only a server-side click by a player who is not already riding attempts to mount; the
        // client returns PASS. The server answers SUCCESS even when mounting fails, after an
        // overlay message.
        if (!level().isClientSide() && !hasPassenger(player)) {
            if (player instanceof ServerPlayer sp) {
                // A transmitter is needed to pilot; mounting also requires goggles.
                if (!RcLink.hasTransmitter(sp)) {
                    sp.sendOverlayMessage(Component.translatable("msg.fpv.need_transmitter"));
                } else if (!mountPilot(sp)) {
                    sp.sendOverlayMessage(Component.translatable("msg.fpv.need_goggles"));
                }
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Fails on the client, when someone already pilots, without goggles, or if startRiding is
     * refused. The return point is captured before startRiding, while the player still stands
     * where they boarded, and is stored only once riding succeeds. The pilot is then hidden, and a
     * dummy is spawned at the boarding position.
     */
    public boolean mountPilot(ServerPlayer player) {
        if (level().isClientSide() || hasAnyPilot()) return false;
        if (!RcLink.hasGoggles(player)) return false;
        PilotReturn boardPos = PilotReturn.capture(player, this);
        if (!player.startRiding(this)) return false;
        mountReturn = boardPos;
        PilotSessions.open(player, this, boardPos);
        player.setInvisible(true);
        // Tell the pilot's own client it's invisible.
        PilotSessions.syncFlagsToSelf(player);
        spawnDummy(player, boardPos.pos());
        return true;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // The return point is looked up before the session is closed, because its last fallback
        // reads PilotSessions.home. Visibility is then restored, the dummy removed, and the player
        // sent back if a return point was found.
        super.removePassenger(passenger);
        if (!level().isClientSide() && passenger instanceof ServerPlayer sp) {
            PilotReturn home = pilotHome(sp);
            PilotSessions.close(sp);
            sp.setInvisible(false);
            PilotSessions.syncFlagsToSelf(sp);
            discardDummy();
            if (home != null) home.send(sp);
        }
    }

    /**
     * Picks the return point in this order: the one recorded at mounting, the current position of
     * the bound dummy, then the session's stored home. May return null.
     */
    private @org.jetbrains.annotations.Nullable PilotReturn pilotHome(ServerPlayer pilot) {
        if (mountReturn != null) return mountReturn;
        if (dummyId != null && level() instanceof ServerLevel sl
                && sl.getEntity(dummyId) instanceof OperatorDummyEntity dummy) {
            return PilotReturn.at(dummy);
        }
        return PilotSessions.home(pilot);
    }

    /**
     * Any earlier dummy is discarded first, so dummyId tracks a single dummy. The dummy is bound
     * to this plane and the pilot's UUID and carries the pilot's yaw, transmitter and head item.
     * If creation fails, no dummy exists and dummyId stays null.
     */
    private void spawnDummy(ServerPlayer player, Vec3 at) {
        if (!(level() instanceof ServerLevel sl)) return;
        discardDummy();
        OperatorDummyEntity dummy = ModEntities.OPERATOR_DUMMY.get()
                .create(sl, EntitySpawnReason.EVENT);
        if (dummy == null) return;
        dummy.setPos(at.x, at.y, at.z);
        dummy.setYRot(player.getYRot());
        dummy.bindTo(this, player.getUUID());
        dummy.setRadio(defaultRadio(player));
        dummy.setHeadGear(player.getItemBySlot(EquipmentSlot.HEAD));
        sl.addFreshEntity(dummy);
        dummyId = dummy.getUUID();
    }

    /** The player's held transmitter if present, else a default model. */
    private static ItemStack defaultRadio(ServerPlayer player) {
        // Uses the held transmitter stack when there is one, otherwise a fresh default transmitter
        // stack.
        ItemStack held = RcLink.heldTransmitter(player);
        return held.isEmpty() ? new ItemStack(ModItems.RC_TRANSMITTER.get()) : held;
    }

    /**
     * dummyId is cleared even when the dummy entity cannot be found in the level.
     */
    private void discardDummy() {
        if (dummyId != null && level() instanceof ServerLevel sl
                && sl.getEntity(dummyId) instanceof OperatorDummyEntity dummy) dummy.discard();
        dummyId = null;
    }

    /**
     * An orbit flag without a center switches the orbit off instead of flying.
     */
    private void doOrbit() {
        if (orbitCenter == null) {
            orbitActive = false;
            entityData.set(DATA_ORBIT, false);
            return;
        }

        flyOrbit(orbitCenter, orbitRadius, orbitDir, orbitY);
    }

    /**
     * Shared by server and client. Each tick it computes a desired heading on the circle and a
     * desired vertical speed toward holdY, then steers the velocity toward them within a per-tick
     * step limit. It sets yaw from the new velocity, levels pitch, banks into the turn and moves.
     * orbitBlend rises by 0.045 per tick and reaches 1 after 23 ticks; ease is its smoothstep 3b²
     * − 2b³.
     */
    private void flyOrbit(Vec3 center, double radius, int dir, double holdY) {
        float dt = 0.05f;
        orbitBlend = Math.min(1f, orbitBlend + 0.045f);
        double ease = orbitBlend * orbitBlend * (3.0 - 2.0 * orbitBlend);

        double rx = getX() - center.x(), rz = getZ() - center.z();
        double dist = Math.sqrt(rx * rx + rz * rz);
        // Flooring the distance avoids dividing by zero when the plane is exactly over the center.
        if (dist < 1e-3) dist = 1e-3;
        double radiusError = dist - radius;

        // Tangent and radial directions of the circle at the current position.
        double tangentX = -rz / dist * dir;
        double tangentZ =  rx / dist * dir;
        double radialX = rx / dist;
        double radialZ = rz / dist;

        // Blend a radial intercept, proportional to the radius error, into the
        // tangent heading so the plane converges back onto the circle.
        double intercept = clamp((float) (radiusError / Math.max(radius * 0.45, 5.0)), -1.1f, 1.1f);
        double desiredX = tangentX - radialX * intercept;
        double desiredZ = tangentZ - radialZ * intercept;

        double desiredLen = Math.sqrt(desiredX * desiredX + desiredZ * desiredZ);
        if (desiredLen < 1e-4) {
            desiredX = tangentX;
            desiredZ = tangentZ;
            desiredLen = 1.0;
        }
        desiredX /= desiredLen;
        desiredZ /= desiredLen;

        float altitudeError = (float) (holdY - getY());
        // Horizontal speed keeps its current value, bounded to 0.75–2.8 blocks/tick (70% of
        // maxSpeedBt).
        double desiredSpeed = Math.min(maxSpeedBt * 0.70, Math.max(0.75, getDeltaMovement().horizontalDistance()));
        // Proportional-derivative altitude hold: 0.01 per block of altitude error minus 0.2 of the
        // current vertical speed, clamped to ±0.12 blocks/tick. Being 5 blocks low and level gives
        // 0.05 up.
        double desiredY = clamp(altitudeError * 0.010f - (float) getDeltaMovement().y * 0.200f, -0.12f, 0.12f);
        Vec3 desiredVel = new Vec3(desiredX * desiredSpeed, desiredY, desiredZ * desiredSpeed);

        Vec3 vel = getDeltaMovement();
        // The allowed velocity change per tick grows as the orbit blends in.
        double maxStep = 0.055 + 0.045 * ease;
        Vec3 change = desiredVel.subtract(vel);
        if (change.length() > maxStep) change = change.normalize().scale(maxStep);
        Vec3 newVel = vel.add(change);

        // Minecraft yaw of the velocity: atan2(−x, z) gives 0 for +Z and 90 for −X. Yaw may move
        // 3° per tick at engagement, up to 10° once blended; pitch levels at 2° per tick.
        float desiredYaw = (float) Math.toDegrees(Math.atan2(-newVel.x, newVel.z));
        float newYaw = approachDegrees(getYRot(), desiredYaw, 3f + 7f * orbitBlend);
        float newPitch = approachDegrees(getXRot(), 0f, 2f);

        // Bank grows with radius error: 24° on the circle plus 1.4° per block off it, kept within
        // 18–45°, signed against dir and faded in by ease. The shown roll eases 16% per tick
        // toward it; a plane 10 blocks off targets 38°.
        float radialCorrection = clamp((float) (24.0 + Math.abs(radiusError) * 1.4), 18f, 45f);
        double targetRoll = -dir * radialCorrection * ease;
        orbitDisplayRoll = (float) (orbitDisplayRoll + (targetRoll - orbitDisplayRoll) * 0.16f);
        setAttitudeFromEuler(newYaw, newPitch, orbitDisplayRoll);
        entityData.set(DATA_ROLL, orbitDisplayRoll);
        setDeltaMovement(newVel);
        // Throttle 0.58–0.66 and armed are set so the synced throttle and armed flag stay on while
        // orbiting. No thrust is applied from them in this method.
        throttleInput = (float) (0.58f + 0.08f * ease);
        armed = true;

        applyMovement();
    }

    /**
     * Steps current toward target the shorter way round. From 170 toward −170 the wrapped delta is
     * 20, so a limit of 3 gives 173.
     */
    private static float approachDegrees(float current, float target, float maxDelta) {
        float delta = wrapDegrees(target - current);
        delta = clamp(delta, -maxDelta, maxDelta);
        return wrapDegrees(current + delta);
    }

    // ---- forced-chunk loading (off-screen FPV) ----
    // A flying plane can leave the chunks the pilot is watching, so keep the
    // surrounding chunks ticking while the plane is controlled.
    private final Set<Long> forcedChunks = new HashSet<>();
    /**
     * targetForcedChunks holds chunks kept ticking around the streaming target;
     * targetStreamedChunks holds chunks already sent to the pilot for the current target center;
     * targetStreamTickets holds chunks given a one-chunk load ticket. All keys are packed ChunkPos
     * longs.
     */
    private final Set<Long> targetForcedChunks = new HashSet<>();
    private final Set<Long> targetStreamedChunks = new HashSet<>();
    private final Set<Long> targetStreamTickets = new HashSet<>();
    private Vec3 targetStreamCenter;
    /**
     * Long.MIN_VALUE is used as a sentinel center so the first call counts as a change.
     */
    private long lastTargetStreamCenter = Long.MIN_VALUE;
    private int targetCacheCenterRefresh;
    /**
     * At most 4 chunk packets per tick, and at most 6 outstanding load tickets at once.
     */
    private static final int MAX_STREAM_SENDS_PER_TICK = 4;
    private static final int MAX_STREAM_TICKETS = 6;

    /**
     * Stream and force-load the chunks around the given center for the pilot,
     * using it as the client cache centre. Null clears.
     */
    public void setTargetStreaming(Vec3 center) {
        // Only stores the center; the work happens in updateTargetStreaming during piloted server
        // ticks.
        targetStreamCenter = center;
        if (center == null) clearTargetStreaming();
    }

    /**
     * Sentinels like lastTargetStreamCenter: the first comparison after a reset counts as a
     * change.
     */
    private long lastForcedCenter = Long.MIN_VALUE;
    private long lastSelfCacheCenter = Long.MIN_VALUE;

    // Gimbal limits.
    public static final float GIMBAL_PITCH_MIN = -180f;
    /**
     * setGimbal clamps the gimbal pitch to this range.
     */
    public static final float GIMBAL_PITCH_MAX = 20f;

    /**
     * Recomputes the 3×3 square only when the plane enters another chunk or nothing is held yet.
     * syncForcedChunkSet then touches only the tickets that differ, each a FORCED ticket of radius
     * 2.
     */
    private void updateForcedChunks() {
        if (!(level() instanceof ServerLevel sl)) return;
        // 3x3 chunks around the plane.
        final int r = 1;
        // Shifting block coordinates right by 4 gives chunk coordinates, flooring negatives
        // correctly.
        long center = ChunkPos.pack(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
        if (center == lastForcedCenter && !forcedChunks.isEmpty()) return;
        lastForcedCenter = center;
        int cx = ChunkPos.getX(center), cz = ChunkPos.getZ(center);
        Set<Long> want = new HashSet<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                want.add(ChunkPos.pack(cx + dx, cz + dz));
        syncForcedChunkSet(sl, forcedChunks, want);
    }

    private void clearForcedChunks() {
        // Resetting the center makes the next piloted tick rebuild the square. Off the server
        // there are no tickets to release, so the set is just emptied.
        lastForcedCenter = Long.MIN_VALUE;
        if (forcedChunks.isEmpty()) return;
        if (level() instanceof ServerLevel sl) {
            syncForcedChunkSet(sl, forcedChunks, Collections.emptySet());
        } else {
            forcedChunks.clear();
        }
    }

    /**
     * Stream a configured square around the target center into the pilot's
     * client cache. Chunks which are immediately available are sent within a
     * small per-tick budget; missing chunks receive a one-chunk FORCED ticket
     * so they load.
     */
    private void updateTargetStreaming(ServerPlayer pilot) {
        // Without a server level or a target, the client cache center follows the plane's own
        // chunk and is resent only when that chunk changes.
        if (!(level() instanceof ServerLevel sl) || targetStreamCenter == null) {
            // Not following anything: mirror the self-centre.
            if (pilot != null) {
                ChunkPos self = chunkPosition();
                if (self.pack() != lastSelfCacheCenter) {
                    lastSelfCacheCenter = self.pack();
                    pilot.connection.send(new ClientboundSetChunkCacheCenterPacket(self.x(), self.z()));
                }
            }
            clearTargetStreaming();
            return;
        }
        lastSelfCacheCenter = Long.MIN_VALUE; // resend the self-centre once streaming stops
        // The configured radius is clamped to 0–12, and 0 turns streaming off.
        int r = Mth.clamp(Config.DEV_CHUNK_RADIUS.get(), 0, 12);
        if (r == 0) { clearTargetStreaming(); return; }
        ChunkPos center = new ChunkPos((int) Math.floor(targetStreamCenter.x) >> 4,
                (int) Math.floor(targetStreamCenter.z) >> 4);
        // A new center clears the sent set, so every chunk around it is streamed again.
        if (center.pack() != lastTargetStreamCenter) {
            lastTargetStreamCenter = center.pack();
            targetStreamedChunks.clear();      // new center: re-stream
            targetCacheCenterRefresh = 0;
        }
        // The countdown sends on the tick it reaches zero and is then set back to 10.
        if (targetCacheCenterRefresh-- <= 0) {
            // Re-send the client cache centre periodically.
            pilot.connection.send(new ClientboundSetChunkCacheCenterPacket(center.x(), center.z()));
            targetCacheCenterRefresh = 10; // every 10 ticks
        }
        Set<Long> wantForced = new HashSet<>();
        // Up to a 5×5 square (radius min(2, r)) around the target is kept ticking with radius-2
        // tickets. The wider area out to r is only streamed.
        int tickRadius = Math.min(2, r);
        for (int dx = -tickRadius; dx <= tickRadius; dx++)
            for (int dz = -tickRadius; dz <= tickRadius; dz++)
                wantForced.add(ChunkPos.pack(center.x() + dx, center.z() + dz));
        syncForcedChunkSet(sl, targetForcedChunks, wantForced);
        int sentThisTick = 0;
        outer:
        // Walk rings outward from the center, nearest chunks first, within a
        // per-tick send budget.
        for (int d = 0; d <= r; d++)
            for (int dx = -d; dx <= d; dx++)
                for (int dz = -d; dz <= d; dz++) {
                    // For d > 0 only cells on the ring's border pass, so each chunk is visited
                    // once; the ring at distance d has 8d cells. The budget check comes before the
                    // cell's work, so once 4 chunks are sent the whole walk stops for this tick.
                    if (d > 0 && Math.abs(dx) != d && Math.abs(dz) != d) continue;
                    if (sentThisTick >= MAX_STREAM_SENDS_PER_TICK) break outer;
                    int cx = center.x() + dx, cz = center.z() + dz;
                    long key = ChunkPos.pack(cx, cz);
                    if (targetStreamedChunks.contains(key)) continue;
                    // getChunkNow returns a chunk only if it is already loaded, without loading
                    // it.
                    LevelChunk chunk = sl.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null) {
                        // Once sent, the chunk is marked so it is not resent for this center, and
                        // its load ticket, if any, is released.
                        pilot.connection.send(new ClientboundLevelChunkWithLightPacket(
                                chunk, sl.getLightEngine(), null, null));
                        targetStreamedChunks.add(key);
                        if (targetStreamTickets.remove(key)) removeStreamTicket(sl, key);
                        sentThisTick++;
                    } else if (targetStreamTickets.size() < MAX_STREAM_TICKETS
                            && targetStreamTickets.add(key)) {
                        ChunkPos cp = new ChunkPos(cx, cz);
                        sl.getChunkSource().addTicketWithRadius(TicketType.FORCED, cp, 1);
                    }
                }
        // Entries more than r + 2 chunks away (Chebyshev distance) are forgotten and their tickets
        // removed, so moving the center sheds far chunks; with r = 6 that means beyond 8.
        int forgetRadius = r + 2;
        targetStreamedChunks.removeIf(k -> chunkDist(k, center) > forgetRadius);
        targetStreamTickets.removeIf(k -> {
            if (chunkDist(k, center) > forgetRadius) {
                removeStreamTicket(sl, k);
                return true;
            }
            return false;
        });
    }

    /**
     * Releases every target-related ticket and resets all streaming state, so the next target
     * starts fresh.
     */
    private void clearTargetStreaming() {
        if (level() instanceof ServerLevel sl) {
            syncForcedChunkSet(sl, targetForcedChunks, Collections.emptySet());
            for (long key : targetStreamTickets) removeStreamTicket(sl, key);
        }
        targetStreamCenter = null;
        targetStreamedChunks.clear();
        targetStreamTickets.clear();
        lastTargetStreamCenter = Long.MIN_VALUE;
        targetCacheCenterRefresh = 0;
    }

    /**
     * Diffs current against wanted: tickets are removed for chunks leaving and added for chunks
     * arriving, and current becomes a copy of wanted. Equal sets cost no ticket calls.
     */
    private static void syncForcedChunkSet(ServerLevel sl, Set<Long> current, Set<Long> wanted) {
        if (current.equals(wanted)) return;
        for (long c : current)
            if (!wanted.contains(c)) setEntityTicking(sl, c, false);
        for (long c : wanted)
            if (!current.contains(c)) setEntityTicking(sl, c, true);
        current.clear();
        current.addAll(wanted);
    }

    private static void setEntityTicking(ServerLevel sl, long key, boolean add) {
        // The same radius 2 is used to add and to remove, so each removal matches an earlier add.
        ChunkPos cp = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
        if (add) sl.getChunkSource().addTicketWithRadius(TicketType.FORCED, cp, 2);
        else     sl.getChunkSource().removeTicketWithRadius(TicketType.FORCED, cp, 2);
    }

    /**
     * Chebyshev distance in chunks: (3, −5) from (0, 0) is 5.
     */
    private static int chunkDist(long key, ChunkPos center) {
        return Math.max(Math.abs(ChunkPos.getX(key) - center.x()),
                Math.abs(ChunkPos.getZ(key) - center.z()));
    }

    /**
     * Radius 1 matches the radius used when updateTargetStreaming adds a stream ticket.
     */
    private static void removeStreamTicket(ServerLevel sl, long key) {
        ChunkPos cp = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
        sl.getChunkSource().removeTicketWithRadius(TicketType.FORCED, cp, 1);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // On the server, riders are ejected (through removePassenger, which returns the pilot and
        // removes the dummy), and every chunk ticket is released before the entity goes away.
        if (!level().isClientSide()) {
            if (!getPassengers().isEmpty()) ejectPassengers();
            clearForcedChunks();
            clearTargetStreaming();
        }
        super.remove(reason);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // The first passenger controls the plane if it is a living entity.
        Entity e = getFirstPassenger();
        return e instanceof LivingEntity le ? le : null;
    }

    @Override
    protected boolean canRide(Entity entity) { return entity instanceof Player; }

    /**
     * Sends the rider back to the recorded return point, or 1.5 blocks above the plane when none
     * exists.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Exit the plane, back to where the pilot took it from.
        return mountReturn != null ? mountReturn.pos() : position().add(0, 1.5, 0);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (hasPassenger(passenger)) {
            // The rider is seated 10% of the box width ahead of center along the yaw heading
            // (−sin, cos is Minecraft's forward). Eye height is subtracted so the rider's eyes,
            // not their feet, sit at the chosen height.
            double yaw = Math.toRadians(getYRot());
            double forward = getBbWidth() * 0.1;
            double x = getX() - Math.sin(yaw) * forward;
            double z = getZ() + Math.cos(yaw) * forward;
            // Put the pilot's first-person camera near the plane's center,
            // slightly forward.
            double cameraY = getY() + getBbHeight() * 0.15 - passenger.getEyeHeight();
            moveFunction.accept(passenger, x, cameraY, z);
        }
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean isPushable() {
        // The plane can be pushed only while isFlightReady() is false.
        return !isFlightReady();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any accepted hit removes the plane at once, and its own rider's hits are ignored. A
        // player's non-explosion hit gives the item to that player through CraftPickup; any other
        // non-explosion hit drops it in the world; an explosion destroys the plane with no item.
        if (isInvulnerableToBase(source)) return false;
        if (source.getEntity() instanceof Player && hasPassenger(source.getEntity())) return false;
        boolean explosion = source.is(DamageTypeTags.IS_EXPLOSION);
        if (!explosion && source.getEntity() instanceof Player p) {
            // Hand the craft back to the player as an item.
            CraftPickup.giveTo(p, getDropStack());
        } else if (!explosion) {
            spawnAtLocation(level, getDropStack());
        }
        discard();
        return true;
    }

    /**
     * Payload mass added by a subclass lowers thrust acceleration and raises levelFlightSpeed,
     * because both divide by or scale with totalMass.
     */
    public float totalMass() { return dryMass + payloadMass(); }
    protected float payloadMass() { return 0f; }
    public float getModelScale() { return 1f; }
    public Item getModelItem() { return getDropItem(); }
    protected Item getDropItem() { return ModItems.PLANE.get(); }
    protected ItemStack getDropStack() { return new ItemStack(getDropItem()); }

    /**
     * Resets ctrlAge so the 40-tick timeout in serverTick restarts. Values are stored raw;
     * serverTick clamps the throttle and applies the deadband.
     */
    public void setControllerInput(float throttle, float pitch, float roll, float yaw, boolean arm) {
        useController = true;
        ctrlThrottle = throttle; ctrlPitch = pitch; ctrlRoll = roll; ctrlYaw = yaw;
        ctrlArm = arm; ctrlAge = 0;
    }

    public void clearControllerInput() { useController = false; ctrlAge = 0; }

    // ---- anti-drone radio jamming ----
    @Override
    public void applyRadioInterference(long sourceId, float strength, int durationTicks) {
        // Ignored on the client or when the RADIO server rule is off.
        if (level().isClientSide() || !ServerRule.RADIO.on()) return;
        // Creative or game-master pilots are not affected by jamming.
        ServerPlayer pilot = getControllingPassenger() instanceof ServerPlayer sp ? sp : null;
        if (pilot != null && (pilot.isCreative()
                || pilot.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))) return;
        // Jamming is recorded per source with its strength and duration, stamped with the current
        // game time, and read back through refresh in serverTick.
        jamState.apply(sourceId, strength, durationTicks, level().getGameTime());
    }

    @Override
    public ServerPlayer radioOperator() {
        return getControllingPassenger() instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Uses the same 0.25 threshold that makes serverTick drop the sticks.
     */
    public boolean isRadioJammed() { return jamState.strength() > JAM_LINK_LOSS; }

    @Override
    public boolean hasAnyPilot() {
        return getControllingPassenger() != null;
    }

    @Override
    public boolean isActiveDummy(UUID id) {
        // True only for the dummy this plane spawned most recently and still tracks.
        return dummyId != null && dummyId.equals(id);
    }

    /**
     * getRoll is the client's displayed roll; getSyncedRoll is the server's published roll.
     */
    public float getRoll()           { return displayRoll; }
    public float getPrevRoll()       { return rollO; }
    public float getSyncedRoll()     { return entityData.get(DATA_ROLL); }
    public float getVisualThrottle() { return entityData.get(DATA_THROTTLE); }
    public boolean isArmed()         { return entityData.get(DATA_ARMED); }
    public float getPredThrottle()   { return predThrottle; }
    /**
     * While predicting, sound follows the pilot's own throttle clamped to [0, 1] for immediate
     * response; otherwise it follows the synced throttle.
     */
    public float getSoundThrottle() { return predAge <= 5 ? Math.max(0f, Math.min(1f, predThrottle)) : getVisualThrottle(); }
    public float getPredPitch()      { return predPitch; }
    public float getPredRoll()       { return predRoll; }
    public float getPredYaw()        { return predYaw; }
    public float getGimbalYaw()      { return gimbalYaw; }
    public float getGimbalPitch()    { return gimbalPitch; }
    public boolean isStabilizedGimbalView() { return stabilizedGimbalView; }

    /** Set the gimbal aim. */
    public void setGimbal(float yaw, float pitch) {
        // Yaw wraps into [−180, 180). Pitch clamps to GIMBAL_PITCH_MIN..GIMBAL_PITCH_MAX, so 30
        // becomes 20.
        gimbalYaw = wrapDegrees(yaw);
        gimbalPitch = Math.max(GIMBAL_PITCH_MIN, Math.min(GIMBAL_PITCH_MAX, pitch));
    }

    public void setStabilizedGimbalView(boolean stabilized) {
        stabilizedGimbalView = stabilized;
    }

    /**
     * Java's % keeps the sign, so the two corrections map into [−180, 180): 540 → 180 → −180, and
     * −190 → 170.
     */
    private static float wrapDegrees(float a) {
        a %= 360f;
        if (a >= 180f) a -= 360f;
        if (a < -180f) a += 360f;
        return a;
    }

    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    /**
     * Values strictly below the threshold in magnitude become 0: with threshold 0.05, 0.04 → 0 and
     * 0.05 passes.
     */
    private static float applyDeadband(float v, float threshold) { return Math.abs(v) < threshold ? 0f : v; }

    /**
     * The loops give [−180, 180] with both ends kept, for example 540 → 180.
     */
    private static float normalizeYaw(float yaw) {
        while (yaw > 180f) yaw -= 360f;
        while (yaw < -180f) yaw += 360f;
        return yaw;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Only roll, armed state and the return point are stored here; missing entries load as 0,
        // false and null. The quaternion is rebuilt later by ensureAttitude, since attitudeValid
        // starts false.
        entityData.set(DATA_ROLL, input.getFloatOr("Roll", 0f));
        armed = input.getBooleanOr("Armed", false);
        entityData.set(DATA_ARMED, armed);
        mountReturn = input.read("Return", PilotReturn.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Writes the same three entries that readAdditionalSaveData reads back, with the return
        // point omitted when null.
        output.putFloat("Roll", entityData.get(DATA_ROLL));
        output.putBoolean("Armed", armed);
        output.storeNullable("Return", PilotReturn.CODEC, mountReturn);
    }
}
