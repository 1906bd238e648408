/*
 * Drives hostile hovering drones that patrol, chase targets and stay within 40 blocks of an anchor
 * position. The anchor is set on the first server tick if no spawner or saved data supplied it.
 * Flight requests pass through setFlightTarget, which clamps the point to the leash, checks for a
 * clear route and caches the result; HoverMoveControl turns the chosen point into velocity. A
 * stuck check in tick breaks the drone loose with short recovery hops. Radio interference suspends
 * the whole routine and makes the drone drift down. The build is kept as a synced tag that is
 * decoded on demand.
 */
package org.zenremex.fpv.entity;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;
import org.zenremex.fpv.antidrone.RadioJamState;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.sound.ModSounds;

/**
 * Shared base for NPC drones: hovering monsters that fly through a custom
 * {@link MoveControl} and stay leashed to an anchor position.
 */
public abstract class NpcDroneEntity extends Monster implements RadioInterferenceReceiver {

    /**
     * Half-extent in blocks of the square patrol area on X and Z around the anchor.
     */
    protected static final double PATROL_RADIUS = 8.0;
    // Leash radius around the anchor for every flight target.
    private static final double MAX_ANCHOR_DISTANCE = 40.0;
    /**
     * Ticks between route recomputations in setFlightTarget, so block raycasts run at most about
     * every six ticks per drone.
     */
    private static final int PATH_CHECK_INTERVAL = 6;
    /**
     * tickNavigationSafety samples progress only on ticks divisible by this, and adds this many
     * ticks to the stuck counter for each sample that shows no progress.
     */
    private static final int STUCK_CHECK_INTERVAL = 10;
    // About three seconds without measurable progress means the simple flight
    // controller has probably hit geometry it cannot route around.
    private static final int STUCK_TIMEOUT = 60;
    // How far aircraft-attacking drones look for a player aircraft.
    private static final double AIRCRAFT_SCAN_RADIUS = 32.0;
    /**
     * Ticks between nearest-aircraft searches.
     */
    private static final int AIRCRAFT_SCAN_INTERVAL = 10;

    /**
     * Synced copy of the saved assembly, so clients can size and draw the drone. An empty tag
     * means no build has been rolled yet.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_ASSEMBLY =
            SynchedEntityData.defineId(NpcDroneEntity.class, ModDataSerializers.COMPOUND_TAG);

    /**
     * Decoded cache of DATA_ASSEMBLY. Null means it must be decoded again on the next getAssembly
     * call.
     */
    private DroneAssembly assembly;
    protected BlockPos anchor;
    private BlockPos ownerNestPos;
    private UUID ownerNestId;
    /**
     * Leash-clamped point from the latest flight request. tickNavigationSafety also uses it as the
     * goal when judging progress.
     */
    private Vec3 requestedTarget;
    /**
     * Point actually flown to: the requested point, a detour, or a recovery point. Null forces
     * setFlightTarget to search for a route again.
     */
    private Vec3 resolvedTarget;
    private Vec3 plannedTarget;
    private Vec3 lastProgressPosition;
    private double requestedSpeed;
    /**
     * Tick count after which setFlightTarget redoes its route search.
     */
    private int nextPathCheck;
    private int stuckTicks;
    /**
     * Until this tick count, setFlightTarget records requests but does not steer, so a recovery
     * hop can finish first.
     */
    private int recoveryUntil;
    // Player aircraft currently chased, if any.
    private Entity aircraftTarget;
    private int nextAircraftScan;

    // ---- Assembly accessors ----

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ASSEMBLY, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clearing the cache makes getAssembly decode the new tag, and the hitbox is then resized
        // for the new frame.
        if (DATA_ASSEMBLY.equals(key)) {
            assembly = null;
            refreshDimensions();
        }
    }

    public DroneAssembly getAssembly() {
        // Decoded lazily, so repeated reads within a tick share one DroneAssembly.
        if (assembly == null) assembly = DroneAssembly.load(entityData.get(DATA_ASSEMBLY));
        return assembly;
    }

    public void setAssembly(DroneAssembly a) {
        assembly = a;
        // Writing the tag pushes the build to clients, whose onSyncedDataUpdated then drops their
        // own cached copy.
        entityData.set(DATA_ASSEMBLY, a.save());
        refreshDimensions();
    }

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        FrameSpec spec = getAssembly().frameSpec();
        // With no frame specification, the entity type's registered size is used.
        if (spec == null) return super.getDefaultDimensions(pose);
        DroneVisual v = DroneVisual.of(spec);
        return EntityDimensions.scalable(v.hitboxWidth(), v.hitboxHeight());
    }

    public boolean hasModule(ModuleType type) {
        // A build carries a single module type, so this is a plain identity match.
        return getAssembly().moduleType() == type;
    }

    protected abstract NpcDroneBuilds.Role buildRole();

    // ---- Aggro / targeting ----

    /** Player-owned aircraft a faction drone may engage - player quadcopters and fixed-wings. */
    public static boolean isPlayerAircraft(Entity e) {
        return e instanceof DroneEntity || e instanceof PlaneEntity;
    }

    /** Whether this NPC proactively raids player aircraft. */
    protected boolean attacksAircraft() {
        // Defaults to false; subclasses override it to turn on the periodic aircraft scan in tick.
        return false;
    }

    /** Sets the aircraft this drone should chase. */
    public void setAircraftTarget(Entity e) {
        this.aircraftTarget = e;
    }

    public Entity getAircraftTarget() {
        // A dead aircraft is forgotten here, so callers never receive an entity that has already
        // been killed.
        if (aircraftTarget != null && !aircraftTarget.isAlive()) aircraftTarget = null;
        return aircraftTarget;
    }

    /** What the drone should actually attack: a living target, else the chased aircraft. */
    protected Entity engagementTarget() {
        // A living mob target takes priority over the chased aircraft.
        LivingEntity mob = getTarget();
        if (mob != null && mob.isAlive()) return mob;
        return getAircraftTarget();
    }

    private Entity nearestAircraft() {
        // Searches a cube reaching 32 blocks in each direction from the block position, not a
        // sphere.
        AABB box = new AABB(blockPosition()).inflate(AIRCRAFT_SCAN_RADIUS);
        Entity best = nearestOf(level().getEntitiesOfClass(
                org.zenremex.fpv.entity.DroneEntity.class, box, Entity::isAlive), null);
        // Passing the best quadcopter as the seed means a plane replaces it only if it is strictly
        // closer.
        best = nearestOf(level().getEntitiesOfClass(
                org.zenremex.fpv.entity.PlaneEntity.class, box, Entity::isAlive), best);
        return best;
    }

    private Entity nearestOf(java.util.List<? extends Entity> xs, Entity best) {
        // Compares squared distances, which avoids square roots and keeps the same order. With an
        // empty list and a null seed, null is returned.
        double bestDist = best == null ? Double.MAX_VALUE : distanceToSqr(best);
        for (Entity e : xs) {
            double d = distanceToSqr(e);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData data) {
        // Rolls a build unless one was already assigned.
        if (entityData.get(DATA_ASSEMBLY).isEmpty()) setAssembly(NpcDroneBuilds.roll(random, buildRole()));
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    public void setAnchor(BlockPos pos) {
        this.anchor = pos;
    }

    /** Records the one home nest allowed to own this specific drone instance. */
    public void setOwnerNest(BlockPos pos, UUID id) {
        // Stored as an immutable copy, so a caller that later mutates the BlockPos it passed in
        // cannot move the recorded nest.
        ownerNestPos = pos.immutable();
        ownerNestId = id;
    }

    /**
     * A nest may reclaim only a drone carrying its own position and identity.
     */
    public boolean isOwnedByNest(BlockPos pos, UUID id) {
        // Both parts must match. A drone that was never given an owner nest, or was loaded without
        // an id, is never reclaimed.
        return ownerNestId != null && ownerNestId.equals(id)
                && pos.equals(ownerNestPos);
    }

    protected NpcDroneEntity(EntityType<? extends NpcDroneEntity> type, Level level) {
        super(type, level);
        // Replaces the ground move control, so every wanted position is turned into free 3D
        // flight.
        this.moveControl = new HoverMoveControl(this);
        this.xpReward = 5;
        // Hovering flyer; motion comes from HoverMoveControl.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    private static final float JAM_LINK_LOSS = 0.25f;
    private final RadioJamState jamState = new RadioJamState();

    @Override
    public void applyRadioInterference(long sourceId, float strength, int durationTicks) {
        // Jamming is tracked only on the server, where the AI runs.
        if (level().isClientSide()) return;
        jamState.apply(sourceId, strength, durationTicks, level().getGameTime());
    }

    public boolean isRadioJammed() {
        // Any jam strength above 0.25 counts as link loss; this threshold also gates tick and
        // customServerAiStep.
        return jamState.strength() > JAM_LINK_LOSS;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // While the link is jammed, drop all targets and drift downward.
        if (jamState.refresh(level().getGameTime()) <= JAM_LINK_LOSS) return;
        // Clearing both target kinds stops goals and the chase from steering the drone while the
        // link is down.
        setTarget(null);
        aircraftTarget = null;
        getNavigation().stop();
        // Each jammed tick keeps 82% of horizontal speed and adds 0.035 downward, so the drone
        // slows and sinks instead of holding position.
        setDeltaMovement(getDeltaMovement().multiply(0.82, 1.0, 0.82).add(0, -0.035, 0));
    }

    // ---- Behaviour ----

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        // While jammed, anchoring, build rolling, aircraft scanning and stuck recovery all pause.
        if (isRadioJammed()) return;
        // Anchors to the first position the drone is seen at if nothing set or loaded an anchor.
        if (anchor == null) anchor = blockPosition();
        // A drone still missing its assembly gets a build here.
        if (entityData.get(DATA_ASSEMBLY).isEmpty()) {
            setAssembly(NpcDroneBuilds.roll(random, buildRole()));
        }
        // Aircraft-attacking drones re-acquire the nearest player aircraft every
        // half second, so the chase tracks motion.
        if (attacksAircraft() && tickCount >= nextAircraftScan) {
            // At an interval of 10 ticks, the nearest aircraft is picked anew each time, and the
            // target becomes null when none is within range.
            nextAircraftScan = tickCount + AIRCRAFT_SCAN_INTERVAL;
            aircraftTarget = nearestAircraft();
        }
        tickNavigationSafety();
        // A small vertical bob keeps an idle drone looking alive.
        if (getDeltaMovement().lengthSqr() < 0.003) {
            setDeltaMovement(getDeltaMovement().add(0.0D,
                    Math.sin(tickCount * 0.11D) * 0.002D, 0.0D));
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        if (hitByPlayer) {
            // Player kills drop one or two redstone and, with a 30% chance, one copper ingot.
            spawnAtLocation(level, new ItemStack(Items.REDSTONE, random.nextInt(2) + 1));
            if (random.nextFloat() < 0.3f) {
                spawnAtLocation(level, new ItemStack(Items.COPPER_INGOT));
            }
        }
    }

    /**
     * A flying drone never takes fall damage.
     */
    @Override public boolean causeFallDamage(double dist, float mult, DamageSource source) { return false; }

    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return ModSounds.CRASH.get(); }
    @Override protected SoundEvent getDeathSound() { return ModSounds.CRASH.get(); }

    // ---- Save / load ----

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Loading goes through setAssembly, so the synced tag and the hitbox match the saved
        // build.
        input.read("Assembly", CompoundTag.CODEC).ifPresent(t -> setAssembly(DroneAssembly.load(t)));
        input.getLong("Anchor").ifPresent(p -> anchor = BlockPos.of(p));
        input.getLong("OwnerNestPos").ifPresent(p -> ownerNestPos = BlockPos.of(p));
        input.read("OwnerNestId", UUIDUtil.CODEC).ifPresent(id -> ownerNestId = id);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The raw synced tag is written, so an empty tag round-trips and the build is rolled on
        // the next tick.
        output.store("Assembly", CompoundTag.CODEC, entityData.get(DATA_ASSEMBLY));
        if (anchor != null) output.putLong("Anchor", anchor.asLong());
        if (ownerNestPos != null) output.putLong("OwnerNestPos", ownerNestPos.asLong());
        // storeNullable writes nothing when no owner id was assigned, which matches the optional
        // read on load.
        output.storeNullable("OwnerNestId", UUIDUtil.CODEC, ownerNestId);
    }

    /**
     * Flies toward a target clamped to the anchor leash, using the direct route
     * or a short detour when that is clear. If no clear point is found, no new
     * move is issued.
     */
    protected void setFlightTarget(Vec3 target, double speed) {
        // Does nothing before the first server tick has set an anchor.
        if (level().isClientSide() || anchor == null) return;
        requestedTarget = clampToAnchor(target);
        requestedSpeed = speed;
        // During a recovery hop, the latest request is stored for the stuck check, but steering
        // stays with the recovery point.
        if (tickCount < recoveryUntil) return;
        // The route is searched again when the check interval has passed or when an obstacle hit
        // cleared the cached route. Otherwise the cached point is reused even if the request
        // moved.
        if (tickCount >= nextPathCheck || resolvedTarget == null || plannedTarget == null) {
            resolvedTarget = findReachableTarget(requestedTarget);
            plannedTarget = requestedTarget;
            nextPathCheck = tickCount + PATH_CHECK_INTERVAL;
        }
        if (resolvedTarget != null) {
            // When no clear point is found, the previous wanted position in the move control stays
            // in effect.
            moveControl.setWantedPosition(resolvedTarget.x, resolvedTarget.y,
                    resolvedTarget.z, speed);
        }
    }

    /** Picks a random point around the anchor with a clear path, or null after 12 tries. */
    protected Vec3 findFreePatrolPoint() {
        BlockPos center = anchor != null ? anchor : blockPosition();
        for (int i = 0; i < 12; i++) {
            // Example: with an anchor at (0, 64, 0), X and Z fall in 0.5 ± 8 and Y in 65.5 ± 2.5.
            // Points are not clamped to the leash, but this radius stays well inside 40 blocks.
            Vec3 out = new Vec3(
                    center.getX() + 0.5 + (random.nextDouble() * 2 - 1) * PATROL_RADIUS,
                    center.getY() + 1.5 + (random.nextDouble() * 2 - 1) * 2.5,
                    center.getZ() + 0.5 + (random.nextDouble() * 2 - 1) * PATROL_RADIUS);
            if (isPathClear(position(), out)) return out;
        }
        return null;
    }

    /**
     * Leashes to the anchor block's center. Example: a target 80 blocks east of the center becomes
     * the point 40 blocks east of it, along the same direction.
     */
    private Vec3 clampToAnchor(Vec3 target) {
        Vec3 nest = Vec3.atCenterOf(anchor);
        Vec3 fromNest = target.subtract(nest);
        if (fromNest.lengthSqr() <= MAX_ANCHOR_DISTANCE * MAX_ANCHOR_DISTANCE) return target;
        return nest.add(fromNest.normalize().scale(MAX_ANCHOR_DISTANCE));
    }

    /**
     * Tries the direct route, then forward, side and upward detours, each
     * checked with {@link #isPathClear}.
     */
    private Vec3 findReachableTarget(Vec3 target) {
        Vec3 current = position();
        if (isPathClear(current, target)) return target;
        Vec3 delta = target.subtract(current);
        // A target practically at the current position gives null, because no direction can be
        // taken from it.
        if (delta.lengthSqr() < 1.0E-6) return null;
        // Detours are built from a step of at most 4 blocks toward the target. Example: a target
        // 10 blocks away gives a step of 4 blocks, and one 2 blocks away gives a 2-block step.
        Vec3 direction = delta.normalize().scale(Math.min(4.0, delta.length()));
        // Horizontal perpendicular to the step, 2.5 blocks long, used for the sideways detours.
        Vec3 lateral = new Vec3(-direction.z, 0.0D, direction.x).normalize().scale(2.5D);
        // Candidates are tried in this order: step plus climb, step to either side, either side
        // with a climb, then straight up 3 blocks. The first clear one wins.
        for (Vec3 offset : new Vec3[]{
                direction.add(0.0D, 2.5D, 0.0D),
                direction.add(lateral), direction.subtract(lateral),
                direction.add(lateral).add(0.0D, 2.0D, 0.0D),
                direction.subtract(lateral).add(0.0D, 2.0D, 0.0D),
                new Vec3(0.0D, 3.0D, 0.0D)
        }) {
            // Each detour is leashed as well, so it can never pull the drone beyond 40 blocks.
            Vec3 option = clampToAnchor(current.add(offset));
            if (isPathClear(current, option)) return option;
        }
        return null;
    }

    private boolean isPathClear(Vec3 start, Vec3 end) {
        // A block raycast first rules out any line that passes through collidable blocks.
        if (level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) return false;
        Vec3 delta = end.subtract(start);
        // The hitbox is then tested every half block along the line. Example: a 3-block path gives
        // 6 samples, and a zero-length path still gets 1.
        int steps = Math.max(1, Mth.ceil(delta.length() / 0.5D));
        AABB body = getBoundingBox();
        for (int i = 1; i <= steps; i++) {
            Vec3 sample = start.add(delta.scale(i / (double) steps));
            // Shifts the current hitbox by the sample's offset from the drone's position, so the
            // test works for any start point.
            AABB sweptBody = body.move(sample.subtract(position()));
            if (!level().noCollision(this, sweptBody)) return false;
        }
        return true;
    }

    private void tickNavigationSafety() {
        // Does nothing until a flight request exists, and then runs only on every tenth tick.
        if (requestedTarget == null || tickCount % STUCK_CHECK_INTERVAL != 0) return;
        // A check counts as progress if the drone moved at least 0.3 blocks since the last check,
        // or if it is within 1 block of the goal.
        boolean moved = lastProgressPosition == null
                || position().distanceToSqr(lastProgressPosition) >= 0.09
                || position().distanceToSqr(requestedTarget) < 1.0D;
        // Six checks in a row without progress reach the 60-tick timeout.
        stuckTicks = moved ? 0 : stuckTicks + STUCK_CHECK_INTERVAL;
        lastProgressPosition = position();
        if (stuckTicks < STUCK_TIMEOUT) return;

        stuckTicks = 0;
        // Break free by flying to a random clear point nearby for a short while.
        resolvedTarget = findRecoveryPoint();
        // Setting plannedTarget and the next check time makes setFlightTarget reuse the recovery
        // point instead of searching immediately.
        plannedTarget = resolvedTarget;
        nextPathCheck = tickCount + PATH_CHECK_INTERVAL;
        if (resolvedTarget != null) {
            // The recovery hop owns steering for 20 ticks and flies at speed 0.8 or more.
            recoveryUntil = tickCount + 20;
            moveControl.setWantedPosition(resolvedTarget.x, resolvedTarget.y,
                    resolvedTarget.z, Math.max(0.8D, requestedSpeed));
        }
    }

    private Vec3 findRecoveryPoint() {
        for (int i = 0; i < 10; i++) {
            // Candidates are up to 3 blocks away horizontally and 1 to 4 blocks up, since climbing
            // is tried first to get over obstacles.
            Vec3 candidate = clampToAnchor(position().add(
                    (random.nextDouble() * 2 - 1) * 3.0D,
                    1.0D + random.nextDouble() * 3.0D,
                    (random.nextDouble() * 2 - 1) * 3.0D));
            if (isPathClear(position(), candidate)) return candidate;
        }
        return null;
    }

    private void invalidateFlightPath() {
        resolvedTarget = null;
        // With resolvedTarget null, the next flight request searches for a route again.
        nextPathCheck = tickCount + 1;
    }

    /** Free 3D hover with a vanilla move-control. */
    protected static class HoverMoveControl extends MoveControl {
        private final NpcDroneEntity drone;

        HoverMoveControl(NpcDroneEntity drone) {
            super(drone);
            this.drone = drone;
        }

        @Override
        public void tick() {
            // Runs only after a wanted position was set; in the WAIT state the drone keeps
            // whatever velocity it has.
            if (operation != Operation.MOVE_TO) return;
            Vec3 to = new Vec3(wantedX - drone.getX(), wantedY - drone.getY(), wantedZ - drone.getZ());
            double dist = to.length();
            // Arrival means being closer than the hitbox's average side length. The drone then
            // damps to 60% speed and waits.
            if (dist < drone.getBoundingBox().getSize()) {
                operation = Operation.WAIT;
                drone.setDeltaMovement(drone.getDeltaMovement().scale(0.6));
                return;
            }
            // Accelerates by 0.06 times the speed modifier each tick toward the point. Example: at
            // speed 0.7, the velocity gains 0.042 per tick and is capped at 0.425.
            Vec3 nextVelocity = drone.getDeltaMovement()
                    .add(to.scale((speedModifier * 0.06) / dist));
            double maximumSpeed = 0.25 + speedModifier * 0.25;
            if (nextVelocity.lengthSqr() > maximumSpeed * maximumSpeed) {
                nextVelocity = nextVelocity.normalize().scale(maximumSpeed);
            }
            if (drone.anchor != null) {
                Vec3 radial = drone.position().subtract(Vec3.atCenterOf(drone.anchor));
                // At or past the leash radius, the outward part of the velocity is removed.
                // Example: a velocity of (0.3, 0, 0) pointing straight away from the anchor
                // becomes zero, while motion back toward the anchor is kept.
                if (radial.lengthSqr() >= MAX_ANCHOR_DISTANCE * MAX_ANCHOR_DISTANCE) {
                    Vec3 outward = radial.normalize();
                    double outwardSpeed = nextVelocity.dot(outward);
                    if (outwardSpeed > 0.0D) {
                        nextVelocity = nextVelocity.subtract(outward.scale(outwardSpeed));
                    }
                }
            }
            // Stop short of obstacles; otherwise apply the velocity and face the
            // direction of travel.
            if (!drone.level().isClientSide()
                    && !drone.level().noCollision(drone, drone.getBoundingBox().move(nextVelocity))) {
                // Drop the cached route so the next flight request recomputes it.
                operation = Operation.WAIT;
                // Damps the drone to 20% speed so it does not keep pushing into the obstacle.
                drone.setDeltaMovement(drone.getDeltaMovement().scale(0.2));
                drone.invalidateFlightPath();
                return;
            }
            drone.setDeltaMovement(nextVelocity);
            Vec3 vel = drone.getDeltaMovement();
            if (vel.horizontalDistanceSqr() > 1.0E-6) {
                // Yaw faces the horizontal velocity and turns at most 20 degrees per tick. The
                // body yaw follows, so the model matches.
                float yaw = (float) Math.toDegrees(Math.atan2(-vel.x, vel.z));
                drone.setYRot(net.minecraft.util.Mth.approachDegrees(drone.getYRot(), yaw, 20f));
                drone.yBodyRot = drone.getYRot();
            }
        }
    }

    /** Idle wander to random clear points around the anchor. */
    protected class PatrolGoal extends Goal {
        public PatrolGoal() {
            // Claims only the MOVE flag, so the goal can run alongside look or target goals.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Starts only without a mob target, either when nothing is wanted or on a random roll,
            // so an idle drone sometimes picks a new point.
            return getTarget() == null && (!moveControl.hasWanted() || random.nextInt(reducedTickDelay(40)) == 0);
        }

        @Override
        public boolean canContinueToUse() { return false; }

        @Override
        public void start() {
            Vec3 next = findFreePatrolPoint();
            // When all 12 tries fail, no new request is made and the drone keeps its previous
            // course.
            if (next != null) setFlightTarget(next, 0.7);
        }
    }
}
