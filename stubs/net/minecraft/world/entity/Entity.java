// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every entity: position, rotation, motion, box, riding, synched data, damage, removal,
 * saving. {@link #move} applies the motion axis by axis and stops at blocks the level reports as
 * colliding. No client/server tracking.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Flag bits: 1 crouching (shift down), 5 invisible. */
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_INVISIBLE = 5;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    private boolean onGround;
    public double fallDistance;
    public boolean noPhysics;
    protected boolean blocksBuilding;
    private boolean silent;
    private boolean invulnerable;
    private Pose pose = Pose.STANDING;

    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    @Nullable private CompoundTag persistentData;
    @Nullable private final InterpolationHandler interpolation;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
        this.dimensions = getDimensions(pose);
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = makeBoundingBox(position);
        // The hook a subclass may override; the host uses it for incoming position updates.
        this.interpolation = createInterpolationHandler();
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** NeoForge's per-entity tag that mods may use freely; saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component getName() {
        return getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Team getTeam() {
        // This is always null in this stub, so isAlliedTo is always false. Vanilla Entity looks
        // the team up on the level's scoreboard by the entity's scoreboard name.
        return null;
    }

    public boolean isAlliedTo(@Nullable Entity other) {
        if (other == null) return false;
        Team team = getTeam();
        return team != null && team == other.getTeam();
    }

    // ---- synched data ----

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // ---- position and rotation ----

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox(position));
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    /** Moves to the point and sets the rotation, resetting the previous-tick values too. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /** Adds to the motion (a shove). */
    public void push(double x, double y, double z) {
        // Vanilla push also sets hasImpulse so the new motion is sent to clients; this stub keeps
        // no such flag.
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    /** A motion update from the server (client side). */
    public void lerpMotion(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + eyeHeight;
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        float x = partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
        float y = partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick;
        return calculateViewVector(x, y);
    }

    /** Unit vector for a pitch and yaw in degrees (yaw 0 looks to +z, pitch 90 straight down). */
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    // ---- size and box ----

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    /** Recomputes the size from {@link #getDimensions} and rebuilds the box at the same position. */
    public void refreshDimensions() {
        // Vanilla also nudges the entity to a free spot when the new box is larger than the old
        // one. This stub keeps the position as it is, so a grown box can end up overlapping
        // blocks.
        EntityDimensions next = getDimensions(pose);
        this.dimensions = next;
        this.eyeHeight = next.eyeHeight();
        setBoundingBox(makeBoundingBox(position));
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return dimensions.makeBoundingBox(pos);
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    // ---- ticking and movement ----

    public void tick() {
        baseTick();
    }

    /** Per-tick bookkeeping: remembers last tick's position and rotation and counts the tick. */
    public void baseTick() {
        // Vanilla baseTick also updates fluid state, burning, lava damage, out-of-world damage and
        // more. None of that happens in this stub, which only records the previous position and
        // rotation, counts the tick and repositions passengers.
        setOldPosAndRot();
        tickCount++;
        if (!passengers.isEmpty()) positionPassengers();
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    protected boolean getSharedFlag(int bit) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << bit)) != 0;
    }

    protected void setSharedFlag(int bit, boolean on) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? flags | (1 << bit) : flags & ~(1 << bit)));
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0));
    }

    /**
     * Moves by {@code movement}, axis by axis (Y, then X, then Z), stopping each axis at the first
     * box position the level reports as colliding. A blocked axis loses its motion; collision and
     * ground flags are updated; passengers follow.
     */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            horizontalCollision = verticalCollision = false;
            positionPassengers();
            return;
        }
        // Vanilla moves along the larger horizontal component first, steps up ledges no taller
        // than the entity's maxUpStep and slows movement in cobwebs. This stub always goes Y, then
        // X, then Z, never steps up and applies no slowdown.
        AABB box = getBoundingBox();
        double dy = collideAxis(box, 1, movement.y);
        box = box.move(0, dy, 0);
        double dx = collideAxis(box, 0, movement.x);
        box = box.move(dx, 0, 0);
        double dz = collideAxis(box, 2, movement.z);
        boolean blockedX = Math.abs(dx - movement.x) > 1.0E-7;
        boolean blockedY = Math.abs(dy - movement.y) > 1.0E-7;
        boolean blockedZ = Math.abs(dz - movement.z) > 1.0E-7;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        horizontalCollision = blockedX || blockedZ;
        verticalCollision = blockedY;
        boolean landed = blockedY && movement.y < 0.0;
        if (!landed && movement.y == 0.0 && onGround) {
            // Resting with no vertical motion: still on the ground if the cell below is solid.
            landed = !level.noCollision(this, getBoundingBox().move(0, -1.0E-3, 0));
        }
        setOnGround(landed);
        if (landed) {
            double fell = fallDistance;
            fallDistance = 0.0;
            if (fell > 0.0) onLanded(fell);
        } else if (dy < 0.0) {
            fallDistance -= dy;
        }
        Vec3 v = getDeltaMovement();
        if (blockedX || blockedY || blockedZ) {
            setDeltaMovement(blockedX ? 0.0 : v.x, blockedY ? 0.0 : v.y, blockedZ ? 0.0 : v.z);
        }
        positionPassengers();
    }

    /** How far the box can go along one axis (0 x, 1 y, 2 z) before it meets a block. */
    private double collideAxis(AABB box, int axis, double want) {
        // Vanilla computes the exact distance to each block's collision shape. Here the
        // 0.125-block walk followed by 12 halvings stops at most 0.125/4096, about 0.00003 blocks,
        // short of contact, so a blocked entity rests a hair away from the surface.
        if (want == 0.0 || level.noCollision(this, shift(box, axis, want))) return want;
        // Walk in small steps to the last free position, then refine by halving.
        double step = Math.signum(want) * 0.125;
        double free = 0.0;
        int steps = (int) Math.ceil(Math.abs(want) / 0.125);
        for (int i = 1; i <= steps; i++) {
            double next = i == steps ? want : step * i;
            if (!level.noCollision(this, shift(box, axis, next))) {
                double lo = free;
                double hi = next;
                for (int k = 0; k < 12; k++) {
                    double mid = (lo + hi) / 2.0;
                    if (level.noCollision(this, shift(box, axis, mid))) lo = mid; else hi = mid;
                }
                return lo;
            }
            free = next;
        }
        return free;
    }

    private static AABB shift(AABB box, int axis, double d) {
        return switch (axis) {
            case 0 -> box.move(d, 0, 0);
            case 1 -> box.move(0, d, 0);
            default -> box.move(0, 0, d);
        };
    }

    /** Called when a fall of {@code fallDistance} blocks ends on the ground. */
    protected void onLanded(double fallDistance) {
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    /** Sneaking counts as "secondary use" (shift-right-click). */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    // ---- client-side position updates ----

    /** The hook for incoming server positions; null applies them directly. */
    @Nullable
    protected InterpolationHandler createInterpolationHandler() {
        return null;
    }

    @Nullable
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Whether this client simulates the entity itself (then server positions are not applied). */
    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    /** A position update from the server, handed to the interpolation handler when there is one. */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        if (isLocalClientAuthoritative()) return;
        if (interpolation != null && interpolation.interpolateTo(new PositionPath(position, pos), yRot, xRot, true)) {
            return;
        }
        setPos(pos);
        setRot(yRot, xRot);
    }

    // ---- riding ----

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** Whether {@code entity} may ride this entity (asked of the vehicle when riding starts). */
    protected boolean canRide(Entity entity) {
        return true;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    /**
     * Mounts {@code vehicle}: refused when it is this entity or already carries it, or (unless
     * forced, as a launcher seating its pilot is) when the vehicle's {@code canRide} refuses this
     * entity or it has no room.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicle == this.vehicle || vehicle.isRemoved() || isRemoved()) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (!force && (!vehicle.canRide(this) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use startRiding instead of addPassenger");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use stopRiding instead of removePassenger");
        passengers.remove(passenger);
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    private void positionPassengers() {
        for (Entity passenger : List.copyOf(passengers)) positionRider(passenger);
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    /** Places a passenger on top of this entity. */
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        // Vanilla places a rider at the vehicle's passenger attachment point, less the rider's own
        // vehicle attachment offset. This stub always puts the rider's feet at the top centre of
        // the vehicle's box.
        if (hasPassenger(passenger)) moveFunction.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    /** Where a passenger is put when it gets off. */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    // ---- interaction and damage ----

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return interact(player, hand);
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableToBase(DamageSource source) {
        // Vanilla also lets damage tagged bypasses_invulnerability through. It also treats fire
        // damage against a fire-immune entity, and fall damage against a fall-immune type, as
        // invulnerable. This stub checks only removal, the invulnerable flag and a creative-player
        // attacker.
        return isRemoved() || invulnerable && !(source.getEntity() instanceof Player p && p.isCreative());
    }

    /** Deals damage; only the server side applies it (through {@link #hurtServer}). */
    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel sl && hurtServer(sl, source, amount);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /** Drops a stack at this entity as an item entity (nothing for an empty stack). */
    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- removal ----

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) {
            ejectPassengers();
            stopRiding();
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    // ---- saving ----

    public boolean shouldBeSaved() {
        // Vanilla also declines to save an entity on its own while it is a passenger, since it is
        // saved with its vehicle, or while it is a vehicle carrying exactly one player. This stub
        // makes neither check.
        return !isRemoved() || removalReason.shouldSave();
    }

    /** Writes position, motion, rotation, flags, the persistent data, then the subclass data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position);
        output.store("Motion", Vec3.CODEC, deltaMovement);
        // Vanilla stores rotation as a two-float Rotation list and also writes fall distance,
        // fire, air, passengers and more. The Yaw and Pitch keys and the shorter field set belong
        // to this stub alone, so its saved data does not match vanilla's layout.
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("NoGravity", isNoGravity());
        output.putBoolean("Invulnerable", invulnerable);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        if (persistentData != null) output.store("NeoForgeData", CompoundTag.CODEC, persistentData);
        addAdditionalSaveData(output);
    }

    /** Reads what {@link #saveWithoutId} wrote. */
    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(p -> setPos(p.x, p.y, p.z));
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setYRot(input.getFloatOr("Yaw", yRot));
        setXRot(input.getFloatOr("Pitch", xRot));
        setOldPosAndRot();
        onGround = input.getBooleanOr("OnGround", false);
        setNoGravity(input.getBooleanOr("NoGravity", false));
        invulnerable = input.getBooleanOr("Invulnerable", false);
        input.read("UUID", UUIDUtil.CODEC).ifPresent(id -> uuid = id);
        input.read("NeoForgeData", CompoundTag.CODEC).ifPresent(t -> persistentData = t);
        readAdditionalSaveData(input);
    }

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id
                + ", x=" + String.format("%.2f", getX()) + ", y=" + String.format("%.2f", getY())
                + ", z=" + String.format("%.2f", getZ()) + "]";
    }
}
