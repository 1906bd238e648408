package org.zenremex.fpv.assembly;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.data.Battery;
import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModDataSerializers;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.ContactFuze;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * A drone flown from the built {@link DroneAssembly}: it handles according to its components and
 * wears as they are damaged. Can carry a warhead when fitted with a warhead module.
 */
public class ModularDroneEntity extends DroneEntity {

    /**
     * The assembly travels to clients as a synced tag; only the server writes it, and clients
     * rebuild their copy in onSyncedDataUpdated.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_ASSEMBLY =
            SynchedEntityData.defineId(ModularDroneEntity.class, ModDataSerializers.COMPOUND_TAG);

    private DroneAssembly assembly = new DroneAssembly();

    private boolean flightReady;

    private float trimRoll;
    private float trimPitch;
    private float trimYaw;

    /** True on the client once the first assembly sync has built the flight controller. */
    private boolean clientAssemblyInitialized;

    /** Server-side: ticks until the pending assembly change is broadcast, or -1 if none. */
    private int assemblyResyncDelay = -1;

    /** Slow, steady toll on flight components; see {@link #tickStressWear()}. */
    private int stressWearTimer;

    /** Warhead + fuze state - see {@link #tick()} / {@link #explodeWarhead()}. */
    private final ContactFuze fuze = new ContactFuze();
    private final org.zenremex.fpv.warhead.ProximityFuze proximityFuze =
            new org.zenremex.fpv.warhead.ProximityFuze();
    private WarheadType warhead = WarheadType.FRAG;
    private boolean exploded;
    private int dartCooldown;

    /** The drone-trader behaviour, used when the built drone runs trading firmware. */
    private final DroneTrader trader = new DroneTrader(this);
    /** Counts down while the drained trader drifts upward before despawning; -1 = not departing. */
    private int traderDepartureTimer = -1;
    private static final float DART_SHOT_POWER_FACTOR = 8.0F;

    public ModularDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        // The cinewhoop data is only a starting point; applyAssembly replaces droneData once an
        // assembly is set.
        super(type, level, DroneData.CINEWHOOP);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty tag is the default until the server first sets an assembly.
        builder.define(DATA_ASSEMBLY, new CompoundTag());
    }

    public DroneAssembly getAssembly() {
        return assembly;
    }

    @Override
    public boolean isFlightReady() {
        return flightReady;
    }

    @Override
    protected float radioRangeMultiplier() {
        return super.radioRangeMultiplier() * assembly.vtxRangeMultiplier();
    }

    @Override
    public int radioChannel() {
        return assembly.channel;
    }

    /**
     * Order matters: the tag is synced first, then flight data is rebuilt, and last the hitbox is
     * resized from the new frame.
     */
    public void setAssembly(DroneAssembly newAssembly) {
        this.assembly = newAssembly;
        this.entityData.set(DATA_ASSEMBLY, newAssembly.save());
        applyAssembly();
        this.refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The assembly can still be null here if this runs before field initializers, as from a
        // superclass constructor, so the base dimensions are used then.
        FrameSpec spec = assembly == null ? null : assembly.frameSpec();
        if (spec == null) {
            return super.getDimensions(pose);
        }
        // Size the hitbox from the frame's visual, scaled by the dev hitbox config.
        var v = DroneVisual.of(spec);
        float s = org.zenremex.fpv.Config.DEV_HITBOX_SCALE.get().floatValue();
        float w = v.hitboxWidth() * s;
        float h = v.hitboxHeight() * s;
        if (spec.isTailsitter()) {
            // Tailsitters use a tall, narrow body box instead of the wingspan.
            w = v.hitboxWidth() * 0.72F * s;
            h = v.hitboxWidth() * 1.45F * s;
        }
        return withCameraEye(EntityDimensions.scalable(w, h));
    }

    private void applyAssembly() {
        this.flightReady = assembly != null && assembly.isComplete();
        applyComponentWear();
        this.flightController = controllerFor();
        // droneData must already be rebuilt by applyComponentWear, or the battery would get the
        // previous build's capacity.
        this.battery = new Battery(droneData.batteryCapacity, 4.2F);
        applyEnduranceProfile();
        // A freshly built drone starts at its frame's camera angle.
        adjustCameraAngle(droneData.cameraAngle - getCameraAngle());
    }

    @Override
    public boolean isHeavyLift() {
        FrameSpec spec = assembly == null ? null : assembly.frameSpec();
        return spec != null && spec.isHeavyLift();
    }

    @Override
    public boolean isTailsitter() {
        FrameSpec spec = assembly == null ? null : assembly.frameSpec();
        return spec != null && spec.isTailsitter();
    }

    /**
     * Endurance depends on the frame: fixed-wing and heavy-lift frames get fixed values, other
     * frames scale with their size, clamped to 4..20 minutes.
     */
    @Override
    protected float enduranceMinutes() {
        FrameSpec spec = assembly == null ? null : assembly.frameSpec();
        if (spec == null) return 10F;
        if (spec.isFixedWing()) return 120F;
        // Heavy lifters differ by motor count: octocopters last longer than quads.
        if (spec.isHeavyLift()) return spec.motorCount() >= 8 ? 110F : 75F;
        float frameSize = assembly.frameSizeInches(); // the dominant factor
        // A 5 inch frame gives 5 + 3.5 × 1.818 ≈ 11.4 minutes; 1.5 inches gives exactly 5, and
        // sizes above 9.75 inches hit the 20 minute cap.
        return Math.max(4F, Math.min(20F, 5F + (frameSize - 1.5F) * 1.8181819F));
    }

    private org.zenremex.fpv.flight.FlightController controllerFor() {
        org.zenremex.fpv.flight.FlightController fc = new org.zenremex.fpv.flight.FlightController(droneData);
        // Start in the frame's default flight mode.
        fc.setMode(defaultFlightMode());
        return fc;
    }

    /** Recompute flight data and trim from the current assembly. */
    private void applyComponentWear() {
        this.droneData = assembly.buildDroneData();
        float[] trim = assembly.computeTrim();
        this.trimRoll = trim[0];
        this.trimPitch = trim[1];
        this.trimYaw = trim[2];
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only clients react, because the server already holds the assembly it sent.
        if (DATA_ASSEMBLY.equals(key) && level().isClientSide()) {
            this.assembly = DroneAssembly.load(entityData.get(DATA_ASSEMBLY));
            applyComponentWear();
            this.refreshDimensions();
            // Later syncs only refresh flight data, trim and size, so the client's running
            // controller, battery and endurance are not reset on each wear update.
            if (!clientAssemblyInitialized) { // the client builds its flight controller once
                this.flightController = controllerFor();
                this.battery = new Battery(droneData.batteryCapacity, 4.2F);
                applyEnduranceProfile();
                clientAssemblyInitialized = true;
            }
        }
    }

    /**
     * Trim drift from an unbalanced build (see {@link DroneAssembly#computeTrim()}), scaled by
     * throttle.
     */
    @Override
    protected float trimRollRate() {
        return trimRoll * throttleInput;
    }

    @Override
    protected float trimPitchRate() {
        return trimPitch * throttleInput;
    }

    @Override
    protected float trimYawRate() {
        return trimYaw * throttleInput;
    }

    public float getCameraGlitchSeverity() {
        // A damaged camera garbles the feed, scaled by its condition.
        return 1.0f - ComponentCondition.ratio(assembly.camera);
    }

    /**
     * Contact damage. Reports the impact to the contact fuze, then spreads damage onto the prop and
     * motor closest to the impact direction and onto the frame.
     */
    @Override
    protected void onMovementImpact(net.minecraft.world.phys.Vec3 velocityDelta) {
        if (level().isClientSide()) return; // wear is server authority; the client mirrors via sync
        // The fuze hears every impact, even on a frame with no motors to damage.
        fuze.reportImpact(velocityDelta.length());
        org.zenremex.fpv.assembly.FrameSpec spec = assembly.frameSpec();
        if (spec == null || spec.motorCount() == 0) return; // nothing mounted to take the hit

        // Impact vector rotated into the drone's yaw frame.
        double s = 20.0; // per-tick velocity change -> impact velocity
        double rightV = velocityDelta.x * s;
        double upV = velocityDelta.y * s;
        double fwdV = velocityDelta.z * s;
        double yaw = Math.toRadians(getYRot());
        double impactX = rightV * Math.cos(yaw) - fwdV * Math.sin(yaw);
        double impactZ = rightV * Math.sin(yaw) + fwdV * Math.cos(yaw);

        // The frame's mount list must hold at least motorCount entries.
        float[] mx = new float[spec.motorCount()], mz = new float[spec.motorCount()];
        for (int i = 0; i < spec.motorCount(); i++) {
            mx[i] = spec.motorMounts().get(i).x();
            mz[i] = spec.motorMounts().get(i).z();
        }
        DroneImpactDamage.Allocation damage = DroneImpactDamage.allocate(
                assembly.totalMassKg(), impactX, upV, impactZ, mx, mz);
        if (!damage.hasDamage()) return;

        // motorIndex selects the matching slot in both props and motors.
        int i = damage.motorIndex();
        // Build toughness divides the damage; floored so no build becomes immune.
        float tough = Math.max(0.2F, assembly.tuning().toughness());
        ComponentCondition.damage(assembly.props[i], scaled(damage.propDamage(), 1f / tough));
        ComponentCondition.damage(assembly.motors[i], scaled(damage.motorDamage(), 1f / tough));
        ComponentCondition.damage(assembly.frame, scaled(damage.frameDamage(), 1f / tough));
        applyComponentWear();
        // Each new hit pushes the broadcast back, so a burst of impacts sends one update about 10
        // ticks after the last.
        assemblyResyncDelay = 10;
    }

    /** Scale a damage amount, keeping any positive amount at least 1. */
    private static int scaled(int amount, float factor) {
        // Zero and negative amounts pass through unchanged; 1 damage at factor 0.25 rounds to 0
        // and is kept at 1.
        return amount <= 0 ? amount : Math.max(1, Math.round(amount * factor));
    }

    /** Warhead capacity is also capped by the build's lift capacity. */
    @Override
    public float warheadCapacityKg() {
        return Math.min(super.warheadCapacityKg(), assembly.tuning().liftCapacityKg());
    }

    /**
     * Over-stressed builds take slow, steady wear on motors and props while armed and under
     * throttle.
     */
    private void tickStressWear() {
        float stress = assembly.stressFactor();
        // Stress up to 1.01 counts as no overload, and throttle up to 0.05 as idle.
        if (stress <= 1.01F || !flightController.isArmed() || throttleInput <= 0.05F) return;
        // The timer is not reset when conditions lapse, so it resumes where it stopped.
        if (++stressWearTimer < 40) return; // every 2 seconds
        stressWearTimer = 0;
        // The toll grows with the overload and with throttle.
        int amount = Math.max(1, Math.round(8f * (stress - 1f) * throttleInput));
        int n = assembly.frameSpec() == null ? 0 : assembly.frameSpec().motorCount();
        for (int i = 0; i < n; i++) {
            // Mildly stressed slots at full efficiency are spared; stress of 1.3 or more wears every slot.
            if (assembly.slotEfficiency(i) >= 1.0F && stress < 1.3F) continue;
            ComponentCondition.damage(assembly.motors[i], amount);
            ComponentCondition.damage(assembly.props[i], amount);
        }
        applyComponentWear();
        // Stress wear waits 20 ticks before resyncing, while impacts wait only 10.
        assemblyResyncDelay = 20;
    }

    private boolean hasWarhead() {
        return assembly.moduleType() == ModuleType.WARHEAD;
    }

    public WarheadType getWarhead() {
        return warhead;
    }

    public void setWarhead(WarheadType type) {
        // A null type keeps the current warhead.
        if (type != null) this.warhead = type;
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        ItemStack held = player.getItemInHand(hand);
        // Secondary use with a warhead item swaps the loaded warhead.
        if (player.isSecondaryUseActive() && org.zenremex.fpv.warhead.WarheadLoading.isWarhead(held)) {
            // Access is checked on both sides, so an unauthorized player gets FAIL on client and
            // server.
            if (!canPlayerAccess(player)) return net.minecraft.world.InteractionResult.FAIL;
            if (!level().isClientSide()) {
                if (!hasWarhead()) {
                    player.sendOverlayMessage(Component.translatable("msg.fpv.warhead_no_module"));
                } else {
                    org.zenremex.fpv.warhead.WarheadLoading.swap(player, held, warhead,
                            warheadCapacityKg(), this::setWarhead);
                }
            }
            // SUCCESS is returned even when no module is fitted, so sneaking with a warhead item
            // never reaches the base interaction.
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    // The payload bay's capacity is limited by what the build can lift.
    @Override
    protected int payloadCapacity() {
        return hasPayloadBay() ? liftLimitedPayload() : 0;
    }

    @Override
    protected boolean hasPayloadBay() {
        return assembly.moduleType() == ModuleType.PAYLOAD_BAY;
    }

    @Override
    public int rocketCapacity() {
        return assembly.moduleType() == ModuleType.ROCKET_POD ? 6 : 0;
    }

    /** True when the fitted module is a dart gun. */
    @Override
    public boolean hasDartGun() {
        return assembly.moduleType() == ModuleType.DART_GUN;
    }

    /** The firmware installed in the assembly. */
    @Override
    public org.zenremex.fpv.component.FirmwareType firmware() {
        return assembly.firmwareType();
    }

    /** A built drone running trading firmware opens its trade screen for the player. */
    @Override
    protected boolean autonomousInteract(Player player) {
        org.zenremex.fpv.component.FirmwareType fw = firmware();
        if (fw == null) return false;
        // Only one player can trade at a time; a second player falls through and gets false.
        if (fw.trades() && trader.getTradingPlayer() == null) {
            trader.setTradingPlayer(player);
            trader.openTradingScreen(player, getDisplayName(), 1);
            return true;
        }
        return false;
    }

    /** With a dart-gun module, fire darts at hostile mobs near the owner. */
    @Override
    protected void companionAttackTick(net.minecraft.server.level.ServerPlayer owner) {
        if (assembly.moduleType() != ModuleType.DART_GUN) return;
        if (dartCooldown > 0) { dartCooldown--; return; }
        // Prefer the auto-target; else the nearest visible hostile.
        LivingEntity target = autoTarget();
        // A blocked auto-target is dropped so the nearest-hostile search below can still find a
        // clear shot.
        if (target != null && !hasLineOfSightTo(target)) target = null; // no seeing through walls
        if (target == null) {
            double best = Double.MAX_VALUE;
            // The search covers 12 blocks around the hitbox and compares squared distances.
            for (Monster m : level().getEntitiesOfClass(Monster.class,
                    getBoundingBox().inflate(12.0),
                    e -> e.isAlive() && !isCompanionAlly(owner, e) && hasLineOfSightTo(e))) {
                double d = distanceToSqr(m);
                if (d < best) { best = d; target = m; }
            }
        }
        if (target == null) return;
        // Each shot costs weapon energy.
        if (!consumeCompanionWeaponEnergy(DART_SHOT_POWER_FACTOR)) return;
        // 18 ticks is 0.9 s between shots.
        dartCooldown = 18;
        net.minecraft.world.entity.projectile.arrow.Arrow dart =
                new net.minecraft.world.entity.projectile.arrow.Arrow(level(),
                        getX(), getY() - 0.1, getZ(), new ItemStack(net.minecraft.world.item.Items.ARROW), null) {
                    @Override // never hits the drone that fires it
                    protected boolean canHitEntity(net.minecraft.world.entity.Entity e) { return e != ModularDroneEntity.this && super.canHitEntity(e); }
                };
        dart.setOwner(owner);
        dart.setBaseDamage(2.0);
        // Darts can never be picked up as arrows.
        dart.pickup = net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.DISALLOWED;
        var to = target.getEyePosition().subtract(dart.position());
        dart.shoot(to.x, to.y, to.z, 2.4f, 2f); // slightly inaccurate
        level().addFreshEntity(dart);
        playSound(org.zenremex.fpv.sound.ModSounds.DART.get(), 0.7f, 1.7f);
        // Turn the nose toward the target.
        setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
    }

    /** Line-of-sight gate for companion fire: can't shoot through walls (raycast drone -> target). */
    private boolean hasLineOfSightTo(LivingEntity target) {
        // The ray starts at mid-height of the hitbox and ignores fluids, so only block collision
        // shapes block the shot.
        net.minecraft.world.phys.Vec3 from = position().add(0, getBbHeight() * 0.5, 0);
        net.minecraft.world.phys.Vec3 to = target.getEyePosition();
        return level().clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Storage module container: a single-row 9-slot box, dropped when the drone is destroyed
     *  (see {@link #remove}). */
    private final net.minecraft.world.SimpleContainer cargo = new net.minecraft.world.SimpleContainer(9);

    @Override
    protected boolean openStorage(Player player) {
        if (assembly.moduleType() != ModuleType.STORAGE) return false;
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
                    (id, inv, p) -> new net.minecraft.world.inventory.ChestMenu(
                            net.minecraft.world.inventory.MenuType.GENERIC_9x1, id, inv, cargo, 1),
                    getName()));
        }
        return true;
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // A destroyed storage drone drops its contents on the ground.
        if (!level().isClientSide() && reason.shouldDestroy() && !cargo.isEmpty()) {
            net.minecraft.world.Containers.dropContents(level(), blockPosition(), cargo);
        }
        super.remove(reason);
    }

    @Override
    public void tick() {
        super.tick();
        // Resync, wear, trader departure and fuzes run only on the server.
        if (level().isClientSide()) return;
        // -1 means nothing pending; the tag is sent on the tick the counter reads 0, which then
        // leaves it at -1.
        if (assemblyResyncDelay >= 0 && assemblyResyncDelay-- == 0) {
            entityData.set(DATA_ASSEMBLY, assembly.save());
        }
        tickStressWear();
        tickTraderDeparture();
        // Warhead fuzes: proximity first (if the warhead has it), then contact.
        if (!hasWarhead()) return;
        boolean powered = flightController.isArmed();
        // The return matters because the drone is discarded once it detonates.
        if (warhead.proximity() && proximityFuze.tick(this, powered, 2.75, this::isProximityTarget)) {
            explodeWarhead();
            return;
        }
        if (fuze.tick(this, powered)) explodeWarhead();
    }

    /** When a sold-out trading drone goes idle, it rises with portal particles and despawns,
     *  dropping its drone item. */
    private void tickTraderDeparture() {
        if (traderDepartureTimer < 0) {
            org.zenremex.fpv.component.FirmwareType fw = firmware();
            // Departure waits until no one is trading and nothing rides the drone.
            if (fw == null || !fw.trades() || !trader.isSoldOut()
                    || trader.getTradingPlayer() != null || isVehicle()) return;
            // 60 ticks gives 3 s of rising, adding 0.03 upward speed each tick.
            traderDepartureTimer = 60;
            playSound(net.minecraft.sounds.SoundEvents.WANDERING_TRADER_DISAPPEARED, 1f, 1f);
            return;
        }
        setDeltaMovement(getDeltaMovement().add(0, 0.03, 0));
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                getX(), getY() + 0.3, getZ(), 4, 0.3, 0.3, 0.3, 0.05);
        if (--traderDepartureTimer <= 0) {
            // The drop stack carries the assembly tag, so the drone comes back as it was built.
            spawnAtLocation(sl, getDropStack());
            discard();
        }
    }

    /** What a proximity fuze reacts to: living entities, drones and planes other than this drone,
     *  its passengers, spectators, creative players, the race pilot and protected companion targets. */
    private boolean isProximityTarget(Entity e) {
        if (e == this || hasPassenger(e) || e.isSpectator()) return false;
        // Creative players and the race pilot never trigger the proximity fuze.
        if (e instanceof Player p && (p.isCreative() || p == getRacePilot())) return false;
        if (!canHitCompanionTarget(e)) return false;
        return e instanceof LivingEntity || e instanceof DroneEntity || e instanceof PlaneEntity;
    }

    @Override
    protected void onEntityCollision() {
        // The flight controller and the contact fuze must both be armed.
        if (hasWarhead() && flightController.isArmed() && fuze.isArmed()) explodeWarhead();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // These checks run first, so explosion or fire from a blocked source never sets off the
        // warhead.
        if (isInvulnerableToBase(source)) return false;
        if (!isAuthorizedPlayerDamage(source)) return false;
        // Warhead drones detonate on explosion or fire damage.
        if (hasWarhead() && !level().isClientSide()
                && (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_FIRE))) {
            explodeWarhead();
            return true;
        }
        return super.hurtServer(level, source, amount);
    }

    /** Detonate the loaded warhead at the drone, once. */
    private void explodeWarhead() {
        // Several triggers (fuzes, collision, damage) can fire before the entity is gone, and this
        // flag keeps detonation to one.
        if (exploded) return;
        exploded = true;
        // Riders and remote control are released before the blast and the discard.
        if (!getPassengers().isEmpty()) ejectPassengers();
        endRemoteControl();
        org.zenremex.fpv.entity.WarheadDetonation.detonate(level(), this, position(), warhead);
        discard();
    }

    /**
     * On frames where the props show in FPV, the rider sits slightly behind the center near the
     * top of the hitbox.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (hasPassenger(passenger) && showPropsInFpv()) {
            double yaw = Math.toRadians(getYRot());
            // The rider is moved 5% of the hitbox width along the yaw direction, 0.05 blocks for a
            // 1.0-wide box.
            double fwd = getBbWidth() * 0.05;
            double x = getX() - Math.sin(yaw) * fwd;
            double z = getZ() + Math.cos(yaw) * fwd;
            // The rider's eyes sit at 105% of the hitbox height, just above the top.
            double y = getY() + getBbHeight() * 1.05 - passenger.getEyeHeight();
            moveFunction.accept(passenger, x, y, z);
            return;
        }
        super.positionRider(passenger, moveFunction);
    }

    /** Frames from 5 to 8.5 inches show their props from the cockpit. */
    private boolean showPropsInFpv() {
        // A frame that is not a ComponentItem never shows props; both size bounds are inclusive.
        return assembly.frame.getItem() instanceof org.zenremex.fpv.component.ComponentItem ci
                && ci.getStats().frameSize() >= 5f && ci.getStats().frameSize() <= 8.5f;
    }

    @Override
    public void readFromItemTag(CompoundTag tag) {
        // setAssembly also syncs the tag and rebuilds flight data and the hitbox.
        if (tag.contains("Assembly")) setAssembly(DroneAssembly.load(tag.getCompoundOrEmpty("Assembly")));
        if (tag.contains("Warhead")) warhead = WarheadType.byId(tag.getStringOr("Warhead", ""));
        super.readFromItemTag(tag);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // setAssembly replaces the flight controller and battery, so it runs before super to avoid
        // overwriting anything super restores.
        input.read("Assembly", CompoundTag.CODEC).ifPresent(t -> setAssembly(DroneAssembly.load(t)));
        input.getString("Warhead").ifPresent(id -> warhead = WarheadType.byId(id));
        super.readAdditionalSaveData(input);
        input.list("Cargo", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC)
                .ifPresent(cargo::fromItemList);
        trader.load(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("Assembly", CompoundTag.CODEC, assembly.save());
        // The warhead is always saved with the entity, but getDropStack keeps it only while a
        // warhead module is fitted.
        output.putString("Warhead", warhead.id());
        cargo.storeAsItemList(output.list("Cargo", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC));
        trader.save(output);
    }

    @Override
    protected Item getDropItem() {
        return ModItems.MODULAR_DRONE.get();
    }

    @Override
    protected ItemStack getDropStack() {
        ItemStack stack = super.getDropStack();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put("Assembly", assembly.save());
            if (hasWarhead()) tag.putString("Warhead", warhead.id());
        });
        return stack;
    }
}
