package org.zenremex.fpv.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.zenremex.fpv.antidrone.AntiDronePolicy;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;
import org.zenremex.fpv.data.Battery;
import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.flight.FlightController;
import org.zenremex.fpv.flight.FlightMode;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.util.CraftPickup;
import org.slf4j.Logger;

/**
 * Flyable drone simulated with thrust, drag and gravity in m/s terms and converted to blocks per
 * tick. The server is authoritative unless client physics is on, in which case validated client
 * poses drive it. It also runs remote pilot sessions, chunk streaming, radio link quality and
 * autonomous companion modes.
 */
public class DroneEntity extends Entity implements Pilotable, RadioInterferenceReceiver {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int LOG_INTERVAL = 20;
    private int logTick;
    private static final int PHYS_LOG_INTERVAL = 2;
    private int physLogTick;
    private float dbgThrustAccel;
    private float dbgThrustVert;

    private static final EntityDataAccessor<Float> DATA_ROLL =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_VISUAL_THR =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_FLIGHT_MODE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ARMED =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_BATTERY =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RSSI =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_RADIO_STATE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_VEL_X =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_VEL_Y =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_VEL_Z =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_YAW_SYNC =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_PITCH_SYNC =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CAMERA_ANGLE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGVEL_ROLL =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGVEL_PITCH =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ANGVEL_YAW =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    // Per-pilot RC rate multipliers on pitch/roll/yaw. They scale the commanded axis
    // rate in integrateRotation (ignored in self-levelling and turtle modes). Synced so
    // clients can mirror them.
    private static final EntityDataAccessor<Float> DATA_RATE_PITCH =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RATE_ROLL =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RATE_YAW =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    // Link code of this craft. Empty string = none set.
    private static final EntityDataAccessor<String> DATA_LINK_CODE =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.STRING);
    // Drop-charge magazine, synced to clients.
    private static final EntityDataAccessor<Integer> DATA_PAYLOAD_AMMO =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    // Rocket pod ammo, synced to clients like the charges.
    private static final EntityDataAccessor<Integer> DATA_ROCKET_AMMO =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    // Sequence number of the last control packet the server received, echoed to the client.
    private static final EntityDataAccessor<Integer> DATA_ACK_SEQ =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    // Server simulation cost in tenths of ms/tick.
    private static final EntityDataAccessor<Integer> DATA_SRV_MSPT =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    // While set, the server pose is authoritative and the client does not predict.
    private static final EntityDataAccessor<Boolean> DATA_POSE_LOCK =
            SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final float GRAVITY = 9.81F;
    private static final float AIR_DENSITY = 1.225F;
    // Converts m/s to blocks per tick.
    private static final float MS_TO_BT = 0.05F;
    private static final float THROTTLE_EXP = 2.0F;
    private static final float VOLTAGE_SAG_FULL_STICK = 0.07F;
    private static final float GROUND_FRICTION_RATE = 7.1F;
    private static final float MAX_CLIMB_RATE = 4.0F;
    private static final float CLIMB_TAU = 0.6F;
    private static final float TURTLE_THRUST_FACTOR = 0.6F;
    private static final float PROP_STRIKE_JOULES_PER_DAMAGE = 25.0F;
    private static final float PROP_STRIKE_MAX_DAMAGE = 8.0F;
    private static final int PROP_STRIKE_COOLDOWN_TICKS = 10;

    public static final int MAX_PAYLOAD = 4;
    // Drop charges need spare lift: capacity counts the charges the frame can carry while
    // keeping this thrust-to-weight ratio.
    private static final float MIN_PAYLOAD_TWR = 1.6F;
    private static final float CHARGE_MASS = 0.1F;
    // Drag area added per charge.
    private static final float CHARGE_CDA = 0.006F;
    private static final int FIRE_COOLDOWN = 12;

    // Rocket pod: each loaded rocket adds a little mass and drag.
    public static final int MAX_ROCKETS = 6;
    private static final float ROCKET_MASS = 0.07F;
    private static final float ROCKET_CDA = 0.004F;
    private static final int WEAPON_COOLDOWN = 10;
    /**
     * One interference source: its strength in 0..1 and the game time at which it expires.
     */
    private record ActiveRadioInterference(float strength, long expiresAt) {}
    private static final float DART_SHOT_POWER = 2.0F;
    private int payloadCooldown;
    private int weaponCooldown;

    public DroneData droneData;
    public FlightController flightController;
    private FlightMode turtleReturnMode = FlightMode.ACRO;
    public Battery battery;
    public float rollO;
    public float rssi = 1.0F;

    private float displayRoll;
    private float angVelRoll;
    private float angVelPitch;
    private float angVelYaw;
    private float motorSpool;
    protected float throttleInput;
    private boolean useController;
    private float ctrlThrottle;
    private float ctrlPitch;
    private float ctrlRoll;
    private float ctrlYaw;
    private float heldThrottle;
    private float heldPitch;
    private float heldRoll;
    private float heldYaw;
    private boolean ctrlModeSwitch;
    private boolean prevCtrlMode;
    private int controlCooldown;
    private boolean pilotWasMounted;
    private final org.zenremex.fpv.flight.RadioFailsafe radioFailsafe =
            new org.zenremex.fpv.flight.RadioFailsafe();

    private int rssiUpdateTick;
    private float baseRssi = 1.0F;
    private final Map<Long, ActiveRadioInterference> radioInterference = new HashMap<>();

    private float predThrottle;
    private float predPitch;
    private float predRoll;
    private float predYaw;
    private int predAge = 100;

    private float lastHitboxScale = 1.0F;
    private float lastHitboxYOff;

    // Remote session state: the remote pilot, their operator dummy and return points,
    // plus the seat pilot's return point.
    private UUID remotePilotId;
    private UUID dummyId;
    private PilotReturn stationReturn;
    private boolean remoteFpv = true;
    private PilotReturn mountReturn;
    private ServerPlayer activePilot;
    private boolean pilotWasInvulnerable;
    private final Set<Long> forcedChunks = new HashSet<>();
    // Chunks already sent to the pilot, and chunks holding a pending load ticket.
    private final Set<Long> streamedChunks = new HashSet<>();
    private final Set<Long> streamTickets = new HashSet<>();
    private static final int MAX_STREAM_SENDS_PER_TICK = 4;
    private static final int MAX_STREAM_SENDS_SLOW_TICK = 64;
    private static final int MAX_STREAM_TICKETS = 6;
    private long lastStreamCenter = Long.MIN_VALUE;
    private long lastForcedCenter = Long.MIN_VALUE;
    private int lastStreamSentThisTick;
    private int lastStreamPendingThisTick;
    private int lastStreamCandidates;
    private Vec3 serverSyncPos;

    // Game time of the last prop strike per entity id.
    private final java.util.Map<Integer, Long> propStrikeCooldowns = new java.util.HashMap<>();

    private int lastControlSeq;

    // Ticks left during which client-reported poses drive the drone on the server.
    private static final int CLIENT_POSE_TIMEOUT = 40;
    private int clientPoseTicks;
    private Vec3 clientImpact = Vec3.ZERO;
    // Positions reported by this tick's client pose packets.
    private final List<Vec3> poseTrail = new ArrayList<>();
    private List<Vec3> lastTickTrail = List.of();
    // Movement budget for client poses: refilled every tick up to a cap, spent by
    // accepted pose steps.
    private double poseBudget;
    private boolean predArmed;
    private int predArmTicks;
    private boolean poseHoriz;
    private boolean poseVert;
    private boolean poseGround;

    // Last direction of travel.
    private Vec3 travelDir = Vec3.ZERO;

    protected float trimRollRate() {
        return 0.0f;
    }

    protected float trimPitchRate() {
        return 0.0f;
    }

    protected float trimYawRate() {
        return 0.0f;
    }

    protected static EntityDimensions withCameraEye(EntityDimensions d) {
        return d.withEyeHeight(d.height() * org.zenremex.fpv.Config.FPV_CAMERA_HEIGHT.get().floatValue());
    }

    private DroneMode autoMode = DroneMode.OFF;
    private java.util.UUID companionOwnerId;
    private net.minecraft.core.BlockPos anchor;
    private boolean recalled;
    private net.minecraft.world.entity.LivingEntity autoTarget;
    private int targetScanCooldown;
    private float patrolPhase;
    // Per-second decay rate of velocity along blocked axes.
    private static final double SLIDE_DECAY_RATE = 5.0;

    // Client pose movement budget is capped at this many ticks of travel.
    private static final int POSE_BUDGET_TICKS = 10;
    private static final float ROT_MIX = 0.5f;
    private static final double AXIAL_DRAG_MULT = 0.95;
    private static final double FALL_DRAG_MULT = 0.29;

    private static final double LINEAR_DAMP = 0.18;

    private static final double GUARD_RADIUS = 20.0;
    private static final double PATROL_RADIUS = 6.0;
    private static final double ENGAGE_STANDOFF = 1.8;
    private static final int MARK_DURATION = 45;

    private static final float RAM_DAMAGE = 3.0F;
    private int ramCooldown;

    public DroneEntity(EntityType<?> type, Level level) {
        this(type, level, DroneData.CINEWHOOP);
    }

    public DroneEntity(EntityType<?> type, Level level, DroneData data) {
        super(type, level);
        this.droneData = data;
        this.flightController = new FlightController(data);
        this.battery = new Battery(data.batteryCapacity, 4.2F);
        // Needs battery and droneData set first: the endurance profile reads the pack and the
        // hover stick of this frame.
        applyEnduranceProfile();
        entityData.set(DATA_CAMERA_ANGLE, data.cameraAngle);
        this.blocksBuilding = true;
        // Rate multipliers come from server config. Clients receive them through entity data sync.
        if (!level.isClientSide()) {
            entityData.set(DATA_RATE_PITCH, org.zenremex.fpv.Config.RC_PITCH_RATE.get().floatValue());
            entityData.set(DATA_RATE_ROLL, org.zenremex.fpv.Config.RC_ROLL_RATE.get().floatValue());
            entityData.set(DATA_RATE_YAW, org.zenremex.fpv.Config.RC_YAW_RATE.get().floatValue());
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_ROLL, 0.0f);
        b.define(DATA_VISUAL_THR, 0.0f);
        b.define(DATA_FLIGHT_MODE, 0);
        b.define(DATA_ARMED, false);
        b.define(DATA_BATTERY, 1.0f);
        b.define(DATA_RSSI, 1.0f);
        // A new drone starts in the DISARMED radio state until the first control packet arms it.
        b.define(DATA_RADIO_STATE, org.zenremex.fpv.flight.RadioFailsafe.State.DISARMED.ordinal());
        b.define(DATA_VEL_X, 0.0f);
        b.define(DATA_VEL_Y, 0.0f);
        b.define(DATA_VEL_Z, 0.0f);
        b.define(DATA_YAW_SYNC, 0.0f);
        b.define(DATA_PITCH_SYNC, 0.0f);
        b.define(DATA_CAMERA_ANGLE, 0.0f);
        b.define(DATA_ANGVEL_ROLL, 0.0f);
        b.define(DATA_ANGVEL_PITCH, 0.0f);
        b.define(DATA_ANGVEL_YAW, 0.0f);
        b.define(DATA_RATE_PITCH, 1.0f);
        b.define(DATA_RATE_ROLL, 1.0f);
        b.define(DATA_RATE_YAW, 1.0f);
        b.define(DATA_LINK_CODE, "");
        b.define(DATA_PAYLOAD_AMMO, 0);
        b.define(DATA_ROCKET_AMMO, 0);
        b.define(DATA_ACK_SEQ, 0);
        b.define(DATA_SRV_MSPT, 0);
        b.define(DATA_POSE_LOCK, false);
    }

    @Override
    public void tick() {
        // Record last tick's roll before anything changes it, so renderers can interpolate between
        // getPrevRoll and getRoll.
        this.rollO = displayRoll;
        super.tick();
        if (isNoGravity()) setNoGravity(false);

        float hbScale = org.zenremex.fpv.Config.DEV_HITBOX_SCALE.get().floatValue();
        float hbYOff  = org.zenremex.fpv.Config.DEV_HITBOX_Y_OFFSET.get().floatValue();
        // Dimensions are recomputed only when the dev hitbox config changes, not every tick.
        if (hbScale != lastHitboxScale || hbYOff != lastHitboxYOff) {
            lastHitboxScale = hbScale;
            lastHitboxYOff  = hbYOff;
            refreshDimensions();
        }

        if (!level().isClientSide()) {
            serverTick();
        } else {
            clientTick();
        }
    }

    private void serverTick() {
        // Refill the client pose budget by one tick of travel, capped at ten ticks' worth. With a
        // MAX_SPEED rule of 40, poseStep is 40 / 20 × 1.5 + 0.5 = 3.5 blocks, so the cap is 35
        // blocks.
        this.poseBudget = Math.min(this.poseBudget + poseStep(),
                poseStep() * POSE_BUDGET_TICKS);
        // Snapshot last tick's accepted poses before clearing, so cameraTrackBack and lastTickPath
        // read a stable list while new packets refill poseTrail.
        if (this.poseTrail.isEmpty()) {
            this.lastTickTrail = List.of();
        } else {
            this.lastTickTrail = List.copyOf(this.poseTrail);
            this.poseTrail.clear();
        }
        if (this.clientPoseTicks > 0) {
            // Apply the collision flags reported by this tick's client pose packets.
            this.horizontalCollision = this.poseHoriz;
            this.verticalCollision = this.poseVert;
            this.setOnGround(this.poseGround);
        }
        // The flags are OR-ed together across all pose packets of one tick, so they must start
        // cleared for the next tick.
        this.poseHoriz = this.poseVert = this.poseGround = false;

        refreshRadioInterference();
        if (payloadCooldown > 0) payloadCooldown--;
        if (weaponCooldown > 0) weaponCooldown--;
        // Seat rider takes priority; otherwise a remote pilot.
        ServerPlayer pilot = getControllingPassenger() instanceof ServerPlayer sp ? sp : resolveRemotePilot();
        this.activePilot = pilot;
        boolean hasPilot = pilot != null;
        // The pilot's view is projected into the drone for seat pilots and remote FPV pilots.
        boolean projectedPilot = getControllingPassenger() != null || this.remoteFpv;

        if (hasPilot && projectedPilot) {
            pilot.setInvisible(true);
            if (getControllingPassenger() == null) {
                // A remote FPV pilot's body follows the drone.
                pilot.setPos(getX(), getY(), getZ());
                pilot.setDeltaMovement(Vec3.ZERO);
                pilot.fallDistance = 0.0;
            }
            // Seat pilots only get streamed chunks while client poses drive the drone.
            if (getControllingPassenger() != null && clientPoseTicks <= 0) {
                clearChunkStreaming();
            } else {
                streamChunksToPilot(pilot);
            }
        } else {
            clearChunkStreaming();
        }

        boolean simulatedFlight = false;
        if (hasPilot) {
            if (!pilotWasMounted) {
                angVelRoll = angVelPitch = angVelYaw = 0f;
                pilotWasMounted = true;
            }
            // Compare the state before and after the failsafe tick so the sticks are captured only
            // on entry into FAILSAFE_HOLD. Capturing them on later ticks would overwrite the held
            // values with stale or zeroed input.
            var radioPreviousState = radioFailsafe.state();
            radioFailsafe.tick(radioPolicy());
            if (radioPreviousState != org.zenremex.fpv.flight.RadioFailsafe.State.FAILSAFE_HOLD
                    && radioFailsafe.state() == org.zenremex.fpv.flight.RadioFailsafe.State.FAILSAFE_HOLD) {
                heldThrottle = ctrlThrottle;
                heldPitch = ctrlPitch;
                heldRoll = ctrlRoll;
                heldYaw = ctrlYaw;
            }
            // Must run after radioFailsafe.tick so the inputs match the state chosen this tick.
            // Arming is then taken from the same state.
            readControls();
            flightController.armed = radioFailsafe.state().motorsArmed();
            updateRssi(pilot);
            entityData.set(DATA_ACK_SEQ, lastControlSeq);
            entityData.set(DATA_SRV_MSPT,
                    org.zenremex.fpv.ServerTickMonitor.msptTenths());

            float dt = 0.05f;
            float currentRollRate = angVelRoll;
            float currentPitchRate = angVelPitch;
            float currentYawRate = angVelYaw;
            flightController.throttle = resolveThrottle(throttleInput);
            // The server mixes with the synced roll.
            flightController.update(dt, currentRollRate, currentPitchRate, currentYawRate,
                    entityData.get(DATA_ROLL), getXRot());
            if (org.zenremex.fpv.rules.ServerRule.BATTERY.on()) battery.tick(throttleInput, 1.0f);
            dbgThrustAccel = 0f;
            dbgThrustVert = 0f;
            // While client poses are fresh, the client has already flown this tick. Integrating
            // here as well would move the drone twice.
            boolean clientPredicted = clientPoseTicks > 0;
            if (!clientPredicted) {
                integrateFlight(dt, flightController.isArmed());
                simulatedFlight = true;
            }

            // Checked after integration, so the tick that drains the pack still flies. Disarming
            // takes effect from the next tick.
            if (org.zenremex.fpv.rules.ServerRule.BATTERY.on() && battery.isEmpty()) {
                radioFailsafe.forceDisarm();
                flightController.armed = false;
            }

            if (org.zenremex.fpv.CommonConfig.DEV_VERBOSE_LOG.get() && ++physLogTick >= PHYS_LOG_INTERVAL) {
                physLogTick = 0;
                Vec3 pv = getDeltaMovement();
                LOGGER.info("[FPV-PHYS] pitch={} roll={} thr={}% spool={}% vThrust={} net={} vSpd={} hSpd={} alt={}",
                        String.format("%.1f", getXRot()),
                        String.format("%.1f", entityData.get(DATA_ROLL)),
                        String.format("%.0f", flightController.throttle * 100),
                        String.format("%.0f", motorSpool * 100),
                        String.format("%.1f", dbgThrustVert),
                        String.format("%.1f", dbgThrustVert - GRAVITY),
                        String.format("%.2f", pv.y * 20.0),
                        String.format("%.2f", Math.sqrt(pv.x * pv.x + pv.z * pv.z) * 20.0),
                        String.format("%.1f", getHeightAboveGround()));
            }

            if (org.zenremex.fpv.CommonConfig.DEV_VERBOSE_LOG.get() && ++logTick >= LOG_INTERVAL) {
                logTick = 0;
                float thrustAccelMax = effMotorPower() * getBatteryPowerFactor() / mass();
                float hoverFrac = GRAVITY / Math.max(0.01f, droneData.maxThrottle * thrustAccelMax);
                float hoverPct = (float) Math.pow(Math.min(1.0f, hoverFrac), 0.5) * 100.0f;
                Vec3 v = getDeltaMovement();
                org.joml.Quaternionf rotLog = new org.joml.Quaternionf()
                        .rotateY((float) Math.toRadians(-getYRot()))
                        .rotateX((float) Math.toRadians(getXRot()))
                        .rotateZ((float) Math.toRadians(entityData.get(DATA_ROLL)));
                org.joml.Vector3f upLog = new org.joml.Vector3f(0, 1, 0);
                rotLog.transform(upLog);
                LOGGER.info("[FPV-ANGLES] yaw={} pitch={} roll={}",
                        String.format("%.1f", getYRot()),
                        String.format("%.1f", getXRot()),
                        String.format("%.1f", entityData.get(DATA_ROLL)));
                LOGGER.info("[FPV-INPUTS] armed={} mode={} thr={} pitchIn={} rollIn={} yawIn={} hoverAt={}%%",
                        flightController.isArmed(), flightController.getMode().name(),
                        String.format("%.3f", throttleInput),
                        String.format("%.3f", ctrlPitch),
                        String.format("%.3f", ctrlRoll),
                        String.format("%.3f", ctrlYaw),
                        String.format("%.0f", hoverPct));
                if (remotePilotId != null && activePilot != null) {
                    LOGGER.info("[REMOTE] drone=({},{},{}) pilot=({},{},{}) dist={} forced={} chunkR={}",
                            String.format("%.0f", getX()), String.format("%.0f", getY()), String.format("%.0f", getZ()),
                            String.format("%.0f", activePilot.getX()), String.format("%.0f", activePilot.getY()), String.format("%.0f", activePilot.getZ()),
                            String.format("%.1f", distanceTo(activePilot)), forcedChunks.size(),
                            org.zenremex.fpv.Config.DEV_CHUNK_RADIUS.get());
                }
                if (activePilot != null) {
                    LOGGER.info("[CHUNKSTREAM] pilot={} dim={} candidates={} sentThisTick={} totalStreamed={} pendingTickets={} chunkR={} viewDist={}",
                            activePilot.getGameProfile().name(), level().dimension().identifier(),
                            lastStreamCandidates, lastStreamSentThisTick, streamedChunks.size(), lastStreamPendingThisTick,
                            org.zenremex.fpv.Config.DEV_CHUNK_RADIUS.get(),
                            activePilot.level().getServer().getPlayerList().getViewDistance());
                }
                LOGGER.info("[FPV-THRUST] dir=({},{},{}) | vel=({},{},{}) spd={} h={}",
                        String.format("%.2f", upLog.x), String.format("%.2f", upLog.y), String.format("%.2f", upLog.z),
                        String.format("%.2f", v.x), String.format("%.2f", v.y), String.format("%.2f", v.z),
                        String.format("%.2f", v.length()),
                        String.format("%.1f", getHeightAboveGround()));
            }
        } else {
            pilotWasMounted = false;
            radioFailsafe.forceDisarm();
            baseRssi = 0.0f;
            rssi = 0.0f;
            // Autonomous modes only fly on a healthy battery; otherwise the drone falls back
            // to the idle path. Re-checked every tick.
            ServerPlayer owner = autoMode.isAutonomous()
                    && (!org.zenremex.fpv.rules.ServerRule.BATTERY.on() || !battery.isEmpty())
                    ? resolveCompanionOwner() : null;
            if (owner != null) {
                autonomousTick(owner);
            } else {
                idleFallback();
            }
            logTick = 0;
        }

        // A disarmed drone keeps no throttle or body rates. Re-arming then starts from rest
        // instead of resuming the last spin.
        if (!flightController.isArmed()) {
            throttleInput = 0.0f;
            angVelRoll = angVelPitch = angVelYaw = 0f;
        }

        // With client-driven poses the position came from the packet, so only entity strikes are
        // resolved here. The countdown expires 40 ticks after the last accepted pose.
        if (this.clientPoseTicks > 0) {
            this.clientPoseTicks--;
            collideWithEntities(getDeltaMovement());
        } else if (!simulatedFlight) {
            // Autonomous and idle paths only set velocity, so they are moved here once per tick
            // without substeps.
            applyMovement(0.05f);
        }

        // Turtle mode ends by itself once the craft has landed upright. bodyUpY above 0.7 is a
        // tilt under about 45°.
        if (flightController.getMode() == FlightMode.TURTLE && isUpright() && onGround()) {
            exitTurtle();
        }

        Vec3 vel = getDeltaMovement();
        entityData.set(DATA_VISUAL_THR, motorSpool);
        entityData.set(DATA_ARMED, flightController.armed);
        entityData.set(DATA_FLIGHT_MODE, flightController.getMode().ordinal());
        entityData.set(DATA_BATTERY, org.zenremex.fpv.rules.ServerRule.BATTERY.on()
                ? battery.getPercentRemaining() : 1.0f);
        entityData.set(DATA_RSSI, rssi);
        entityData.set(DATA_RADIO_STATE, radioFailsafe.state().ordinal());
        entityData.set(DATA_VEL_X, (float) vel.x);
        entityData.set(DATA_VEL_Y, (float) vel.y);
        entityData.set(DATA_VEL_Z, (float) vel.z);
        entityData.set(DATA_YAW_SYNC, getYRot());
        entityData.set(DATA_PITCH_SYNC, getXRot());
        entityData.set(DATA_ANGVEL_ROLL, angVelRoll);
        entityData.set(DATA_ANGVEL_PITCH, angVelPitch);
        entityData.set(DATA_ANGVEL_YAW, angVelYaw);
    }

    private void clientTick() {
        float dt = 0.05f;
        flightController.setMode(getFlightMode());

        float target = entityData.get(DATA_VISUAL_THR);
        // Ease the displayed throttle 40 % of the way toward the synced value each tick, so spool
        // sounds and visuals do not step.
        throttleInput += (target - throttleInput) * 0.4f;

        // predAge counts ticks since the last local input. It starts at 100, so nothing is
        // predicted until this client has sent input.
        predAge++;
        // A pose-locked drone is never predicted locally, even with fresh inputs.
        boolean poseLock = entityData.get(DATA_POSE_LOCK);
        // Inputs at most 5 ticks old count as a live local pilot. Older inputs fall back to the
        // synced server pose.
        boolean localPilot = predAge <= 5 && !poseLock;
        boolean clientSim = localPilot && clientPhysics();
        if (localPilot) {
            // predictedArmed decrements its latch on each call, so it must run once per predicted
            // tick.
            flightController.armed = predictedArmed();
            flightController.throttle = resolveThrottle(predThrottle);
            flightController.targetPitch = applyDeadband(predPitch, 0.05f);
            flightController.targetRoll = applyDeadband(predRoll, 0.05f);
            flightController.targetYaw = applyDeadband(predYaw, 0.05f);
            flightController.update(dt, angVelRoll, angVelPitch, angVelYaw, displayRoll, getXRot());
            if (!flightController.isArmed()) {
                angVelRoll = angVelPitch = angVelYaw = 0f;
            } else if (!clientSim) {
                displayRoll = integrateRotation(dt,
                        flightController.rollOutput,
                        flightController.pitchOutput,
                        flightController.yawOutput,
                        displayRoll);
            }
            // Without client physics, blend the predicted attitude toward the server's.
            if (!clientSim) {
                // Pull the predicted attitude 8 % toward the server attitude per tick. Slerp on
                // quaternions avoids the wrap at ±180° yaw that blending angles would hit.
                org.joml.Quaternionf qc = attitudeQuat(getYRot(), getXRot(), displayRoll);
                org.joml.Quaternionf qs = attitudeQuat(entityData.get(DATA_YAW_SYNC),
                        entityData.get(DATA_PITCH_SYNC), entityData.get(DATA_ROLL));
                qc.slerp(qs, 0.08f);
                displayRoll = applyAttitude(qc);
            }
        } else {
            setYRot(entityData.get(DATA_YAW_SYNC));
            setXRot(entityData.get(DATA_PITCH_SYNC));
            displayRoll = entityData.get(DATA_ROLL);
        }

        // Pose-locked: hold still at the server position.
        if (poseLock) {
            setDeltaMovement(Vec3.ZERO);
            if (serverSyncPos != null) {
                setPos(serverSyncPos.x, serverSyncPos.y, serverSyncPos.z);
            }
            return;
        }

        if (clientSim) {
            integrateFlight(dt, flightController.isArmed());
        } else {
            setDeltaMovement(new Vec3(
                    entityData.get(DATA_VEL_X),
                    entityData.get(DATA_VEL_Y),
                    entityData.get(DATA_VEL_Z)));
            applyMovement(dt);
        }

        // Client physics owns motion here, so only a divergence beyond 128 blocks, where local and
        // server state no longer relate, is snapped.
        if (clientSim && serverSyncPos != null) {
            Vec3 far = serverSyncPos.subtract(position());
            // With client physics only a large divergence snaps to the server position.
            if (far.lengthSqr() > 128.0 * 128.0) setPos(serverSyncPos.x, serverSyncPos.y, serverSyncPos.z);
        } else if (localPilot && serverSyncPos != null) {
            Vec3 delta = serverSyncPos.subtract(position());
            double d2 = delta.lengthSqr();
            double speed = getDeltaMovement().length();
            // Snap and blend scale with speed. At 0 blocks/tick: snap beyond 5 blocks, blend 15 %.
            // At 1 block/tick: snap beyond 8 blocks, blend 25 %. From 1.5 blocks/tick the blend
            // stays at 30 %.
            double snapDist = Math.max(5.0, speed * 8.0);
            double blend = Math.min(0.30, 0.15 + speed * 0.10);
            if (d2 > snapDist * snapDist) {
                setPos(serverSyncPos.x, serverSyncPos.y, serverSyncPos.z);
            } else if (d2 > 1.0e-4) {
                // Divergences under 0.01 blocks (1.0e-4 squared) are left alone to avoid jitter.
                Vec3 p = position().add(delta.scale(blend));
                setPos(p.x, p.y, p.z);
            }
        }
        limitVelocity();
        // Poses are only reported when this client integrated the flight itself.
        if (clientSim) sendClientPose();
    }

    /** Direction of travel: the stored travel direction, else the velocity, else the look angle. */
    public Vec3 travelDirection() {
        if (this.travelDir.lengthSqr() > 1.0e-6) return this.travelDir;
        Vec3 v = getDeltaMovement();
        if (v.lengthSqr() > 1.0e-6) return v.normalize();
        return getLookAngle();
    }

    /** Walk the last tick's trail from the current position toward the start, returning
     *  the point {@code distance} blocks back along the actual (collision-shaped) path. */
    public Vec3 cameraTrackBack(double distance) {
        Vec3 cur = position();
        double remaining = distance;
        // Walk from the newest position back to the oldest, spending the requested distance
        // segment by segment.
        for (int i = this.lastTickTrail.size() - 1; i >= 0; i--) {
            Vec3 prev = this.lastTickTrail.get(i);
            Vec3 step = prev.subtract(cur);
            double d = step.length();
            // Duplicate positions give zero-length segments. Skipping them avoids dividing by zero
            // below.
            if (d < 1.0e-4) continue;
            // The target point lies inside this segment. For example, with 3 blocks remaining on a
            // 4-block segment, the result is 75 % of the way from cur toward prev.
            if (d >= remaining) return cur.add(step.scale(remaining / d));
            remaining -= d;
            cur = prev;
        }
        // Trail shorter than the distance: extend along the travel direction.
        return cur.subtract(travelDirection().scale(remaining));
    }

    private static double poseStep() {
        // Per-tick movement allowance for client poses: the max speed in blocks per tick, plus 50
        // % slack and a fixed half block.
        return org.zenremex.fpv.rules.ServerRule.MAX_SPEED.value() / 20.0 * 1.5 + 0.5;
    }

    private static boolean clientPhysics() {
        return org.zenremex.fpv.CommonConfig.SPEC.isLoaded()
                && org.zenremex.fpv.CommonConfig.CLIENT_PHYSICS.get();
    }

    private byte collisionFlags() {
        // Bit layout 1 = horizontal, 2 = vertical, 4 = on ground. The server side unpacks it into
        // the three flags passed to applyClientPose, so both must agree.
        int f = 0;
        if (this.horizontalCollision) f |= 1;
        if (this.verticalCollision) f |= 2;
        if (onGround()) f |= 4;
        return (byte) f;
    }

    /**
     * Locks the drone to its server pose: while set, client poses are ignored and the
     * client does not predict. Server side only.
     */
    public void setPoseLocked(boolean locked) {
        if (level().isClientSide()) return;
        entityData.set(DATA_POSE_LOCK, locked);
        if (locked) {
            // Drop any client-driven pose state immediately.
            this.clientPoseTicks = 0;
            this.poseHoriz = this.poseVert = this.poseGround = false;
        }
    }

    private float bodyRoll() {
        // Clients integrate their own roll; the server uses the synced value.
        return level().isClientSide() ? displayRoll : entityData.get(DATA_ROLL);
    }

    /** Send the self-driven pose to the server for validation/application. */
    private void sendClientPose() {
        Vec3 pos = position(), vel = getDeltaMovement();
        ClientPacketDistributor.sendToServer(new org.zenremex.fpv.network.DronePosePacket(
                this.getId(),
                pos.x, pos.y, pos.z,
                getYRot(), getXRot(), displayRoll,
                (float) vel.x, (float) vel.y, (float) vel.z,
                angVelRoll, angVelPitch, angVelYaw,
                (float) clientImpact.x, (float) clientImpact.y, (float) clientImpact.z,
                collisionFlags()));
        // The impact accumulates across substeps and ticks until sent. Clearing it here keeps each
        // impact from being reported twice.
        clientImpact = Vec3.ZERO;
    }

    /** Apply a client-reported pose on the server. The step is limited by the movement
     *  budget and must be collision-free; velocity is capped at the max speed rule. */
    public void applyClientPose(double x, double y, double z, float yaw, float pitch, float roll,
                                float vx, float vy, float vz, float avr, float avp, float avy,
                                Vec3 impact, boolean collHoriz, boolean collVert,
                                boolean collGround) {
        if (!clientPhysics()) return;
        // Pose-locked: the server pose wins.
        if (entityData.get(DATA_POSE_LOCK)) return;
        // Every numeric field must be finite before any state changes. A single NaN or infinity
        // would poison position, rotation or rates.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(roll)
                || !Float.isFinite(vx) || !Float.isFinite(vy) || !Float.isFinite(vz)
                || !Float.isFinite(avr) || !Float.isFinite(avp) || !Float.isFinite(avy)) return;
        // Reject poses too far from the server position.
        if (distanceToSqr(x, y, z) > 512.0 * 512.0) return;
        Vec3 from = position(), to = new Vec3(x, y, z);
        // The clipped step keeps its direction. With the budget at 0, the pose is applied at the
        // current position.
        double dist = to.distanceTo(from);
        // Move only as far as the remaining budget allows.
        if (dist > this.poseBudget) {
            to = from.add(to.subtract(from).scale(this.poseBudget / dist));
            dist = this.poseBudget;
        }
        // The target position must be free of block collisions.
        if (!level().noCollision(this, getBoundingBox().move(to.subtract(from)).deflate(0.05))) return;
        // Budget is spent only after the collision test passes, so rejected poses cost nothing.
        this.poseBudget -= dist;
        x = to.x;
        y = to.y;
        z = to.z;

        // Reported velocity is capped by the same MAX_SPEED rule limitVelocity uses, converted to
        // blocks per tick.
        double maxVel = org.zenremex.fpv.rules.ServerRule.MAX_SPEED.value() / 20.0;
        double vel = Math.sqrt((double) vx * vx + (double) vy * vy + (double) vz * vz);
        if (vel > maxVel) {
            float k = (float) (maxVel / vel);
            vx *= k;
            vy *= k;
            vz *= k;
        }
        // Travel direction follows the reported impact, else the reported velocity.
        if (impact.lengthSqr() > 1.0e-6) {
            this.travelDir = impact.normalize();
        } else {
            Vec3 v = new Vec3(vx, vy, vz);
            // A velocity under 0.1 blocks/tick (1.0e-2 squared) is too small to give a stable
            // direction, so the old travelDir is kept.
            if (v.lengthSqr() > 1.0e-2) this.travelDir = v.normalize();
        }
        setPos(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
        entityData.set(DATA_ROLL, roll);
        setDeltaMovement(vx, vy, vz);
        this.angVelRoll = avr;
        this.angVelPitch = avp;
        this.angVelYaw = avy;
        // Each accepted pose renews the 40-tick window in which the server defers to the client
        // and skips its own integration.
        this.clientPoseTicks = CLIENT_POSE_TIMEOUT;
        // OR-ing keeps a collision reported by any packet of this tick, even if a later packet of
        // the same tick reports none.
        this.poseHoriz |= collHoriz;
        this.poseVert |= collVert;
        this.poseGround |= collGround;
        // At most 256 positions per tick are kept for the trail. Further poses still move the
        // drone.
        if (this.poseTrail.size() < 256) this.poseTrail.add(new Vec3(x, y, z));
        if (impact.lengthSqr() > 1.0e-8) onMovementImpact(impact);
    }

    /** Positions from the previous tick's accepted client poses. */
    public List<Vec3> lastTickPath() {
        return this.lastTickTrail;
    }

    private void readControls() {
        readControllerInput();
    }

    private void readControllerInput() {
        org.zenremex.fpv.flight.RadioFailsafe.State state = radioFailsafe.state();
        if (state == org.zenremex.fpv.flight.RadioFailsafe.State.ARMED) {
            applyRadioInput(ctrlThrottle, ctrlPitch, ctrlRoll, ctrlYaw);
        } else if (state == org.zenremex.fpv.flight.RadioFailsafe.State.FAILSAFE_HOLD) {
            applyRadioInput(heldThrottle, heldPitch, heldRoll, heldYaw);
        } else if (state == org.zenremex.fpv.flight.RadioFailsafe.State.FAILSAFE_NEUTRAL) {
            applyRadioInput(org.zenremex.fpv.CommonConfig.RADIO_FAILSAFE_THROTTLE.get().floatValue(),
                    0.0F, 0.0F, 0.0F);
        } else {
            applyRadioInput(0.0F, 0.0F, 0.0F, 0.0F);
        }

        // The mode switch fires on a rising edge only, while ARMED, and at most once every 5
        // ticks.
        if (state == org.zenremex.fpv.flight.RadioFailsafe.State.ARMED
                && ctrlModeSwitch && !prevCtrlMode && controlCooldown <= 0) {
            cycleFlightMode();
            controlCooldown = 5;
        }
        // Updated in every radio state, so a switch held through a failsafe does not fire as a
        // fresh edge on recovery.
        prevCtrlMode = ctrlModeSwitch;

        if (controlCooldown > 0) controlCooldown--;
    }

    private void applyRadioInput(float throttle, float pitch, float roll, float yaw) {
        // Stick deflections under 0.05 count as centred. Throttle has no deadband.
        throttleInput = clamp(throttle, 0.0f, 1.0f);
        flightController.targetPitch = applyDeadband(clamp(pitch, -1.0f, 1.0f), 0.05f);
        flightController.targetRoll = applyDeadband(clamp(roll, -1.0f, 1.0f), 0.05f);
        flightController.targetYaw = applyDeadband(clamp(yaw, -1.0f, 1.0f), 0.05f);
    }

    private void idleFallback() {
        flightController.armed = false;
        throttleInput = 0.0f;
        angVelRoll = angVelPitch = angVelYaw = 0f;
        spoolMotors(0f, 0.05f);
        applyDrag(0.05f);
        applyGravity(0.05f);
        if (onGround()) {
            // A grounded idle drone levels its roll by 20 % per tick.
            entityData.set(DATA_ROLL, entityData.get(DATA_ROLL) * 0.8f);
        }
    }

    /**
     * One full flight step split into substeps (motor/forces, drag, gravity, move) at the
     * currently set throttle and commanded rates.
     */
    private void integrateFlight(float tickSeconds, boolean powered) {
        // A configured substep count below 1 still runs one step. With the default of 4, each
        // substep is 0.05 / 4 = 0.0125 s.
        int steps = Math.max(1, physicsSubsteps());
        float h = tickSeconds / steps;
        for (int i = 0; i < steps; i++) {
            // Forces, drag, gravity and movement run in this order inside each substep, so each
            // force sees the velocity left by the previous one.
            if (powered) {
                applyFlightPhysics(h);
            } else {
                // Unpowered: the motors spin down.
                spoolMotors(0f, h);
            }
            applyDrag(h);
            applyGravity(h);
            applyMovement(h);
        }
    }

    private static int physicsSubsteps() {
        return org.zenremex.fpv.CommonConfig.SPEC.isLoaded()
                ? org.zenremex.fpv.CommonConfig.PHYSICS_SUBSTEPS.get() : 4;
    }

    private void applyMovement(float dt) {
        Vec3 vel = getDeltaMovement();
        // Ground friction while resting on the ground.
        if (onGround() && vel.y < 0.0) {
            // Exponential decay makes friction independent of the substep count. A full tick keeps
            // exp(−7.1 × 0.05) ≈ 0.70 of horizontal speed, whether applied as one step or four.
            double keep = java.lang.Math.exp(-GROUND_FRICTION_RATE * dt);
            // Downward velocity is dropped while resting, so gravity does not build up against the
            // ground.
            vel = new Vec3(vel.x * keep, 0.0, vel.z * keep);
            setDeltaMovement(vel);
        }
        moveWithBlockCollisionDamping(vel, dt);
        // Entity strikes are resolved on the server only.
        if (!level().isClientSide()) collideWithEntities(vel);
    }

    private void moveWithBlockCollisionDamping(Vec3 vel, float dt) {
        if (vel.lengthSqr() > 1.0e-2) this.travelDir = vel.normalize();
        // Velocity is in blocks per tick. A substep of 0.0125 s covers 0.25 ticks, so it moves a
        // quarter of the velocity.
        double stepTicks = dt * 20.0;
        Vec3 before = position();
        move(net.minecraft.world.entity.MoverType.SELF, vel.scale(stepTicks));
        // Convert the actual displacement back to blocks per tick so it compares directly with the
        // intended velocity.
        Vec3 moved = position().subtract(before).scale(1.0 / stepTicks);
        Vec3 damped = dampBlockedVelocity(vel, moved, dt);
        setDeltaMovement(damped);
        // Report the velocity lost to block collisions as an impact.
        Vec3 velocityDelta = vel.subtract(damped);
        if (velocityDelta.lengthSqr() > 1.0e-8) {
            if (level().isClientSide()) {
                clientImpact = clientImpact.add(velocityDelta);
            } else {
                onMovementImpact(velocityDelta);
            }
        }
    }

    /**
     * Damps velocity after block collisions: a materially blocked axis keeps a small fraction
     * of the velocity it actually moved with, the other axes decay by the slide rate. Without
     * any blocked axis the intended velocity is kept.
     */
    private static Vec3 dampBlockedVelocity(Vec3 intended, Vec3 moved, float dt) {
        double eps = 1.0e-5;
        // An axis counts as blocked only if it moved less than 75 % of its intended velocity. Axes
        // with no intended motion never count.
        boolean blockedX = java.lang.Math.abs(intended.x) > eps
                && java.lang.Math.abs(moved.x) < java.lang.Math.abs(intended.x) * 0.75;
        boolean blockedY = java.lang.Math.abs(intended.y) > eps
                && java.lang.Math.abs(moved.y) < java.lang.Math.abs(intended.y) * 0.75;
        boolean blockedZ = java.lang.Math.abs(intended.z) > eps
                && java.lang.Math.abs(moved.z) < java.lang.Math.abs(intended.z) * 0.75;
        if (!blockedX && !blockedY && !blockedZ) return intended;

        // The free axes decay by exp(−5 × dt): about 0.78 per full tick. This keeps a wall slide
        // from going on at full speed.
        double slide = java.lang.Math.exp(-SLIDE_DECAY_RATE * dt);
        // A blocked axis keeps 8 % of what it actually moved. For example, intended x 0.4 and
        // moved 0.1 leaves 0.008.
        double normal = 0.08;
        return new Vec3(
                blockedX ? moved.x * normal : intended.x * slide,
                blockedY ? moved.y * normal : intended.y * slide,
                blockedZ ? moved.z * normal : intended.z * slide);
    }

    private void collideWithEntities(Vec3 velBefore) {
        double speed = velBefore.length();
        // Below 0.1 blocks/tick (2 m/s) contact does no damage and nothing is queried.
        if (speed < 0.1) return;
        java.util.List<Entity> hits = level().getEntities(this,
                getBoundingBox().inflate(0.10),
                e -> e instanceof LivingEntity && !e.isSpectator()
                        && !hasPassenger(e) && !(e instanceof OperatorDummyEntity)
                        && canHitCompanionTarget(e)
                        // Never strike the remote pilot's own body.
                        && !(e instanceof ServerPlayer sp && isRemotePilot(sp)));
        if (hits.isEmpty()) return;
        long gameTime = level().getGameTime();
        // Stale cooldown entries are pruned only when something is in contact, so the map holds at
        // most the recently struck entities.
        propStrikeCooldowns.entrySet().removeIf(entry ->
                gameTime - entry.getValue() >= PROP_STRIKE_COOLDOWN_TICKS);
        boolean struck = false;
        for (Entity e : hits) {
            Long lastHit = propStrikeCooldowns.get(e.getId());
            if (lastHit != null
                    && gameTime - lastHit < PROP_STRIKE_COOLDOWN_TICKS) continue;
            // Damage from kinetic energy in joules, capped per strike.
            double relativeSpeedMs = velBefore.subtract(e.getDeltaMovement()).length() * 20.0;
            double kineticEnergy = 0.5 * mass()
                    * relativeSpeedMs * relativeSpeedMs;
            // For example, a 0.5 kg craft hitting at 20 m/s relative speed carries 0.5 × 0.5 × 400
            // = 100 J, which gives 4 damage. At 40 m/s it would be 16, capped at 8.
            float damage = Math.min((float) (kineticEnergy
                    / PROP_STRIKE_JOULES_PER_DAMAGE),
                    PROP_STRIKE_MAX_DAMAGE);
            // The cooldown is stamped before damage is applied. An entity keeps 10 ticks of
            // immunity to prop strikes even if the hurt call is refused.
            propStrikeCooldowns.put(e.getId(), gameTime);
            e.hurt(level().damageSources().thrown(this, activePilot), damage);
            // Knockback follows the drone's horizontal motion and always has an upward part of at
            // least 0.1.
            e.push(velBefore.x * 0.8, java.lang.Math.abs(velBefore.y) * 0.4 + 0.1, velBefore.z * 0.8);
            struck = true;
        }
        if (!struck) return;
        // A strike bleeds most of the drone's speed.
        Vec3 beforeImpact = getDeltaMovement();
        setDeltaMovement(beforeImpact.scale(0.35));
        // The 65 % of velocity lost to the strike is reported as an impact, like a block
        // collision.
        onMovementImpact(beforeImpact.subtract(getDeltaMovement()));
        onEntityCollision();
    }

    /** Hook for subclasses: velocity lost to an impact. */
    protected void onMovementImpact(Vec3 velocityDelta) {}

    /** Hook for subclasses, called after the drone struck entities. */
    protected void onEntityCollision() {}

    private void applyFlightPhysics(float dt) {
        float rollOut = flightController.rollOutput;
        float pitchOut = flightController.pitchOutput;
        float yawOut = flightController.yawOutput;

        // Integrate attitude on the side that owns motion (see bodyRoll()).
        if (level().isClientSide()) {
            // The client integrates into displayRoll and the server into the synced DATA_ROLL.
            // This must match bodyRoll, which reads the same side's value.
            displayRoll = integrateRotation(dt, rollOut, pitchOut, yawOut, displayRoll);
        } else {
            entityData.set(DATA_ROLL, integrateRotation(
                    dt, rollOut, pitchOut, yawOut, entityData.get(DATA_ROLL)));
        }

        // Motors spool toward the commanded throttle instead of jumping to it.
        float throttle = Math.max(0.0f, Math.min(1.0f, flightController.throttle));
        spoolMotors(throttle, dt);

        // Thrust fraction grows with the square of the spooled motor speed.
        float totalFrac = droneData.maxThrottle * (float) Math.pow(motorSpool, THROTTLE_EXP);

        // Ground effect boosts thrust close to the surface.
        double agl = getHeightAboveGround();
        // Ground effect applies only between 0.05 blocks and five arm lengths above the heightmap.
        // With an arm of 0.1 at 0.1 blocks, the factor is 1 + 0.25 × e⁻¹ ≈ 1.09. Resting contact
        // gets no boost.
        float groundEffect = (agl > 0.05 && agl < droneData.armLength * 5.0)
                ? 1.0f + 0.25f * (float) Math.exp(-agl / droneData.armLength) : 1.0f;

        // Thrust is applied along the body's up axis, so tilt turns part of it into horizontal
        // acceleration.
        org.joml.Quaternionf rot = attitudeQuat(getYRot(), getXRot(), bodyRoll());
        org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0);
        rot.transform(up);
        // Turtle mode: thrust points along the negated local up, without ground effect.
        boolean turtle = flightController.getMode() == FlightMode.TURTLE;
        if (turtle) {
            // Turtle thrust is reversed and capped at 60 %, which flips the craft instead of
            // lifting it.
            up.mul(-1.0f);
            groundEffect = 1.0f;
        }
        // Outside turtle mode, thrust falls off as axial inflow approaches the prop pitch speed.
        float thrustAccel = (totalFrac * groundEffect * getBatteryPowerFactor()
                * (turtle ? TURTLE_THRUST_FACTOR : inflowThrustFactor(up)) * effMotorPower()) / mass();
        // Acceleration in m/s² times seconds gives m/s. MS_TO_BT (1/20) turns it into blocks per
        // tick.
        float dv = thrustAccel * dt * MS_TO_BT;
        setDeltaMovement(getDeltaMovement().add(up.x * dv, up.y * dv, up.z * dv));
        dbgThrustAccel = thrustAccel;
        dbgThrustVert = thrustAccel * up.y;
    }

    /** Linearised thrust factor against axial inflow (m/s) relative to the prop pitch speed. */
    private float inflowThrustFactor(org.joml.Vector3f up) {
        // Prop pitch speed scales with spool. Below 0.01, a factor of 1 also avoids dividing by
        // near zero.
        float maxSpeed = droneData.propPitchSpeed * motorSpool;
        if (maxSpeed < 0.01f) return 1.0f;
        Vec3 v = getDeltaMovement();
        // Inflow is the velocity along the thrust axis in m/s. Climbing raises it. Descending
        // makes it negative, so the clamp gives full thrust.
        double inflow = (v.x * up.x + v.y * up.y + v.z * up.z) * 20.0;
        // Linear fall-off. With a pitch speed of 30 m/s at full spool and 15 m/s of climb along
        // the axis, thrust is halved. At 30 m/s it is zero.
        return Mth.clamp(1.0f - (float) (inflow / maxSpeed), 0.0f, 1.0f);
    }

    // Spool time constant in seconds, growing with arm length.
    private static final float SPOOL_TAU_BASE = 0.015f;
    private static final float SPOOL_TAU_PER_M = 0.045f;
    // Spooling down is slower than spooling up.
    private static final float SPOOL_DOWN_FACTOR = 1.6f;
    // First-order lag of the motor speed toward the commanded throttle.
    private void spoolMotors(float throttle, float dt) {
        // With an arm length of 0.1 the spool-up time constant is 0.015 + 0.0045 = 0.0195 s, and
        // spool-down is 1.6 times that, 0.0312 s.
        float tau = SPOOL_TAU_BASE + SPOOL_TAU_PER_M * droneData.armLength;
        if (throttle < motorSpool) tau *= SPOOL_DOWN_FACTOR;
        // Exact exponential step, so the result does not depend on how a tick is split. For
        // example, dt 0.05 with tau 0.0195 closes about 92 % of the gap.
        motorSpool += (throttle - motorSpool) * (1f - (float) Math.exp(-dt / tau));
    }

    // Moves the body rates toward the commanded rates and integrates the attitude;
    // returns the new roll.
    private float integrateRotation(float dt, float rollOut, float pitchOut, float yawOut, float curRoll) {
        org.zenremex.fpv.flight.FlightMode mode = flightController.getMode();
        // Self-levelling modes and turtle use the controller outputs without rate multipliers.
        boolean rawRates = mode.selfLevelling()
                || mode == org.zenremex.fpv.flight.FlightMode.TURTLE;
        float rateRoll = rawRates ? 1.0f : entityData.get(DATA_RATE_ROLL);
        float ratePitch = rawRates ? 1.0f : entityData.get(DATA_RATE_PITCH);
        float rateYaw = rawRates ? 1.0f : entityData.get(DATA_RATE_YAW);
        float targetRollRate = clamp(rollOut, -1.0f, 1.0f) * droneData.maxRollRate * rateRoll
                + trimRollRate();
        float targetPitchRate = clamp(pitchOut, -1.0f, 1.0f) * droneData.maxPitchRate * ratePitch
                + trimPitchRate();
        // Yaw output is negated to match the entity's yaw direction.
        float targetYawRate = -clamp(yawOut, -1.0f, 1.0f) * droneData.maxYawRate * rateYaw - trimYawRate();

        // Heavier craft (including loaded ordnance) respond more slowly.
        float massInertia = clamp((float) Math.pow(mass() / 0.5f, 0.45f), 0.5f, 2.0f);
        // massInertia = (mass / 0.5)^0.45 clamped to 0.5..2. A 0.5 kg craft gets 1. A 2 kg craft
        // gets about 1.87, which roughly halves its rate response.
        float resp = 1.0f - (float) Math.exp(
                -droneData.rotationResponsiveness / massInertia * dt);
        // Body rates approach the commanded rates exponentially and are stored for the next
        // substep and for sync.
        angVelRoll  += (targetRollRate  - angVelRoll)  * resp;
        angVelPitch += (targetPitchRate - angVelPitch) * resp;
        angVelYaw   += (targetYawRate   - angVelYaw)   * resp;

        // Post-multiplying applies the rate increments in the body frame, so pitch, yaw and roll
        // turn about the craft's own axes. Order: pitch, then yaw, then roll.
        org.joml.Quaternionf q = attitudeQuat(getYRot(), getXRot(), curRoll)
                .rotateX((float) Math.toRadians(angVelPitch * dt))
                .rotateY((float) Math.toRadians(-angVelYaw * dt))
                .rotateZ((float) Math.toRadians(angVelRoll * dt));
        return applyAttitude(q);
    }

    /** Attitude quaternion from yaw, pitch and roll in degrees: rotY(-yaw) * rotX(pitch) * rotZ(roll). */
    public static org.joml.Quaternionf attitudeQuat(float yawDeg, float pitchDeg, float rollDeg) {
        return new org.joml.Quaternionf()
                .rotateY((float) Math.toRadians(-yawDeg))
                .rotateX((float) Math.toRadians(pitchDeg))
                .rotateZ((float) Math.toRadians(rollDeg));
    }

    /** Decomposes an attitude into {yaw, pitch, roll} in degrees. */
    public static float[] decomposeAttitude(org.joml.Quaternionf q) {
        // JOML's mCR accessors are column then row, so m21 is row 1, column 2, which equals
        // −sin(pitch) for this rotation order. The clamp keeps asin from returning NaN when
        // rounding pushes the term past ±1.
        org.joml.Matrix3f m = new org.joml.Matrix3f().set(q);
        // Extraction of R = rotY(-yaw) * rotX(pitch) * rotZ(roll).
        float pitch = (float) Math.toDegrees(Math.asin(Mth.clamp(-m.m21(), -1.0f, 1.0f)));
        float yaw   = (float) -Math.toDegrees(Math.atan2(m.m20(), m.m22()));
        float roll  = (float)  Math.toDegrees(Math.atan2(m.m01(), m.m11()));
        return new float[]{ yaw, pitch, roll };
    }

    private float applyAttitude(org.joml.Quaternionf q) {
        float[] decomposed = decomposeAttitude(q);
        // Yaw is wrapped to −180..180. Pitch from asin always lies within −90..90. Roll from atan2
        // lies within −180..180.
        setYRot(normalizeYaw(decomposed[0]));
        setXRot(decomposed[1]);
        return decomposed[2];
    }

    private double getHeightAboveGround() {
        // Surface height of the block column under the drone. Beneath an overhang the result is
        // negative, which disables ground effect.
        int surfaceY = level().getHeight(
                Heightmap.Types.MOTION_BLOCKING,
                blockPosition().getX(), blockPosition().getZ());
        return getY() - surfaceY;
    }

    private void applyDrag(float dt) {
        Vec3 vel = getDeltaMovement();
        // Below 0.001 blocks/tick nothing is dragged, which also avoids projecting a zero vector.
        if (vel.length() <= 0.001) return;
        // Split velocity into the part along the body's up axis and the planar rest.
        org.joml.Quaternionf rot = attitudeQuat(getYRot(), getXRot(), bodyRoll());
        org.joml.Vector3f axis = new org.joml.Vector3f(0, 1, 0);
        rot.transform(axis);
        Vec3 upV = new Vec3(axis.x, axis.y, axis.z);
        double axialSpeed = vel.dot(upV);
        Vec3 axial = upV.scale(axialSpeed);
        Vec3 planar = vel.subtract(axial);
        // Falling along the axis meets less drag at low spool.
        double descentMult = Mth.lerp(motorSpool, FALL_DRAG_MULT, AXIAL_DRAG_MULT);
        double cdA = dragArea();
        // Only motion opposite the up axis, a fall along it, gets the reduced drag. At zero spool
        // the drag area drops to 29 %, at full spool to 95 %.
        double axialCdA = axialSpeed < 0.0 ? cdA * descentMult : cdA;
        setDeltaMovement(dragComponent(axial, axialCdA, dt)
                .add(dragComponent(planar, cdA * planarDragMult(), dt)));

        // Additional horizontal-only linear damping.
        double k = LINEAR_DAMP * org.zenremex.fpv.Config.DEV_DRAG_MULT.get();
        // The factor is floored at 0, so a large drag multiplier stops horizontal motion but never
        // reverses it. At the default multiplier, a full tick keeps 1 − 0.18 × 0.05 = 0.991.
        double hFactor = Math.max(0.0, 1.0 - k * dt);
        Vec3 dm = getDeltaMovement();
        setDeltaMovement(dm.x * hFactor, dm.y, dm.z * hFactor);
    }

    /**
     * Quadratic air drag on one velocity component over a substep, limited to half the
     * component's speed.
     */
    private Vec3 dragComponent(Vec3 v, double cdA, float dt) {
        double speed = v.length();
        if (speed < 1.0E-4) return v;
        double vMs = speed * 20.0;
        cdA *= org.zenremex.fpv.Config.DEV_DRAG_MULT.get();
        double dragAccel = 0.5 * AIR_DENSITY * cdA * vMs * vMs / mass();
        // The cap at half the component's speed keeps large steps or drag areas from reversing the
        // motion. For example, 20 m/s with cdA 0.01 and 0.5 kg gives 4.9 m/s², about 0.003
        // blocks/tick over a 0.0125 s substep.
        double drag = Math.min(dragAccel * dt * MS_TO_BT, speed * 0.5);
        return v.subtract(v.normalize().scale(drag));
    }

    // Airframe drag area plus loaded ordnance.
    private float dragArea() {
        return droneData.dragCoefficient
                + getPayloadAmmo() * CHARGE_CDA
                + getRocketAmmo() * ROCKET_CDA;
    }

    // Configured mass + any hung ordnance (each charge adds weight to the airframe).
    private float mass() {
        // Floored at 0.01 kg, since thrust, drag and inertia all divide by it.
        return Math.max(0.01f, droneData.mass
                + getPayloadAmmo() * CHARGE_MASS + getRocketAmmo() * ROCKET_MASS);
    }

    /** Motor power scaled by the server motor-power rule. */
    private float effMotorPower() {
        return droneData.motorPower * (float) org.zenremex.fpv.rules.ServerRule.MOTOR_POWER.value();
    }

    private void applyGravity(float dt) {
        // Velocity is limited after each gravity step, so every substep ends within MAX_SPEED.
        setDeltaMovement(getDeltaMovement().add(0, -GRAVITY * dt * MS_TO_BT, 0));
        limitVelocity();
    }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!level().isClientSide()) {
            // Unauthorised players are refused before ownership is claimed. The first player with
            // access to an unowned drone becomes its owner.
            if (!canPlayerAccess(player)) return InteractionResult.FAIL;
            claimOwner(player);
        }
        // Sneak-use handles ordnance and modes, and never starts a pilot session.
        if (player.isSecondaryUseActive()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.is(org.zenremex.fpv.item.ModItems.DROP_CHARGE.get())) {
                if (!level().isClientSide()) loadPayload(player, held);
                return InteractionResult.SUCCESS;
            }
            if (held.is(org.zenremex.fpv.item.ModItems.MINI_ROCKET.get())) {
                if (!level().isClientSide()) loadRockets(player, held);
                return InteractionResult.SUCCESS;
            }
            if (held.isEmpty()) {
                // Crouch + empty hand: unload any ordnance, otherwise cycle the autonomous mode.
                if (!level().isClientSide()) {
                    // An empty-hand sneak-use cycles the autonomous mode only when there is no
                    // ordnance to unload.
                    if (!unloadOrdnance(player)) cycleMode(player);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        // Autonomous drones are not piloted on use; they offer their own interaction or storage.
        if (autoMode.isAutonomous()) {
            if (!level().isClientSide() && !autonomousInteract(player)) openStorage(player);
            return InteractionResult.SUCCESS;
        }
        if (!level().isClientSide()) {
            // Not seated yet: start a pilot session.
            if (!hasPassenger(player)) {
                if (player instanceof ServerPlayer sp) startPilotSession(sp);
                return InteractionResult.SUCCESS;
            }
            // A seated pilot cycles the flight mode while armed.
            if (flightController.isArmed()) {
                cycleFlightMode(player);
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.PASS;
    }

    /** Starts a pilot session: riding with goggles, otherwise line-of-sight remote control. */
    public boolean startPilotSession(ServerPlayer player) {
        // Frame readiness and a transmitter are checked first. Goggles then choose the seated FPV
        // session; without goggles a free craft starts line-of-sight remote control.
        if (!isFlightReady()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "msg.fpv.airframe_incomplete"));
            return false;
        }
        if (!org.zenremex.fpv.item.RcLink.hasTransmitter(player)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "msg.fpv.need_transmitter"));
            return false;
        }
        if (org.zenremex.fpv.item.RcLink.hasGoggles(player)) return beginRidingControl(player);
        if (!hasAnyPilot() && canPlayerAccess(player)) {
            beginRemoteControl(player, false);
            return true;
        }
        return false;
    }

    /** Seats the player in the drone as its pilot, records their return point and leaves
     *  an operator dummy at the boarding position. */
    public boolean beginRidingControl(ServerPlayer player) {
        if (level().isClientSide() || hasAnyPilot() || !canPlayerAccess(player)) return false;
        // The return point is captured before mounting, because startRiding moves the player to
        // the rider position.
        var boardPos = safeReturn(player);
        // The seat is taken before ownership or session state changes, so a failed mount leaves
        // nothing behind.
        if (!player.startRiding(this, true, true)) return false;
        claimOwner(player);
        this.mountReturn = boardPos;
        PilotSessions.open(player, DroneEntity.this, boardPos);
        player.setInvisible(true);
        PilotSessions.syncFlagsToSelf(player);
        spawnDummy(player, boardPos.pos());
        return true;
    }

    /** On a player's dismount: close the session, make them visible again, remove the
     *  dummy and send them back to their return point. */
    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!level().isClientSide() && passenger instanceof ServerPlayer sp) {
            // Resolve home before the dummy is discarded, because pilotHome falls back to the
            // dummy's position.
            var home = pilotHome(this.mountReturn, sp);
            PilotSessions.close(sp);
            sp.setInvisible(false);
            PilotSessions.syncFlagsToSelf(sp);
            discardDummy();
            if (home != null) home.send(sp);
        }
    }

    /** The first passenger, if it is a living entity. */
    public LivingEntity getControllingPassenger() {
        Entity e = getFirstPassenger();
        return e instanceof LivingEntity le ? le : null;
    }

    /** Only players with access may ride. */
    protected boolean canRide(Entity entity) { return entity instanceof Player p && canPlayerAccess(p); }

    /** Places the rider's eye at the drone's camera height, slightly forward along the yaw. */
    @Override protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (hasPassenger(passenger)) {
            double yaw = Math.toRadians(getYRot());
            boolean showProps = this instanceof RacingDroneEntity || this instanceof RemoteRacingDroneEntity
                    || this instanceof KamikazeDroneEntity;
            // Camera offset along the yaw as a fraction of the hitbox width: 2 % on the listed
            // frames, 15 % otherwise.
            double forward = getBbWidth() * (showProps ? 0.02D : 0.15D);
            double x = getX() - Math.sin(yaw) * forward;
            double z = getZ() + Math.cos(yaw) * forward;
            double camFrac = org.zenremex.fpv.Config.FPV_CAMERA_HEIGHT.get();
            double cameraY = getY() + getBbHeight() * camFrac - passenger.getEyeHeight();
            moveFunction.accept(passenger, x, cameraY, z);
        }
    }

    @Override public boolean isPickable() { return true; }

    /** Hitbox scaled by the dev config, with the eye at camera height. */
    @Override public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions d = super.getDimensions(pose);
        float s = org.zenremex.fpv.Config.DEV_HITBOX_SCALE.get().floatValue();
        return withCameraEye(EntityDimensions.scalable(d.width() * s, d.height() * s));
    }

    /** Shifts the hitbox vertically by the dev config offset. */
    @Override protected AABB makeBoundingBox(Vec3 pos) {
        return super.makeBoundingBox(pos)
                .move(0, org.zenremex.fpv.Config.DEV_HITBOX_Y_OFFSET.get(), 0);
    }

    @Override public boolean isPushable() { return false; }

    /** Dismount at the point recorded when the pilot boarded, else above this craft. */
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return mountReturn != null ? mountReturn.pos() : position().add(0, 1.5, 0);
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Rules are applied in order. NO_DAMAGE blocks only non-player sources. The seated pilot
        // cannot hit their own craft. Players need access rights.
        if (isInvulnerableToBase(source)) return false;
        if (org.zenremex.fpv.rules.ServerRule.NO_DAMAGE.on() && !(source.getEntity() instanceof Player)) {
            return false;
        }
        if (source.getEntity() instanceof Player p && hasPassenger(p)) return false;
        if (!isAuthorizedPlayerDamage(source)) return false;

        boolean isExplosion = source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION);
        // Player hits give the craft to the player, other sources drop it, and explosions destroy
        // it with no item.
        if (!isExplosion && source.getEntity() instanceof Player p) {
            unloadOrdnance(p);
            CraftPickup.giveTo(p, getDropStack());
        } else if (!isExplosion) {
            spawnAtLocation(level, getDropStack());
        }
        discard();
        return true;
    }

    protected Item getDropItem() { return ModItems.CINEWHOOP.get(); }

    protected ItemStack getDropStack() {
        ItemStack stack = new ItemStack(getDropItem());
        net.minecraft.nbt.CompoundTag persistent = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.CompoundTag batteryTag = new net.minecraft.nbt.CompoundTag();
        battery.save(batteryTag);
        persistent.put("Battery", batteryTag);
        if (companionOwnerId != null) {
            persistent.store("CompanionOwner", net.minecraft.core.UUIDUtil.CODEC, companionOwnerId);
        }
        net.minecraft.world.item.component.CustomData.update(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, tag -> tag.merge(persistent));
        return stack;
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(DATA_ROLL, input.getFloatOr("Roll", 0f));
        input.read("Battery", net.minecraft.nbt.CompoundTag.CODEC).ifPresent(battery::load);
        // Loading a saved mode always disarms. A mode this frame does not offer is replaced by the
        // default, so a heavy-lift craft never loads into ACRO.
        input.getInt("FlightMode").ifPresent(mode -> {
            radioFailsafe.forceDisarm();
            flightController.armed = false;
            entityData.set(DATA_ARMED, false);
            FlightMode saved = FlightMode.byOrdinal(mode);
            flightController.setMode(availableModes().contains(saved) ? saved : defaultFlightMode());
        });
        // The saved camera angle is only trusted from saves marked with CamV2.
        if (input.getBooleanOr("CamV2", false)) {
            entityData.set(DATA_CAMERA_ANGLE, input.getFloatOr("CameraAngle", entityData.get(DATA_CAMERA_ANGLE)));
        }
        entityData.set(DATA_RATE_PITCH, input.getFloatOr("RatePitch", entityData.get(DATA_RATE_PITCH)));
        entityData.set(DATA_RATE_ROLL, input.getFloatOr("RateRoll", entityData.get(DATA_RATE_ROLL)));
        entityData.set(DATA_RATE_YAW, input.getFloatOr("RateYaw", entityData.get(DATA_RATE_YAW)));
        input.getString("LinkCode").ifPresent(code -> entityData.set(DATA_LINK_CODE, code));
        // Saved ammo is clamped to the global maxima, 0..4 charges and 0..6 rockets, not to this
        // frame's capacity.
        input.getInt("PayloadAmmo")
                .ifPresent(n -> entityData.set(DATA_PAYLOAD_AMMO, Math.max(0, Math.min(MAX_PAYLOAD, n))));
        input.getInt("RocketAmmo")
                .ifPresent(n -> entityData.set(DATA_ROCKET_AMMO, Math.max(0, Math.min(MAX_ROCKETS, n))));
        // Without an AutoMode entry, a true Follow flag maps to FOLLOW, otherwise OFF.
        autoMode = input.getInt("AutoMode").map(DroneMode::byOrdinal)
                .orElse(input.getBooleanOr("Follow", false) ? DroneMode.FOLLOW : DroneMode.OFF);
        input.getLong("Anchor").ifPresent(p -> anchor = net.minecraft.core.BlockPos.of(p));
        input.read("CompanionOwner", net.minecraft.core.UUIDUtil.CODEC).ifPresent(id -> companionOwnerId = id);
        mountReturn = input.read("MountReturn", PilotReturn.CODEC).orElse(null);
        stationReturn = input.read("StationReturn", PilotReturn.CODEC).orElse(null);
        // Sync the flight mode last, after the FlightMode entry may have replaced it.
        entityData.set(DATA_FLIGHT_MODE, flightController.getMode().ordinal());
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Roll", entityData.get(DATA_ROLL));
        net.minecraft.nbt.CompoundTag batteryTag = new net.minecraft.nbt.CompoundTag();
        battery.save(batteryTag);
        output.store("Battery", net.minecraft.nbt.CompoundTag.CODEC, batteryTag);
        output.putBoolean("Armed", flightController.armed);
        output.putInt("FlightMode", flightController.getMode().ordinal());
        output.putBoolean("ModeV2", true);
        output.putFloat("CameraAngle", entityData.get(DATA_CAMERA_ANGLE));
        output.putBoolean("CamV2", true);
        output.putFloat("RatePitch", entityData.get(DATA_RATE_PITCH));
        output.putFloat("RateRoll", entityData.get(DATA_RATE_ROLL));
        output.putFloat("RateYaw", entityData.get(DATA_RATE_YAW));
        output.putString("LinkCode", entityData.get(DATA_LINK_CODE));
        output.putInt("PayloadAmmo", getPayloadAmmo());
        output.putInt("RocketAmmo", getRocketAmmo());
        output.putInt("AutoMode", autoMode.ordinal());
        if (anchor != null) output.putLong("Anchor", anchor.asLong());
        output.storeNullable("CompanionOwner", net.minecraft.core.UUIDUtil.CODEC, companionOwnerId);
        output.storeNullable("MountReturn", PilotReturn.CODEC, mountReturn);
        output.storeNullable("StationReturn", PilotReturn.CODEC, stationReturn);
    }

    /** Snapshot of the pilot's return position. */
    protected PilotReturn safeReturn(ServerPlayer p) {
        return PilotReturn.capture(p, DroneEntity.this);
    }

    /** Where the pilot returns to: the stored point, else the operator dummy, else the
     *  pilot's session home. */
    private PilotReturn pilotHome(PilotReturn stored, ServerPlayer pilot) {
        if (stored != null) return stored;
        if (dummyId != null && level() instanceof ServerLevel sl
                && sl.getEntity(dummyId) instanceof OperatorDummyEntity dummy) {
            return PilotReturn.at(dummy);
        }
        return pilot == null ? null : PilotSessions.home(pilot);
    }

    private float clampPitch(float pitch) { return Math.max(-85.0F, Math.min(85.0F, pitch)); }

    private float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    private float clamp01(float v) { return Math.max(0.0F, Math.min(1.0F, v)); }

    private float applyDeadband(float v, float threshold) { return Math.abs(v) < threshold ? 0.0F : v; }

    private org.zenremex.fpv.flight.RadioFailsafe.Policy radioPolicy() {
        return new org.zenremex.fpv.flight.RadioFailsafe.Policy(
                org.zenremex.fpv.CommonConfig.RADIO_PACKET_TIMEOUT_TICKS.get(),
                org.zenremex.fpv.CommonConfig.RADIO_FAILSAFE_HOLD_TICKS.get(),
                org.zenremex.fpv.CommonConfig.RADIO_FAILSAFE_NEUTRAL_TICKS.get(),
                org.zenremex.fpv.CommonConfig.RADIO_RECOVERY_PACKETS.get(),
                org.zenremex.fpv.CommonConfig.RADIO_ARM_THROTTLE_MAXIMUM.get().floatValue());
    }

    private void updateRssi(ServerPlayer pilot) {
        if (!org.zenremex.fpv.rules.ServerRule.RADIO.on()) {
            baseRssi = rssi = 1.0f;
            radioInterference.clear();
            return;
        }
        // RSSI is sampled only every RADIO_RSSI_UPDATE_TICKS ticks. Between samples rssi keeps its
        // last value, apart from interference refreshes.
        if (++rssiUpdateTick < org.zenremex.fpv.CommonConfig.RADIO_RSSI_UPDATE_TICKS.get())
            return;
        rssiUpdateTick = 0;
        // For an FPV remote pilot with a station return point, the signal is measured from one
        // block above it; otherwise from the pilot's eyes.
        Vec3 source = remotePilotId != null && remoteFpv && stationReturn != null
                ? stationReturn.pos().add(0.0, 1.0, 0.0) : pilot.getEyePosition();
        double range = org.zenremex.fpv.CommonConfig.RADIO_BASE_RANGE.get()
                * radioRangeMultiplier();
        // Signal falls off linearly to zero at the range, floored at 1 block. For example, with
        // range 200 at 50 blocks the sample is 0.75.
        float sample = clamp01((float) (1.0 - position().distanceTo(source) / Math.max(1.0, range)));
        if (sample > 0.0f && level().clip(new ClipContext(getEyePosition(), source,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() != HitResult.Type.MISS) {
            // A blocked line of sight scales the sample by the configured penalty. The clip is
            // skipped when the sample is already 0.
            sample *= org.zenremex.fpv.CommonConfig.RADIO_LOS_PENALTY.get().floatValue();
        }
        float alpha = org.zenremex.fpv.CommonConfig.RADIO_RSSI_EMA_ALPHA.get().floatValue();
        // Exponential moving average. An alpha of 0.2 moves baseRssi a fifth of the way toward
        // each new sample.
        baseRssi += (sample - baseRssi) * alpha;
        baseRssi = clamp01(baseRssi);
        refreshRadioInterference();
    }

    /** Apply an interference source to this receiver for a limited time. */
    public void applyRadioInterference(long sourceId, float strength, int durationTicks) {
        if (!org.zenremex.fpv.rules.ServerRule.RADIO.on() || level().isClientSide() || !Float.isFinite(strength)
                || strength <= 0.0f || durationTicks <= 0 || isRadioInterferenceBypassed()) return;
        float boundedStrength = clamp01(strength);
        // Duration is capped at 400 ticks. A repeat from the same source id replaces its entry
        // instead of stacking.
        long expiresAt = level().getGameTime() + Math.min(durationTicks, 400);
        radioInterference.put(sourceId, new ActiveRadioInterference(boundedStrength, expiresAt));
        refreshRadioInterference();
    }

    private void refreshRadioInterference() {
        long now = level().getGameTime();
        // Expired sources are dropped first. Only the strongest remaining source affects the link.
        radioInterference.values().removeIf(expired -> expired.expiresAt() <= now);
        float strength = 0.0f;
        for (ActiveRadioInterference interference : radioInterference.values()) {
            strength = Math.max(strength, interference.strength());
        }
        rssi = isRadioInterferenceBypassed() ? baseRssi : AntiDronePolicy.applyToRssi(baseRssi, strength);
    }

    private boolean isRadioReceptionBlocked() {
        if (!org.zenremex.fpv.rules.ServerRule.RADIO.on()) return false;
        refreshRadioInterference();
        // Packets are dropped only while some interference is active. A weak signal from distance
        // alone never blocks reception.
        return !radioInterference.isEmpty() && !isRadioInterferenceBypassed()
                && rssi <= org.zenremex.fpv.CommonConfig.JAMMER_PACKET_LOSS_RSSI.get().floatValue();
    }

    private boolean isRadioInterferenceBypassed() {
        ServerPlayer operator = getRadioOperator();
        ServerPlayer owner = resolveCompanionOwner();
        // Interference is bypassed when either the current operator or the online owner is in
        // creative or has gamemaster permission.
        return isPrivilegedRadioPlayer(operator) || isPrivilegedRadioPlayer(owner);
    }

    private static boolean isPrivilegedRadioPlayer(ServerPlayer player) {
        return player != null && (player.isCreative()
                || player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER));
    }

    protected float radioRangeMultiplier() {
        return org.zenremex.fpv.CommonConfig.RADIO_DEFAULT_VTX_RANGE_MULTIPLIER.get().floatValue();
    }

    private void limitVelocity() {
        Vec3 vel = getDeltaMovement();
        double max = org.zenremex.fpv.rules.ServerRule.MAX_SPEED.value() / 20.0;
        if (vel.lengthSqr() > max * max) {
            setDeltaMovement(vel.scale(max / vel.length()));
        }
    }

    private float getBatteryPowerFactor() {
        if (!org.zenremex.fpv.rules.ServerRule.BATTERY.on()) return 1f;
        // Clients have no live battery state, so they read the synced percentage.
        float charge = level().isClientSide()
                ? entityData.get(DATA_BATTERY) : battery.getPercentRemaining();
        // Resting voltage factor runs from 0.35 at an empty pack to 1.0 when full.
        float rest = 0.35f + charge * 0.65f;
        // Voltage sag under high spool, stronger on a draining pack.
        float sag = VOLTAGE_SAG_FULL_STICK * motorSpool * motorSpool * (1.6f - 0.6f * charge);
        // The sag factor is floored at 0.3. At full spool a full pack sags 7 %, giving 0.93. An
        // empty pack sags 11.2 % on its 0.35 rest, giving about 0.31.
        return rest * Math.max(0.3f, 1.0f - sag);
    }

    private float normalizeYaw(float yaw) {
        while (yaw > 180f) yaw -= 360f;
        while (yaw < -180f) yaw += 360f;
        return yaw;
    }

    public float getRoll() { return displayRoll; }

    public float getPrevRoll() { return rollO; }

    public float getSyncedRoll() { return entityData.get(DATA_ROLL); }

    public boolean isFollowing() { return autoMode.isAutonomous(); }

    public DroneMode getAutoMode() { return autoMode; }

    public void setRecalled(boolean value) {
        this.recalled = value;
        if (value) autoTarget = null;  // Drop any pursuit on recall.
    }

    /** Sets the guard/patrol anchor. */
    public void setGuardAnchor(net.minecraft.core.BlockPos pos) { this.anchor = pos; }

    /** Remaining pack charge as 0..1. */
    public float batteryCharge() { return battery.getPercentRemaining(); }

    /** Item form of this drone, keeping its battery charge and owner. */
    public ItemStack toItemStack() { return getDropStack(); }

    /** Firmware for autonomous modes; the base drone has none. */
    public org.zenremex.fpv.component.FirmwareType firmware() { return null; }

    // Access: the owner, allies of the owner, or anyone while unowned.
    public boolean canPlayerAccess(Player p) {
        // An unowned drone is open to everyone. The owner matches by UUID even while offline.
        if (companionOwnerId == null || companionOwnerId.equals(p.getUUID())) return true;
        ServerPlayer owner = resolveCompanionOwner();
        // Allies are checked both ways, and only against an owner who is online and in this level.
        // Allies of an absent owner are refused.
        return owner != null && (owner.isAlliedTo(p) || p.isAlliedTo(owner));
    }

    public void claimOwner(Player p) {
        if (!level().isClientSide() && companionOwnerId == null) {
            companionOwnerId = p.getUUID();
        }
    }

    protected boolean isAuthorizedPlayerDamage(DamageSource source) {
        return !(source.getEntity() instanceof Player player) || canPlayerAccess(player);
    }

    /** Hook for subclasses handling use while autonomous; returns whether it was handled. */
    protected boolean autonomousInteract(Player p) { return false; }

    public void cycleMode(Player p) {
        if (!isFlightReady()) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "msg.fpv.airframe_incomplete"));
            return;
        }
        // Autonomous modes need firmware.
        org.zenremex.fpv.component.FirmwareType fw = firmware();
        if (fw == null) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "msg.fpv.mode_needs_firmware"));
            return;
        }
        setAutoMode(fw.next(autoMode), p);
    }

    public void setAutoMode(DroneMode mode, Player p) {
        autoMode = mode;
        autoTarget = null;
        if (mode.isAutonomous()) {
            claimOwner(p);
            // Anchored modes hold the current block position.
            if (mode.isAnchored()) anchor = blockPosition();
            playSound(org.zenremex.fpv.sound.ModSounds.ARM.get(), 0.7f, 1.8f);
        }
        if (p != null) p.sendOverlayMessage(Component.translatable(
                "msg.fpv.mode_set", Component.translatable(mode.translationKey())));
    }

    private ServerPlayer resolveCompanionOwner() {
        if (companionOwnerId == null || level().getServer() == null) return null;
        ServerPlayer p = level().getServer().getPlayerList().getPlayer(companionOwnerId);
        // Only an owner online, not removed and in this drone's level counts.
        return p != null && !p.isRemoved() && p.level() == level() ? p : null;
    }

    /**
     * Autonomous flight: hold a station (behind the owner's shoulder, or around the anchor in
     * anchored modes) and, with a target, fly to its engage point. When the battery empties
     * it drops to idleFallback.
     */
    private void autonomousTick(ServerPlayer owner) {
        flightController.armed = true;
        // Autonomous flight uses a fixed 55 % throttle for spool and battery drain. Motion itself
        // is set directly below.
        throttleInput = 0.55f;
        spoolMotors(throttleInput, 0.05f);
        if (org.zenremex.fpv.rules.ServerRule.BATTERY.on()) battery.tick(throttleInput, 1.0f);

        // Checked after draining this tick, so the empty tick already falls back to idle.
        if (org.zenremex.fpv.rules.ServerRule.BATTERY.on() && battery.isEmpty()) {
            idleFallback();
            return;
        }

        // Only hostile-engaging modes and patrol look for targets.
        if (!recalled && (autoMode.engagesHostiles() || autoMode == DroneMode.PATROL)) {
            refreshAutoTarget(owner);
        }

        // Station priority: the target's engage point, then the anchor in anchored modes, then the
        // owner's shoulder.
        Vec3 station = autoTarget != null ? engagePoint(autoTarget)
                : autoMode.isAnchored() ? anchorStation(owner) : shoulderStation(owner);
        Vec3 to = station.subtract(position());
        double dist = to.length();

        // Far from its station outside anchored modes: snap back rather than chase.
        if (dist > 24.0 && !autoMode.isAnchored()) {
            setPos(station.x, station.y, station.z);
            setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Chase the station with capped speed, bleeding the old velocity so it eases in.
        double speed = autoTarget != null ? 1.4 : 0.9;
        // Approach speed eases in within a few blocks. At 2 blocks the speed is min(0.9, 0.44) =
        // 0.44 blocks/tick. The old velocity keeps 62 % each tick.
        Vec3 targetVel = dist > 0.05 ? to.scale(Math.min(speed, dist * 0.22) / dist) : Vec3.ZERO;
        setDeltaMovement(getDeltaMovement().scale(0.62).add(targetVel.scale(0.38)));

        // Face the target when engaging, else take the owner's heading.
        Vec3 look = autoTarget != null ? autoTarget.position() : null;
        // atan2(−dx, dz) gives the game's yaw convention, where 0 faces +z.
        setYRot(look != null
                ? normalizeYaw((float) Math.toDegrees(Math.atan2(position().x - look.x, look.z - position().z)))
                : normalizeYaw(owner.getYRot()));
        setXRot(0f);
        entityData.set(DATA_ROLL, entityData.get(DATA_ROLL) * 0.8f);

        companionAttackTick(owner);
        if (autoTarget != null) autoEngageTick(owner, autoTarget);

        // Re-checked because companion attacks and ramming may have drained the pack this tick.
        if (org.zenremex.fpv.rules.ServerRule.BATTERY.on() && battery.isEmpty()) idleFallback();
    }

    /** Station point near the owner's shoulder, depending on whether they sneak or move. */
    private Vec3 shoulderStation(ServerPlayer owner) {
        double yawRad = Math.toRadians(owner.getYRot());
        Vec3 fwd = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // Sneaking: in front of the owner's eyes.
        if (owner.isShiftKeyDown()) {
            return owner.getEyePosition().add(fwd.scale(1.1)).add(0.0, -0.20, 0.0);
        }
        // Standing still: low at the right side, a little forward.
        // Moving, flying or riding: higher, right and behind.
        boolean moving = owner.getDeltaMovement().horizontalDistanceSqr() > 0.006D
                || owner.isFallFlying() || owner.isPassenger();
        // A horizontal speed of 0.006 squared is about 0.077 blocks/tick. Anything above it,
        // gliding or riding, counts as moving.
        if (!moving) return owner.position()
                .add(right.scale(0.85))
                .add(fwd.scale(0.55))
                .add(0.0, 1.35, 0.0);
        return owner.position().add(right.scale(1.4)).subtract(fwd.scale(1.0)).add(0.0, 1.9, 0.0);
    }

    /** Hold above the anchor, or circle it slowly in patrol mode (a recalled drone comes home). */
    private Vec3 anchorStation(ServerPlayer owner) {
        if (anchor == null) anchor = blockPosition();
        Vec3 center = Vec3.atCenterOf(anchor).add(0, 2.0, 0);
        if (autoMode != DroneMode.PATROL || recalled) return center;
        // The phase advances 0.02 rad per tick, so one circle takes about 314 ticks. The height
        // bobs ±1.5 blocks at 0.7 times that rate.
        patrolPhase += 0.02f;
        return center.add(Math.cos(patrolPhase) * PATROL_RADIUS,
                Math.sin(patrolPhase * 0.7f) * 1.5,
                Math.sin(patrolPhase) * PATROL_RADIUS);
    }

    /** Hover a standoff distance out from the target, above its body. */
    private Vec3 engagePoint(LivingEntity target) {
        // Short lead, clamped to 1.5 blocks.
        Vec3 lead = target.position().add(clampLength(target.getDeltaMovement().scale(6.0), 1.5));
        Vec3 away = position().subtract(lead);
        away = new Vec3(away.x, 0, away.z);
        // Directly above the target the horizontal offset is undefined, so +x is used.
        if (away.lengthSqr() < 1.0e-4) away = new Vec3(1, 0, 0);
        return lead.add(away.normalize().scale(ENGAGE_STANDOFF)).add(0, target.getBbHeight() * 0.85, 0);
    }

    private static Vec3 clampLength(Vec3 v, double max) {
        double len = v.length();
        return len <= max ? v : v.scale(max / len);
    }

    private void refreshAutoTarget(ServerPlayer owner) {
        Vec3 post = autoMode.isAnchored() && anchor != null ? Vec3.atCenterOf(anchor) : owner.position();
        // A target is dropped when dead, removed, or more than 30 blocks (900 squared) from the
        // post.
        if (autoTarget != null && (autoTarget.isRemoved() || !autoTarget.isAlive()
                || autoTarget.distanceToSqr(post) > 900.0)) {
            autoTarget = null; // Lost it (dead, or too far from the post).
        }
        // Scans run every 10 ticks. A kept target is still checked for loss every tick.
        if (--targetScanCooldown > 0) return;
        targetScanCooldown = 10;
        org.zenremex.fpv.component.FirmwareType fw = firmware();
        if (fw == null || (!fw.canFight() && !fw.marksTargets())) return;
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        // The box query is a 40 × 20 × 40 prefilter. Targets must then lie within 20 blocks (400
        // squared) of the post, and the nearest to the drone wins.
        for (Monster m : level().getEntitiesOfClass(Monster.class, AABB.ofSize(post, 40, 20, 40))) {
            if (!m.isAlive() || isCompanionAlly(owner, m)
                    || m.distanceToSqr(post) > 400.0) continue;
            // Mark hostiles in range.
            if (fw.marksTargets())
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                        MARK_DURATION, 0, false, false));
            double d = m.distanceToSqr(this);
            if (d < bestSqr) { bestSqr = d; best = m; }
        }
        // Marking-only firmware highlights hostiles but never gets a target to chase.
        autoTarget = fw.canFight() ? best : null;
    }

    private void autoEngageTick(ServerPlayer owner, LivingEntity target) {
        // After a ram the cooldown lasts 20 ticks, during which no reach or energy check runs.
        if (ramCooldown > 0) { ramCooldown--; return; }
        double reach = ENGAGE_STANDOFF + target.getBbWidth() + getBbWidth();
        // Energy is drawn only once the target is in reach, so chasing alone costs none.
        if (distanceToSqr(target) > reach * reach
                || !consumeCompanionWeaponEnergy(1.5f)) return;
        target.hurt(damageSources().mobAttack(owner), RAM_DAMAGE);
        target.knockback(0.4, position().x - target.getX(), position().z - target.getZ(),
                damageSources().mobAttack(owner), RAM_DAMAGE);
        ramCooldown = 20;
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.6f);
    }

    /** Hook for subclasses with their own autonomous attacks. */
    protected void companionAttackTick(ServerPlayer owner) {}

    public LivingEntity autoTarget() { return autoTarget; }

    protected boolean isCompanionAlly(ServerPlayer owner, LivingEntity target) {
        return target == owner || owner.isAlliedTo(target) || target.isAlliedTo(owner);
    }

    protected boolean canHitCompanionTarget(Entity entity) {
        if (companionOwnerId == null || !(entity instanceof LivingEntity target)) return true;
        ServerPlayer owner = resolveCompanionOwner();
        return owner == null || !isCompanionAlly(owner, target);
    }

    protected boolean consumeCompanionWeaponEnergy(float powerFactor) {
        if (!org.zenremex.fpv.rules.ServerRule.BATTERY.on()) return true;
        if (battery.isEmpty()) return false;
        // A companion weapon draws from the pack like a full-throttle tick scaled by powerFactor.
        battery.tick(1.0f, powerFactor);
        return true;
    }

    protected boolean openStorage(Player p) { return false; }

    // ── Drop payload ─────────────────────────────────────────────
    // Sneak + use with drop charges loads them; firePayload releases one beneath the drone
    // with the drone's momentum.

    public int getPayloadAmmo() { return entityData.get(DATA_PAYLOAD_AMMO); }

    public int getRocketAmmo() { return entityData.get(DATA_ROCKET_AMMO); }

    public int getAckSeq() { return entityData.get(DATA_ACK_SEQ); }

    public float getServerMspt() {
        // Stored in tenths of ms, so 523 reads as 52.3.
        return entityData.get(DATA_SRV_MSPT) / 10.0F;
    }

    /** Maximum drop charges for this frame; 0 = none. Subclasses override. */
    protected int payloadCapacity() { return liftLimitedPayload(); }

    /** Whether this frame has a payload bay at all. */
    protected boolean hasPayloadBay() { return true; }

    /** Spare lift in kg while keeping the minimum payload thrust-to-weight ratio. */
    public float warheadCapacityKg() {
        // 15.696 = GRAVITY × MIN_PAYLOAD_TWR (9.81 × 1.6). Motor power over it is the largest mass
        // that still leaves a 1.6 thrust-to-weight ratio.
        return Math.max(0.0F, effMotorPower() / (GRAVITY * MIN_PAYLOAD_TWR) - droneData.mass);
    }

    /** Charges the frame can lift while keeping the minimum payload thrust-to-weight ratio. */
    protected final int liftLimitedPayload() {
        float spare = effMotorPower() / (GRAVITY * MIN_PAYLOAD_TWR) - droneData.mass;
        // Uses the bare frame mass. With an effective motor power of 20 and a 0.9 kg frame, spare
        // = 20 / 15.696 − 0.9 ≈ 0.37 kg, which gives 3 charges. The result is never more than 4.
        return Math.max(0, Math.min(MAX_PAYLOAD, (int) (spare / CHARGE_MASS)));
    }

    private void loadPayload(Player p, ItemStack held) {
        if (payloadCapacity() <= 0) {
            p.sendOverlayMessage(Component.translatable(hasPayloadBay()
                    ? "msg.fpv.payload_too_heavy" : "msg.fpv.payload_no_bay"));
            return;
        }
        int space = payloadCapacity() - getPayloadAmmo();
        if (space <= 0) {
            p.sendOverlayMessage(Component.translatable("msg.fpv.payload_full"));
            return;
        }
        // Only as many items as fit are taken. Creative players keep their stack.
        int take = Math.min(space, held.getCount());
        entityData.set(DATA_PAYLOAD_AMMO, getPayloadAmmo() + take);
        if (!p.getAbilities().instabuild) held.shrink(take);
        p.sendOverlayMessage(Component.translatable("msg.fpv.payload_loaded",
                getPayloadAmmo(), payloadCapacity()));
        playSound(org.zenremex.fpv.sound.ModSounds.PAYLOAD_RELEASE.get(), 0.6f, 1.4f);
    }

    /** Subclasses with a rocket pod override; the base craft has none. */
    public int rocketCapacity() { return 0; }

    /** Whether this frame carries a dart gun. */
    public boolean hasDartGun() { return false; }

    /** Loads held mini-rockets into the pod up to its capacity. */
    private void loadRockets(Player p, ItemStack held) {
        if (rocketCapacity() <= 0) {
            p.sendOverlayMessage(Component.translatable("msg.fpv.rocket_no_pod"));
            return;
        }
        int space = rocketCapacity() - getRocketAmmo();
        if (space <= 0) {
            p.sendOverlayMessage(Component.translatable("msg.fpv.rocket_full"));
            return;
        }
        int take = Math.min(space, held.getCount());
        entityData.set(DATA_ROCKET_AMMO, getRocketAmmo() + take);
        if (!p.getAbilities().instabuild) held.shrink(take);
        p.sendOverlayMessage(Component.translatable("msg.fpv.rocket_loaded",
                getRocketAmmo(), rocketCapacity()));
        playSound(org.zenremex.fpv.sound.ModSounds.PAYLOAD_RELEASE.get(), 0.6f, 1.2f);
    }

    /** Unload all loaded rockets and charges back to the player as items. Returns whether
     *  anything was unloaded. */
    private boolean unloadOrdnance(Player p) {
        int rockets = getRocketAmmo(), charges = getPayloadAmmo();
        if (rockets <= 0 && charges <= 0) return false;
        if (rockets > 0) {
            entityData.set(DATA_ROCKET_AMMO, 0);
            giveBack(p, new ItemStack(org.zenremex.fpv.item.ModItems.MINI_ROCKET.get(), rockets));
        }
        if (charges > 0) {
            entityData.set(DATA_PAYLOAD_AMMO, 0);
            giveBack(p, new ItemStack(org.zenremex.fpv.item.ModItems.DROP_CHARGE.get(), charges));
        }
        p.sendOverlayMessage(Component.translatable("msg.fpv.ordnance_unloaded", rockets, charges));
        playSound(org.zenremex.fpv.sound.ModSounds.PAYLOAD_RELEASE.get(), 0.6f, 0.9f);
        return true;
    }

    /** Give a stack back to the pilot, dropping it if the inventory is full. */
    private void giveBack(Player p, ItemStack stack) {
        // Whatever does not fit the inventory is dropped at the player.
        if (!p.addItem(stack)) p.drop(stack, false, Prediction.SERVER_ONLY);
    }

    /** Fire a rocket, or a dart if the frame has a dart gun, along the camera direction,
     *  inheriting the drone's momentum. */
    public void fireWeapon(ServerPlayer pilot) {
        if (level().isClientSide() || !canPlayerAccess(pilot)) return;
        if (weaponCooldown > 0) return;
        // A rocket pod takes priority. A frame with both fires only rockets.
        if (rocketCapacity() > 0) {
            boolean infinite = org.zenremex.fpv.rules.ServerRule.INFINITE_AMMO.on();
            // With INFINITE_AMMO on, rockets neither need ammo nor use it.
            if (!infinite && getRocketAmmo() <= 0) {
                pilot.sendOverlayMessage(Component.translatable("msg.fpv.rocket_empty"));
                return;
            }
            if (!infinite) entityData.set(DATA_ROCKET_AMMO, getRocketAmmo() - 1);
            weaponCooldown = WEAPON_COOLDOWN;
            launchProjectile(pilot, new MiniRocketEntity(level(), getX(), getY(), getZ()), 2.6f, 0.6f);
            playSound(org.zenremex.fpv.sound.ModSounds.WARHEAD_ARM.get(), 1.0f, 1.5f);
            return;
        }
        if (hasDartGun()) {
            if (!consumeCompanionWeaponEnergy(DART_SHOT_POWER)) return;
            weaponCooldown = WEAPON_COOLDOWN;
            Arrow dart = new Arrow(level(), getX(), getY(), getZ(), new ItemStack(Items.ARROW), null);
            dart.setBaseDamage(2.0);
            dart.pickup = AbstractArrow.Pickup.DISALLOWED;
            launchProjectile(pilot, dart, 2.6f, 0.6f);
            playSound(org.zenremex.fpv.sound.ModSounds.DART.get(), 0.7f, 1.7f);
            return;
        }
        pilot.sendOverlayMessage(Component.translatable("msg.fpv.no_weapon"));
    }

    /** Spawn a projectile ahead of the airframe along the camera direction, carrying its momentum. */
    private void launchProjectile(ServerPlayer pilot, Projectile projectile, float speed, float inaccuracy) {
        // The camera tilt is a rotation about the body's x axis, negated to match the camera's
        // up-tilt convention. Local +z is forward.
        org.joml.Quaternionf aim = attitudeQuat(getYRot(), getXRot(), bodyRoll())
                .rotateX((float) Math.toRadians(-getCameraAngle()));
        org.joml.Vector3f fwd = aim.transform(new org.joml.Vector3f(0, 0, 1));
        Vec3 dir = new Vec3(fwd.x, fwd.y, fwd.z).normalize();
        // Spawn point: 0.6 blocks ahead along the aim, 30 % of the hitbox height up.
        Vec3 muzzle = position().add(dir.scale(0.6)).add(0, getBbHeight() * 0.3, 0);
        projectile.setPos(muzzle.x, muzzle.y, muzzle.z);
        projectile.setOwner(pilot);
        projectile.shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
        // The drone's velocity is added after shoot(), so the projectile's own speed stays
        // relative to the airframe.
        projectile.setDeltaMovement(projectile.getDeltaMovement().add(getDeltaMovement()));
        level().addFreshEntity(projectile);
    }

    /** Authoritatively spawn and throw one drop charge beneath the drone. */
    public void firePayload(ServerPlayer pilot) {
        if (level().isClientSide() || !canPlayerAccess(pilot)) return;
        // Infinite ammo applies only to frames that have a payload capacity.
        boolean infinite = org.zenremex.fpv.rules.ServerRule.INFINITE_AMMO.on() && payloadCapacity() > 0;
        if (!infinite && getPayloadAmmo() <= 0) {
            pilot.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                    "msg.fpv.payload_empty"));
            return;
        }
        // The empty check comes before the cooldown, so an empty magazine always reports, even
        // during the cooldown.
        if (payloadCooldown > 0) return;
        payloadCooldown = FIRE_COOLDOWN;
        if (!infinite) entityData.set(DATA_PAYLOAD_AMMO, getPayloadAmmo() - 1);

        // Slightly below the drone's body.
        double bx = getX(), by = getY() - getBbHeight() * 0.5 - 0.10, bz = getZ();
        DropChargeEntity charge = new DropChargeEntity(level(), bx, by, bz);
        charge.setOwner(pilot);
        // Inherit the drone's horizontal momentum and never start upward.
        Vec3 vel = getDeltaMovement();
        charge.setDeltaMovement(vel.x, Math.min(vel.y, 0.0) - 0.10, vel.z);
        level().addFreshEntity(charge);
        level().playSound(null, bx, by, bz, org.zenremex.fpv.sound.ModSounds.WARHEAD_ARM.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Client-predicted stick inputs from the local pilot. */
    public float getPredThrottle() { return predThrottle; }

    public float getSoundThrottle() {
        // While local inputs are fresh, sound follows the stick at once instead of the synced
        // spool.
        return predAge <= 5 ? clamp(predThrottle, 0f, 1f) : getVisualThrottle();
    }

    public float getPredPitch() { return predPitch; }
    public float getPredRoll() { return predRoll; }
    public float getPredYaw() { return predYaw; }

    public float getSyncAngVelRoll() { return entityData.get(DATA_ANGVEL_ROLL); }

    public float getSyncAngVelPitch() { return entityData.get(DATA_ANGVEL_PITCH); }

    public float getSyncAngVelYaw() { return entityData.get(DATA_ANGVEL_YAW); }

    public float getVisualThrottle() { return entityData.get(DATA_VISUAL_THR); }

    public FlightMode getFlightMode() {
        return FlightMode.byOrdinal(entityData.get(DATA_FLIGHT_MODE));
    }

    public float getBatteryPercent() { return entityData.get(DATA_BATTERY); }

    /** Server-computed link quality, 0..1, synced to clients. */
    public float getRssi() { return entityData.get(DATA_RSSI); }

    public UUID getRadioOwnerId() { return companionOwnerId; }

    public ServerPlayer getRadioOperator() { return getRacePilot(); }

    @Override
    public UUID radioOwnerId() { return getRadioOwnerId(); }

    @Override
    public ServerPlayer radioOperator() { return getRadioOperator(); }

    public boolean isArmed() { return entityData.get(DATA_ARMED); }

    public org.zenremex.fpv.flight.RadioFailsafe.State getRadioState() {
        // The synced ordinal is clamped to the state range, so an out-of-range value maps to the
        // nearest state instead of throwing.
        return org.zenremex.fpv.flight.RadioFailsafe.State.values()[Mth.clamp(
                entityData.get(DATA_RADIO_STATE), 0,
                org.zenremex.fpv.flight.RadioFailsafe.State.values().length - 1)];
    }

    public float getCameraAngle() { return entityData.get(DATA_CAMERA_ANGLE); }

    public void readFromItemTag(net.minecraft.nbt.CompoundTag tag) {
        if (tag.contains("Battery")) battery.load(tag.getCompoundOrEmpty("Battery"));
        tag.read("CompanionOwner", net.minecraft.core.UUIDUtil.CODEC)
           .ifPresent(id -> companionOwnerId = id);
    }

    public void adjustCameraAngle(float delta) {
        // Tailsitters can tilt the camera further up.
        float max = isTailsitter() ? 120f : 60f;
        // Tilt range is −75° to 60°, or up to 120° on tailsitters.
        entityData.set(DATA_CAMERA_ANGLE, clamp(entityData.get(DATA_CAMERA_ANGLE) + delta, -75f, max));
    }

    /** Heavy-lift chassis: limited to the self-levelling mode set (no ACRO). */
    public boolean isHeavyLift() { return false; }

    /**
     * The first entry is the default mode: ACRO for quads, ALT_HOLD for heavy-lift.
     */
    private static final List<FlightMode> QUAD_MODES = List.of(FlightMode.ACRO, FlightMode.ANGLE,
            FlightMode.HORIZON, FlightMode.ALT_HOLD);
    private static final List<FlightMode> HEAVY_MODES = List.of(FlightMode.ALT_HOLD, FlightMode.ANGLE);

    public List<FlightMode> availableModes() {
        return isHeavyLift() ? HEAVY_MODES : QUAD_MODES;
    }

    public FlightMode defaultFlightMode() {
        return availableModes().get(0);
    }

    // Vertical component of the body's up axis.
    private float bodyUpY() {
        org.joml.Vector3f up = new org.joml.Vector3f(0, 1, 0);
        attitudeQuat(getYRot(), getXRot(), bodyRoll()).transform(up);
        return up.y;
    }

    public boolean isUpright() {
        // Up-vector y above 0.7 means a tilt under about 45°.
        return bodyUpY() > 0.7f;
    }

    public boolean isCrashedInverted() {
        // Up-vector y below 0.2 means tilted beyond about 78°. The craft must also be touching
        // ground or have hit something vertically.
        return (onGround() || verticalCollision) && bodyUpY() < 0.2f;
    }

    public void setFlightMode(FlightMode mode) {
        if (flightController.getMode() == mode) return;
        flightController.setMode(mode);
        // Rates are reset so a mode change does not carry a spin from the old controller into the
        // new one.
        angVelRoll = angVelPitch = angVelYaw = 0f;
        if (!level().isClientSide()) {
            entityData.set(DATA_FLIGHT_MODE, mode.ordinal());
        }
    }

    /** Next available flight mode; turtle mode when crashed upside down, and back out of it. */
    public void cycleFlightMode() {
        FlightMode current = flightController.getMode();
        if (current == FlightMode.TURTLE) {
            exitTurtle();
            return;
        }
        if (isCrashedInverted()) {
            turtleReturnMode = current;
            setFlightMode(FlightMode.TURTLE);
            return;
        }
        List<FlightMode> modes = availableModes();
        // A mode not in the list gives index −1, so it wraps to the first mode: (−1 + 1) % n = 0.
        int next = (modes.indexOf(current) + 1) % modes.size();
        setFlightMode(modes.get(next));
    }

    private void exitTurtle() {
        // Returns to the mode that was active before turtle, when this frame still offers it.
        setFlightMode(availableModes().contains(turtleReturnMode) ? turtleReturnMode : defaultFlightMode());
    }

    public void cycleFlightMode(Player player) {
        cycleFlightMode();
        player.sendOverlayMessage(Component.translatable("msg.fpv.flight_mode_set",
                Component.translatable(flightController.getMode().translationKey())));
    }

    /** Tailsitter airframes; they get more planar drag and a wider camera tilt. */
    public boolean isTailsitter() { return false; }

    protected float planarDragMult() { return isTailsitter() ? 2.4f : 1f; }

    public boolean altitudeHold() { return flightController.getMode().holdsAltitude(); }

    /** In altitude-hold modes the stick commands climb rate; otherwise it is raw throttle. */
    protected float resolveThrottle(float stick) {
        return altitudeHold() ? altitudeHoldThrottle(stick) : clamp(stick, 0.0f, 1.0f);
    }

    /** Altitude hold: stick = climb rate. Solves the required vertical acceleration from the
     *  velocity error, divides out body tilt and maps it back through the thrust curve. */
    private float altitudeHoldThrottle(float stick) {
        float cmd = clamp(stick, 0.0f, 1.0f) * 2.0f - 1.0f;  // centred stick = hold.
        if (Math.abs(cmd) < 0.06f) cmd = 0.0f;
        if (onGround() && cmd <= 0.0f) return 0.0f;          // stay down on the ground.

        float vy = (float) getDeltaMovement().y * 20.0f;
        // The climb-rate error closes over 0.6 s, limited to ±1 g. Full stick at rest asks for (4
        // − 0) / 0.6 ≈ 6.7 m/s² of climb.
        float accel = clamp((cmd * MAX_CLIMB_RATE - vy) / CLIMB_TAU, -GRAVITY, GRAVITY);
        org.joml.Quaternionf rot = attitudeQuat(getYRot(), getXRot(), bodyRoll());
        org.joml.Vector3f up = new org.joml.Vector3f(0f, 1f, 0f);
        rot.transform(up);
        float needed = (GRAVITY + accel) / Math.max(0.25f, up.y);  // m/s² along thrust axis.
        // Highest thrust acceleration at full spool. A zero ceiling cuts the throttle instead of
        // dividing by it.
        float ceiling = droneData.maxThrottle * getBatteryPowerFactor()
                * effMotorPower() / mass();
        if (ceiling <= 1.0e-4f) return 0.0f;
        // Map back through the spool curve thrust = maxThrottle·spool² (inverse: spool = √).
        return (float) Math.pow(clamp(needed / ceiling, 0.0f, 1.0f), 0.5);
    }

    /** Battery endurance in minutes per drone type. */
    protected float enduranceMinutes() {
        // The switch covers every drone type with no default, so a new type needs a case here.
        return switch (droneData.type) {
            case TINY_WHOOP -> 5f;
            case CINEWHOOP -> 8f;
            case RACING -> 11f;
            case CUSTOM -> 10f;
        };
    }

    /** Stick position that hovers at full battery (0.95 if the craft cannot hover). */
    public float hoverStick() {
        // Uses the bare frame at full battery. For example, a ceiling of 30 m/s² gives √(9.81 /
        // 30) ≈ 0.57. A craft that cannot hover gets 0.95.
        float ceiling = droneData.maxThrottle * droneData.motorPower / Math.max(0.01f, droneData.mass);
        if (ceiling <= GRAVITY) return 0.95f;
        return (float) Math.pow(GRAVITY / ceiling, 0.5);
    }

    protected void applyEnduranceProfile() {
        battery.setEnduranceProfile(enduranceMinutes(), hoverStick());
    }

    // Camera gimbal: yaw and pitch only, never roll.
    private float gimbalYaw;
    private float gimbalPitch;

    public static final float GIMBAL_YAW_LIMIT = 180f;
    public static final float GIMBAL_PITCH_MIN = -90f;
    public static final float GIMBAL_PITCH_MAX = 0f;

    public float getGimbalYaw() { return gimbalYaw; }
    public float getGimbalPitch() { return gimbalPitch; }
    public void setGimbal(float yaw, float pitch) {
        gimbalYaw = Mth.wrapDegrees(yaw);
        gimbalPitch = clamp(pitch, GIMBAL_PITCH_MIN, GIMBAL_PITCH_MAX);
    }

    public float getRatePitch() { return entityData.get(DATA_RATE_PITCH); }

    public float getRateRoll() { return entityData.get(DATA_RATE_ROLL); }

    public float getRateYaw() { return entityData.get(DATA_RATE_YAW); }

    /** Set an RC axis rate multiplier. axis: 0=pitch 1=roll 2=yaw. */
    public void setRateMultiplier(int axis, float value) {
        // Multipliers are clamped to 0.1..3. An axis index outside 0..2 changes nothing.
        float v = clamp(value, 0.1f, 3.0f);
        switch (axis) {
            case 0 -> entityData.set(DATA_RATE_PITCH, v);
            case 1 -> entityData.set(DATA_RATE_ROLL, v);
            case 2 -> entityData.set(DATA_RATE_YAW, v);
        }
    }

    /**
     * Stick input from the pilot's controller, keeping the last packet sequence.
     *  @param throttle 0..1
     *  @param pitch    -1..1
     *  @param roll     -1..1
     *  @param yaw      -1..1
     *  @param arm      arming request
     *  @param modeSwitch rising edge = cycle flight mode
     */
    public void setControllerInput(float throttle, float pitch, float roll, float yaw,
                                   boolean arm, boolean modeSwitch) {
        setControllerInput(throttle, pitch, roll, yaw, arm, modeSwitch, lastControlSeq);
    }

    /** Stick input with the packet's sequence number, echoed back to the client. */
    public void setControllerInput(float throttle, float pitch, float roll, float yaw,
                                   boolean arm, boolean modeSwitch, int seq) {
        // The sequence is stored before validation, so rejected and jammed packets are still
        // acknowledged.
        lastControlSeq = seq;
        if (!Float.isFinite(throttle) || !Float.isFinite(pitch)
                || !Float.isFinite(roll) || !Float.isFinite(yaw)) {
            return;
        }
        // Jammed: the packet is lost.
        if (!level().isClientSide() && isRadioReceptionBlocked()) {
            return;
        }

        useController = true;
        ctrlThrottle = clamp(throttle, 0f, 1f);
        ctrlPitch = clamp(pitch, -1f, 1f);
        ctrlRoll = clamp(roll, -1f, 1f);
        ctrlYaw = clamp(yaw, -1f, 1f);
        ctrlModeSwitch = modeSwitch;
        // The clamped throttle goes to the failsafe, which uses it for its arming rules.
        radioFailsafe.acceptPacket(ctrlThrottle, arm, radioPolicy());
    }

    public void clearControllerInput() {
        useController = false;
        ctrlThrottle = ctrlPitch = ctrlRoll = ctrlYaw = 0f;
        // Dropping controller input always disarms, so a new pilot never inherits an armed craft.
        radioFailsafe.forceDisarm();
    }

    public boolean hasControllerInput() { return useController; }

    /** Age of the last accepted control packet, server side. */
    public int getServerPacketAge() { return radioFailsafe.packetAge(); }

    /** Whether this creature can be flown over the remote controller link. Subclasses opt in. */
    public boolean isRemoteControllable() { return false; }

    @Override
    public boolean hasAnyPilot() {
        return remotePilotId != null || getControllingPassenger() != null;
    }

    @Override
    public boolean isActiveDummy(UUID dummy) {
        return dummyId != null && dummyId.equals(dummy);
    }

    /** The pilot currently flying this craft FPV — the seated rider, or the remote pilot
     *  whose camera is this drone — or {@code null}. */
    public ServerPlayer getRacePilot() {
        if (getControllingPassenger() instanceof ServerPlayer sp) return sp;
        if (remotePilotId != null && level().getServer() != null) {
            ServerPlayer p = level().getServer().getPlayerList().getPlayer(remotePilotId);
            // A remote pilot counts only while their camera is on this drone. Line-of-sight pilots
            // never count.
            if (p != null && !p.isRemoved() && p.getCamera() == this) return p;
        }
        return null;
    }

    public String getLinkCode() { return entityData.get(DATA_LINK_CODE); }

    public void setLinkCode(String code) { entityData.set(DATA_LINK_CODE, code); }

    public boolean hasRemotePilot() { return remotePilotId != null; }

    public boolean isRemotePilot(ServerPlayer player) {
        return remotePilotId != null && remotePilotId.equals(player.getUUID());
    }

    /** A remote pilot takes the sticks in FPV. */
    public void beginRemoteControl(ServerPlayer player) {
        beginRemoteControl(player, true);
    }

    /** FPV remote pilot, or line-of-sight flying when {@code fpv} is false. */
    public void beginRemoteControl(ServerPlayer player, boolean fpv) {
        if (level().isClientSide() || !canPlayerAccess(player)) return;
        // Clears the previous stick state and disarms before the new pilot takes over.
        clearControllerInput();
        claimOwner(player);
        remotePilotId = player.getUUID();
        remoteFpv = fpv;
        stationReturn = safeReturn(player);
        if (!fpv) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new org.zenremex.fpv.network.LineOfSightPacket(getId()));
            return;
        }
        PilotSessions.open(player, DroneEntity.this, stationReturn);
        // The previous invulnerability is saved so that ending the session restores it, not forces
        // it off.
        pilotWasInvulnerable = player.isPermanentlyInvulnerable();
        player.setPermanentlyInvulnerable(true);
        player.setInvisible(true);
        PilotSessions.syncFlagsToSelf(player);
        spawnDummy(player, stationReturn.pos());
        player.setCamera(this);
    }

    public boolean isLineOfSightPilot() { return remotePilotId != null && !remoteFpv; }

    private ServerPlayer resolveRemotePilot() {
        if (remotePilotId == null) return null;
        ServerPlayer p = level().getServer() != null
                ? level().getServer().getPlayerList().getPlayer(remotePilotId) : null;
        // A pilot who left or was removed ends the session during this tick's resolution.
        if (p == null || p.isRemoved()) {
            endRemoteControl();
            return null;
        }
        if (!remoteFpv) {
            double range = org.zenremex.fpv.item.RcLink.range(
                    org.zenremex.fpv.item.RcLink.heldTransmitter(p));
            // Line-of-sight control ends once the pilot lacks a transmitter, changes level, or
            // goes beyond the transmitter range.
            if (!org.zenremex.fpv.item.RcLink.hasTransmitter(p) || p.level() != level()
                    || distanceTo(p) > range) {
                endRemoteControl();
                return null;
            }
            return p;
        }
        // An FPV pilot whose camera moved elsewhere has left the session.
        if (p.getCamera() != this) {
            endRemoteControl();
            return null;
        }
        // Keep the chunks around the drone ticking during FPV remote control.
        updateForcedChunks();
        return p;
    }

    public void endRemoteControl() {
        if (remotePilotId == null) return;
        ServerPlayer p = level().getServer() != null
                ? level().getServer().getPlayerList().getPlayer(remotePilotId) : null;
        // Home is resolved before the pilot id and dummy are cleared, since pilotHome may fall
        // back to the dummy.
        PilotReturn home = pilotHome(stationReturn, p);
        PilotSessions.forget(remotePilotId);
        remotePilotId = null;
        clearForcedChunks();
        clearChunkStreaming();
        discardDummy();
        if (p != null) {
            if (remoteFpv) {
                PilotSessions.close(p);
                p.setPermanentlyInvulnerable(pilotWasInvulnerable);
                p.setInvisible(false);
                PilotSessions.syncFlagsToSelf(p);
                if (home != null) {
                    home.send(p);
                } else if (p.getCamera() == this) {
                    p.setCamera(p);
                }
            } else {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                        new org.zenremex.fpv.network.LineOfSightPacket(-1));
            }
        }
        // Reset to the FPV default so the next session starts clean.
        remoteFpv = true;
        stationReturn = null;
    }

    // ── Operator dummy standing in for the pilot's body ──────
    private void spawnDummy(ServerPlayer player, Vec3 at) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only one dummy exists per drone. An earlier one is removed first.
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

    /** The pilot's held transmitter, or a default one for the dummy to hold. */
    private static ItemStack defaultRadio(ServerPlayer player) {
        ItemStack held = org.zenremex.fpv.item.RcLink.heldTransmitter(player);
        return held.isEmpty() ? new ItemStack(ModItems.RC_TRANSMITTER.get()) : held;
    }

    private void discardDummy() {
        if (dummyId != null && level() instanceof ServerLevel sl
                && sl.getEntity(dummyId) instanceof OperatorDummyEntity dummy) dummy.discard();
        dummyId = null;
    }

    /**
     * Sends the pilot the chunks around the drone within the dev chunk radius, ring by ring
     * outward with a per-tick send budget. Chunks not yet loaded get a temporary forced
     * ticket (a bounded number at a time) that is released once the chunk has been sent.
     */
    private void streamChunksToPilot(ServerPlayer pilot) {
        if (!(level() instanceof ServerLevel sl)) return;
        // The radius is clamped to 0..12. 0 turns streaming off, and any other value is raised to
        // at least 2.
        int r = Mth.clamp(org.zenremex.fpv.Config.DEV_CHUNK_RADIUS.get(), 0, 12);
        if (r == 0) { clearChunkStreaming(); return; }
        r = Math.max(r, 2);
        ChunkPos center = chunkPosition();
        // Chunks are walked again only when the drone changes chunk, tickets are still pending,
        // or the last walk still sent chunks.
        // The new cache centre is sent before any chunk data.
        boolean centerMoved = center.pack() != lastStreamCenter;
        if (centerMoved) {
            lastStreamCenter = center.pack();
            pilot.connection.send(new net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket(
                    center.x(), center.z()));
        } else if (streamTickets.isEmpty() && lastStreamSentThisTick == 0) {
            return;
        }

        // Raise the send budget when the server tick is slow.
        int budget = MAX_STREAM_SENDS_PER_TICK;
        float mspt = org.zenremex.fpv.ServerTickMonitor.msptTenths() / 10.0F;
        // Above 50 ms per tick the budget grows in proportion, bounded to 4..64. At 100 ms it is
        // round(4 × 2) = 8 sends.
        if (mspt > 50.0F) {
            budget = Mth.clamp(Math.round(MAX_STREAM_SENDS_PER_TICK * mspt / 50.0F),
                    MAX_STREAM_SENDS_PER_TICK, MAX_STREAM_SENDS_SLOW_TICK);
        }
        int sentThisTick = 0;
        int candidates = 0;
        // Walk ring by ring outward so the nearest chunks come first.
        outer:
        for (int d = 0; d <= r; d++) {
            for (int dx = -d; dx <= d; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    // For d > 0 only the ring's border cells are visited. Ring d holds 8d chunks.
                    if (d > 0 && Math.abs(dx) != d && Math.abs(dz) != d) continue;
                    // The budget counts sends only. Already-streamed chunks and ticket requests do
                    // not use it.
                    if (sentThisTick >= budget) break outer;
                    int cx = center.x() + dx, cz = center.z() + dz;
                    candidates++;
                    long key = ChunkPos.pack(cx, cz);
                    // Candidates include chunks already sent. The counter is used only in the
                    // verbose log.
                    if (streamedChunks.contains(key)) continue;

                    LevelChunk chunk = sl.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null) {
                        pilot.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                                chunk, sl.getLightEngine(), null, null));
                        streamedChunks.add(key);
                        sentThisTick++;
                        // Sent: release its load ticket.
                        if (streamTickets.remove(key)) removeStreamTicket(sl, key);
                    } else if (streamTickets.size() < MAX_STREAM_TICKETS && streamTickets.add(key)) {
                        // Not loaded yet: request it with a forced ticket.
                        ChunkPos cp = new ChunkPos(cx, cz);
                        sl.getChunkSource().addTicketWithRadius(TicketType.FORCED, cp, 1);
                    }
                }
            }
        }
        lastStreamSentThisTick = sentThisTick;
        lastStreamCandidates = candidates;
        lastStreamPendingThisTick = streamTickets.size();
        // Forget chunks beyond the radius plus a margin, releasing their tickets.
        int forgetRadius = r + 2;
        // Chunks are forgotten two chunks beyond the radius, by chessboard distance. This avoids
        // resending them when the drone wobbles across a border.
        streamedChunks.removeIf(k -> chunkDist(k, center) > forgetRadius);
        streamTickets.removeIf(k -> {
            if (chunkDist(k, center) <= forgetRadius) return false;
            removeStreamTicket(sl, k);
            return true;
        });
    }

    private static int chunkDist(long key, ChunkPos center) {
        return Math.max(Math.abs(ChunkPos.getX(key) - center.x()),
                        Math.abs(ChunkPos.getZ(key) - center.z()));
    }

    private static void removeStreamTicket(ServerLevel sl, long key) {
        ChunkPos cp = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
        sl.getChunkSource().removeTicketWithRadius(TicketType.FORCED, cp, 1);
    }

    /** Reset streaming state and drop our pending FORCED tickets. */
    private void clearChunkStreaming() {
        streamedChunks.clear();
        // The reset centre forces the cache-centre packet and a full walk on the next streaming
        // call.
        lastStreamCenter = Long.MIN_VALUE;
        if (!streamTickets.isEmpty() && level() instanceof ServerLevel sl) {
            for (long k : streamTickets) removeStreamTicket(sl, k);
        }
        streamTickets.clear();
    }

    /**
     * Keeps forced tickets on the chunks around the drone (at most a 3x3 area) so they keep
     * ticking during remote FPV flight; updated when the drone changes chunk.
     */
    private void updateForcedChunks() {
        if (!(level() instanceof ServerLevel sl)) return;
        // The ticking area is at most 3 × 3 chunks. A radius of 0 keeps only the drone's own
        // chunk. A negative radius releases all tickets.
        int r = Math.min(1, org.zenremex.fpv.Config.DEV_CHUNK_RADIUS.get());
        if (r < 0) { clearForcedChunks(); return; }
        long center = ChunkPos.pack(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
        // Tickets are recomputed only when the drone changes chunk.
        if (center == lastForcedCenter && !forcedChunks.isEmpty()) return;
        lastForcedCenter = center;
        int cx = ChunkPos.getX(center), cz = ChunkPos.getZ(center);
        Set<Long> want = new HashSet<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) want.add(ChunkPos.pack(cx + dx, cz + dz));
        }
        // Only change the tickets that differ.
        if (want.equals(forcedChunks)) return;
        // Remove the tickets for chunks no longer wanted, then add the new ones. Chunks kept in
        // both sets are left untouched.
        for (long c : forcedChunks) {
            if (!want.contains(c)) setEntityTicking(sl, c, false);
        }
        for (long c : want) {
            if (!forcedChunks.contains(c)) setEntityTicking(sl, c, true);
        }
        forcedChunks.clear();
        forcedChunks.addAll(want);
    }

    /** Adds or removes the forced ticket that keeps a chunk ticking. */
    private static void setEntityTicking(ServerLevel sl, long key, boolean add) {
        ChunkPos cp = new ChunkPos(ChunkPos.getX(key), ChunkPos.getZ(key));
        if (add) {
            // Forced tickets here use radius 2. The streaming tickets use radius 1, so the two
            // sets are tracked separately.
            sl.getChunkSource().addTicketWithRadius(TicketType.FORCED, cp, 2);
        } else {
            sl.getChunkSource().removeTicketWithRadius(TicketType.FORCED, cp, 2);
        }
    }

    private void clearForcedChunks() {
        // The reset centre makes the next update rebuild the tickets even for the same chunk.
        lastForcedCenter = Long.MIN_VALUE;
        if (forcedChunks.isEmpty()) return;
        if (level() instanceof ServerLevel sl) {
            for (long c : forcedChunks) setEntityTicking(sl, c, false);
        }
        forcedChunks.clear();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Release passengers, the remote pilot and all chunk tickets.
        if (!level().isClientSide()) {
            // Everything holding a player or a ticket is released before removal, on the server
            // only.
            if (!this.getPassengers().isEmpty()) ejectPassengers();
            endRemoteControl();
            clearForcedChunks();
            clearChunkStreaming();
        }
        super.remove(reason);
    }

    @Override
    public void lerpMotion(Vec3 motion) {
        // Client physics owns the motion while local inputs are fresh.
        if (level().isClientSide() && predAge <= 5 && clientPhysics()) return;
        super.lerpMotion(motion);
    }

    @Override
    protected boolean isLocalClientAuthoritative() {
        // With client physics on, clientTick owns the motion, so the engine's local-authority path
        // is turned off.
        return !clientPhysics() && super.isLocalClientAuthoritative();
    }

    /**
     * Position updates from the server: while locally predicted or pose-locked they are
     * stored for reconciliation, otherwise applied directly.
     */
    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler.NoOpInterpolationHandler() {
            public boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean hasRotation) {
                if (path == null) {
                    return false;
                }
                Vec3 pos = path.endPosition();
                // A predicted or pose-locked client only records the server position for
                // clientTick to reconcile. Applying it directly would fight the local simulation.
                if (DroneEntity.this.level().isClientSide()
                        && (DroneEntity.this.predAge <= 5
                        || DroneEntity.this.entityData.get(DATA_POSE_LOCK))) {
                    // Stored for clientTick to reconcile against.
                    DroneEntity.this.serverSyncPos = pos;
                    return true;
                }
                DroneEntity.this.setPos(pos);
                if (hasRotation) {
                    DroneEntity.this.setRot(yRot, xRot);
                }
                return true;
            }
        };
    }

    /** Called on the client with the local pilot's inputs as they are sent. */
    public void setClientPredictedInputs(float throttle, float pitch, float roll, float yaw, boolean arm) {
        this.predThrottle = throttle;
        this.predPitch = pitch;
        this.predRoll = roll;
        this.predYaw = yaw;
        this.predAge = 0;
        // Predicted arming latch: a disarm applies at once, an arm only at low throttle;
        // it holds until the synced state agrees or 60 ticks pass.
        if (entityData.get(DATA_ARMED) == arm) {
            // Synced state agrees, so the prediction latch is no longer needed.
            this.predArmTicks = 0;
        } else if (!arm || throttle <= 0.05f) {
            // A disarm is predicted at once. An arm is predicted only at throttle 0.05 or below,
            // and held for up to 60 ticks while waiting for the server to agree.
            this.predArmed = arm;
            this.predArmTicks = 60;
        }
    }

    private boolean predictedArmed() {
        if (predArmTicks > 0) {
            // Counts down once per predicted tick. After 60 ticks without agreement, the synced
            // state wins.
            predArmTicks--;
            return predArmed;
        }
        return entityData.get(DATA_ARMED);
    }

}
