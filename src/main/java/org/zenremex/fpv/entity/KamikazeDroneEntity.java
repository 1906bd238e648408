package org.zenremex.fpv.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.warhead.ContactFuze;
import org.zenremex.fpv.warhead.WarheadLoading;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * The Kamikaze Drone: a racing-frame drone carrying a swappable warhead that detonates through its
 * contact fuze, on collision while armed, when hit by fire or explosions, or at the end of an
 * attack-run dive.
 */
public class KamikazeDroneEntity extends RemoteDroneEntity {

    private final ContactFuze fuze = new ContactFuze();
    private boolean exploded;
    /** Ticks of post-explosion free camera left on the pilot before the entity is discarded. */
    private int explosionViewTicks;
    /** World point the free explosion camera keeps facing during {@link #explosionViewTicks}. */
    private Vec3 explosionLookTarget;
    /** Target for the terminal dive; null while free-flying. */
    private Vec3 attackTarget;
    private Vec3 attackDirection;
    /** Ticks since the attack-run dive started. */
    private int attackTicks;
    /** Chunks kept loaded along the terminal dive. */
    private final ChunkBubble attackChunks = new ChunkBubble();
    /** The warhead this drone carries. */
    private WarheadType warhead = WarheadType.FRAG;

    public KamikazeDroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level, DroneData.RACING);
    }

    @Override
    public void tick() {
        // While the blast camera runs, velocity is zeroed both before and after the base tick so
        // the pilot's view stays fixed in place. When the countdown reaches zero, control is
        // released and the entity removed.
        if (explosionViewTicks > 0) {
            setDeltaMovement(Vec3.ZERO);
            if (explosionLookTarget != null) {
                KamikazeExplosionEffects.lookAt(this, explosionLookTarget);
            }
            super.tick();

            setDeltaMovement(Vec3.ZERO);
            if (--explosionViewTicks <= 0) {
                endRemoteControl();
                discard();
            }

            return;
        }

        // The server-side attack run skips the base tick entirely. Previous position and rotation
        // are copied by hand so client interpolation starts from this tick's pose instead of a
        // stale one.
        if (!level().isClientSide() && attackTarget != null) {
            xo = getX();
            yo = getY();
            zo = getZ();
            xRotO = getXRot();
            yRotO = getYRot();
            guideAttackRun();
            return;
        }

        super.tick();
        if (level().isClientSide()) {
            return;
        }

        // The contact fuze decides whether reported impacts set the warhead off.
        if (fuze.tick(this, flightController.isArmed())) {
            explodeNow();
        }
    }

    @Override
    protected void onMovementImpact(Vec3 velocityDelta) {
        if (!level().isClientSide()) {
            // The impact strength reported is the size of the velocity change, not the speed.
            fuze.reportImpact(velocityDelta.length());
        }
    }

    @Override
    protected void onEntityCollision() {
        if (flightController.isArmed() && fuze.isArmed()) {
            explodeNow();
        }
    }

    /** Always drops the kamikaze drone item. */
    @Override
    protected Item getDropItem() {
        return ModItems.KAMIKAZE_DRONE.get();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.isInvulnerableToBase(source)) {
            return false;
        }

        // Fire and explosions set it off; other damage is handled normally.
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_FIRE)) {
            explodeNow();
            return true;
        }

        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.getString("Warhead").ifPresent(id -> warhead = WarheadType.byId(id));
        // A dive saved mid-flight goes on after loading and still releases the chunks it forced.
        input.read("AttackTarget", Vec3.CODEC).ifPresent(t -> attackTarget = t);
        input.read("AttackDirection", Vec3.CODEC).ifPresent(d -> attackDirection = d);
        attackTicks = input.getIntOr("AttackTicks", 0);
        attackChunks.load(input, "AttackChunks");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Warhead", warhead.id());
        output.storeNullable("AttackTarget", Vec3.CODEC, attackTarget);
        output.storeNullable("AttackDirection", Vec3.CODEC, attackDirection);
        output.putInt("AttackTicks", attackTicks);
        attackChunks.save(output, "AttackChunks");
    }

    /** Shift-right-click with a warhead to swap the loadout. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        ItemStack held = player.getItemInHand(hand);
        if (player.isSecondaryUseActive() && WarheadLoading.isWarhead(held)) {
            if (!canPlayerAccess(player)) {
                return InteractionResult.FAIL;
            }
            if (!level().isClientSide()) {
                WarheadLoading.swap(player, held, warhead, warheadCapacityKg(), this::setWarhead);
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    /** The warhead currently mounted on this bird. */
    public WarheadType getWarhead() {
        return warhead;
    }

    /** Fit a warhead; null is ignored. */
    public void setWarhead(WarheadType type) {
        if (type != null) {
            this.warhead = type;
        }
    }

    /** Start an autopilot dive toward the target point. */
    public void beginAttackRun(Vec3 target) {
        this.attackTarget = target;
        this.attackTicks = 0;
        // If the target is within about 1.22 blocks, the first guided tick detonates before this
        // direction is used.
        this.attackDirection = target.subtract(position()).normalize();
        setDeltaMovement(attackDirection.scale(1.6));
        setPoseLocked(true);
        aimAlong(attackDirection);
    }

    public boolean isAttackRun() {
        return attackTarget != null;
    }

    /** Autopilot dive: steer toward the target point; detonate on arrival or impact. */
    private void guideAttackRun() {
        attackTicks++;
        if (level() instanceof ServerLevel sl) {
            attackChunks.update(sl, position(), attackTarget);
        }
        Vec3 toTarget = attackTarget.subtract(position());
        // A squared distance of 1.5 means within about 1.22 blocks.
        if (toTarget.lengthSqr() < 1.5) { // reached the target
            explodeNow();
            return;
        }
        // Each tick the heading keeps 82% of itself and turns 18% toward the target. Speed stays
        // fixed at 1.6 blocks per tick.
        this.attackDirection = attackDirection.scale(0.82).add(toTarget.normalize().scale(0.18)).normalize();
        Vec3 vel = attackDirection.scale(1.6);
        // Ray-casts one tick of travel ahead so a 1.6-block step cannot skip through a thin block.
        // On a hit the drone snaps to the hit point before detonating.
        BlockHitResult hit = level().clip(new ClipContext(
                position(), position().add(vel), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
            explodeNow();
            return;
        }
        setDeltaMovement(vel);
        aimAlong(vel);
        move(net.minecraft.world.entity.MoverType.SELF, vel);
        // Any collision after the first few ticks of the dive detonates.
        if (attackTicks > 3 && (horizontalCollision || verticalCollision || onGround())) {
            explodeNow();
        }
        // 2400 ticks is 120 seconds at 20 ticks per second. The discard goes through remove(),
        // which releases the dive's chunks.
        if (attackTicks > 2400) {
            discard(); // safety: a dive that never connects just burns out
        }
    }

    /** Turn the bird's yaw and pitch to face the flight direction. */
    private void aimAlong(Vec3 d) {
        double len = d.length();
        if (len < 1.0e-4) {
            return;
        }
        // Yaw 0 faces +Z. A heading of (1, 0, 0) gives -90 degrees. Pitch is negative when
        // climbing. The clamp keeps asin inside its domain despite rounding.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, d.y / len))));
        setYRot(yaw);
        setXRot(pitch);
        setYHeadRot(yaw);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Every removal path, discard included, passes through here, so the loaded dive chunks are
        // always released.
        if (level() instanceof ServerLevel sl) {
            attackChunks.release(sl);
        }
        super.remove(reason);
    }

    private void explodeNow() {
        // Fuze, collision, fire or explosion damage, and dive arrival can all fire in the same
        // tick. This flag makes detonation happen once. It is not saved.
        if (exploded) {
            return;
        }

        exploded = true;
        // The blast camera is used only outside an attack run and only when the configured
        // backstep is positive.
        boolean cinematic = attackTarget == null && Config.DEV_EXPLOSION_CAMERA_BACKSTEP.get() > 0.0;
        if (cinematic) {
            setPoseLocked(true);
        }

        // moveCameraBack moves the entity backward but returns its earlier position, so the
        // warhead still goes off at the impact point.
        Vec3 impact = cinematic ? KamikazeExplosionEffects.moveCameraBack(this) : position();
        if (!cinematic) {
            endRemoteControl();
        }

        WarheadDetonation.detonate(level(), this, impact, warhead);

        if (cinematic) {
            explosionLookTarget = impact;
            // Seconds become ticks: 1.5 s gives 30 ticks. Zero or negative values remove the drone
            // at once.
            explosionViewTicks = Math.max(0, (int) Math.round(ServerRule.BLAST_CAMERA.value() * 20.0));
            if (explosionViewTicks <= 0) {
                endRemoteControl();
                discard();
            }
        } else {
            discard();
        }
    }
}
