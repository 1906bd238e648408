package org.zenremex.fpv.entity;

import com.mojang.serialization.Codec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.warhead.ContactFuze;
import org.zenremex.fpv.warhead.WarheadLoading;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Fixed-wing kamikaze drone: detonates its warhead on contact, on proximity to a living entity, or when hit
 * by fire or explosion damage. Drops the {@code plane_kamikaze} item.
 */
public class KamikazeWingEntity extends PlaneEntity {

    /** Contact fuze that arms in flight and decides when the warhead goes off. */
    private final ContactFuze fuze = new ContactFuze();

    /** Set once we've exploded, so a single impact is not processed twice. */
    private boolean exploded;

    /**
     * Ticks the camera is held back, watching the blast. The body is parked dead
     * still meanwhile so the scan stares at a fixed point, then removed when it runs out.
     */
    private int explosionViewTicks;

    /** The detonation point we are watching, kept so the view holds steady on it. */
    private Vec3 explosionLookTarget;
    /**
     * Server-side: while non-null, the drone flies itself to this point along {@link #attackDirection}
     * instead of staying on a player-input track.
     */
    private Vec3 attackTarget;
    /**
     * Locked-in direction the seek-mode drone flies in. Set once when the attack run begins; the drone
     * does NOT re-aim after that, so a target that moves sideways can slip out of its line.
     */
    private Vec3 attackDirection;
    /**
     * Server-side: ticks since the attack run began. Used to ignore stray collision flags in the first
     * few frames (the spawn may sit inside scenery), but to treat later contact as the drone hitting something.
     */
    private int attackTicks;
    /**
     * Server-side: force-loaded chunks held by a drone on an attack run, so it keeps ticking along its path.
     * Empty when not attacking.
     */
    private final Set<Long> attackForcedChunks = new HashSet<>();
    /** Warhead mounted in this drone. */
    private WarheadType warhead = defaultWarhead();

    public KamikazeWingEntity(EntityType<?> type, Level level) {
        super(type, level);
        maxSpeedBt  = 2.5f;
        maxThrust   = 260f;
        stallSpeed  = 4f;
        liftCoeff   = 0.10f;
        maxLiftAccel = 15.696001f;
    }

    @Override
    public void tick() {
        // --- Post-detonation hold ---
        // The blast has already run at the detonation point; keep the body frozen there and the view on the
        // spot until the hold runs out, then remove the drone.
        if (explosionViewTicks > 0) {
            // Velocity is zeroed before super.tick() so nothing moves the body, and zeroed again
            // after it so no gravity or drag carries into the next tick.
            setDeltaMovement(Vec3.ZERO);
            super.tick(); // keep the entity ticking for visuals; our velocity stays zero
            setDeltaMovement(Vec3.ZERO); // undo super's gravity/drag
            if (explosionLookTarget != null) {
                KamikazeExplosionEffects.lookAt(this, explosionLookTarget);
            }
            // The pre-decrement ends the hold on the tick the count reaches zero. Passengers are
            // dismounted before the drone is discarded.
            if (--explosionViewTicks <= 0) {
                ejectPassengers();
                discard();
            }
            return;
        }
        // --- Attack-run seek ---
        // Server-side only: velocity is being driven by the seek AI; plane physics must not also write
        // motion, or both would fight over velocity.
        if (!level().isClientSide() && attackTarget != null) {
            // super.tick() is skipped on an attack run, so the previous-tick position and rotation
            // are copied by hand; interpolation then starts from where the drone is now.
            xo = getX(); yo = getY(); zo = getZ();
            xRotO = getXRot(); yRotO = getYRot(); rollO = getRoll();
            guideAttackRun();
            return;
        }
        super.tick();
        if (level().isClientSide()) return;
        if (fuze.tick(this, isArmed())) {
            explodeNow();
        } else if (fuze.isArmed()) {
            // Proximity check: proximity warheads reach out further for a bigger kill envelope; the others
            // keep a thin bubble so they have to nearly touch a living target.
            double reach = warhead.proximity() ? 2.75D : 0.2D;
            List<Entity> near = level().getEntities(this, getBoundingBox().inflate(reach),
                    e -> e instanceof net.minecraft.world.entity.LivingEntity && !hasPassenger(e));
            if (!near.isEmpty()) explodeNow();
        }
    }

    /** Fire and explosion damage detonate the warhead; other damage is handled as for any plane. */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level,
                              net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Sources the base rules ignore are rejected first, so they never reach the detonation
        // check.
        if (isInvulnerableToBase(source)) return false;
        // Fire and explosions detonate the warhead instead of just breaking the plane.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE)) {
            // Returning true marks the hit as taken. Repeat fire or blast hits do nothing more
            // once exploded is set.
            explodeNow();
            return true;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override protected Item getDropItem() { return ModItems.PLANE_KAMIKAZE.get(); }

    /**
     * Right-clicking with a warhead swaps it into this drone. Any other right-click falls through to the
     * normal plane interaction (via {@code super}).
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        final ItemStack held = player.getItemInHand(hand);
        if (WarheadLoading.isWarhead(held)) {
            if (!level().isClientSide()) {
                // Only the server changes the warhead. Both sides return SUCCESS, so the click
                // never reaches the plane interaction.
                WarheadLoading.swap(player, held, warhead, warheadCapacityKg(), this::setWarhead);
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    // ---- Warhead -----------------------------------------------------------

    /** The warhead a bare drone of this type is built carrying. */
    protected WarheadType defaultWarhead() { return WarheadType.HE; }

    /** The largest warhead this drone can carry, in kg. */
    public float warheadCapacityKg() { return 4f; }

    /** The warhead currently mounted. */
    public WarheadType getWarhead() { return warhead; }

    /**
     * A null warhead falls back to this type's default.
     */
    public void setWarhead(WarheadType type) { this.warhead = type == null ? defaultWarhead() : type; }

    @Override
    protected float payloadMass() { return warhead.mass(); }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // With no saved key, the warhead set when the field was created is kept.
        input.getString("Warhead").ifPresent(id -> warhead = WarheadType.byId(id));
        // A run saved mid-flight goes on after loading and still releases the chunks it forced.
        input.read("AttackTarget", Vec3.CODEC).ifPresent(t -> attackTarget = t);
        input.read("AttackDirection", Vec3.CODEC).ifPresent(d -> attackDirection = d);
        attackTicks = input.getIntOr("AttackTicks", 0);
        input.listOrEmpty("AttackChunks", Codec.LONG).forEach(attackForcedChunks::add);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The key must match the one readAdditionalSaveData reads.
        output.putString("Warhead", warhead.id());
        output.storeNullable("AttackTarget", Vec3.CODEC, attackTarget);
        output.storeNullable("AttackDirection", Vec3.CODEC, attackDirection);
        output.putInt("AttackTicks", attackTicks);
        var chunkList = output.list("AttackChunks", Codec.LONG);
        attackForcedChunks.forEach(chunkList::add);
    }

    /**
     * Start an attack run. The drone flies a straight line at cruise speed toward {@code target} and the
     * player can't steer it. Runs immediately on the next tick.
     */
    public void beginAttackRun(Vec3 target, Vec3 spawn) {
        this.attackTarget = target;
        this.attackTicks = 0;
        setPos(spawn.x, spawn.y, spawn.z);
        // The position is set first, so direction and chunk bubble use the spawn point. If target
        // equals spawn, normalize() gives a zero vector, and guideAttackRun re-aims from the
        // target.
        this.attackDirection = target.subtract(spawn).normalize();
        // Runs at 4 blocks per tick, the same speed guideAttackRun holds, which is 80 blocks per
        // second at 20 ticks per second.
        setDeltaMovement(attackDirection.scale(4.0));
        aimAlong(attackDirection);
        updateAttackForcedChunks(spawn, target);
    }

    /** True once an attack run has been started. */
    public boolean isAttackRun() { return attackTarget != null; }

    /** Linear flight toward {@link #attackTarget}; sweeps a thin ray each frame to detect walls/blocks. */
    private void guideAttackRun() {
        // The count goes up before the collision check, so ticks 1 to 3 ignore collision flags and
        // tick 4 is the first that can detonate on them.
        attackTicks++;
        // Re-cache the chunk bubble along the path so the drone keeps ticking + stays loaded + visible.
        updateAttackForcedChunks(position(), attackTarget);
        Vec3 toTarget = attackTarget.subtract(position());
        // Impact at a small radius so a drone diving onto the target actually connects.
        if (toTarget.lengthSqr() < 1.5D * 1.5D) {
            KamikazeExplosionEffects.burst(level(), getX(), getY(), getZ(), 5.0);
            explodeNow();
            return;
        }
        if (attackDirection == null || attackDirection.lengthSqr() < 1e-4) {
            attackDirection = toTarget.normalize();
        }
        // Fly STRAIGHT: velocity equals exactly where the nose points. No incremental lerp/drift, so the
        // drone predictably traces the locked-in line.
        final Vec3 newVel = attackDirection.normalize().scale(Math.min(4.0, toTarget.length()));

        // Sweep a segment from current pos to the end of this frame's flight. If it touches a block, snap
        // the drone to the impact point and let it explode there, so a wall always stops it rather than the
        // entity's collision box skimming around the wall.
        final Vec3 start = position();
        // The ray covers one tick of flight, up to 4 blocks ahead and never past the target.
        final Vec3 end = start.add(newVel);
        final BlockHitResult hit = level().clip(new ClipContext(
                start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            // The drone moves to the wall contact point first, so the burst and the detonation
            // happen at the wall and not a tick's travel short of it.
            setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
            KamikazeExplosionEffects.burst(level(), getX(), getY(), getZ(), 5.0);
            explodeNow();
            return;
        }
        // No block in the swept ray: point the nose along the velocity and move normally.
        setDeltaMovement(newVel);
        aimAlong(newVel);
        move(MoverType.SELF, newVel);
        // If the move still collided, detonate. Skip the first three ticks so a spawn that sits inside
        // scenery gets a moment to clear.
        if (attackTicks > 3 && (horizontalCollision || verticalCollision || onGround())) {
            KamikazeExplosionEffects.burst(level(), getX(), getY(), getZ(), 5.0);
            explodeNow();
        }
    }

    /** Slam the drone's yaw + pitch to point along the given direction. */
    private void aimAlong(final Vec3 v) {
        double len = v.length();
        if (len < 1e-4) return;
        // atan2(-x, z) gives yaw 0 along +Z and -90 along +X. Pitch is negated, so a climb gives
        // negative pitch: straight up is -90.
        float yaw   = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        // Clamping keeps asin inside [-1, 1] when rounding pushes v.y / len just past 1, which
        // would otherwise give NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, v.y / len))));
        syncVisualAttitude(yaw, pitch, 0f);
        // The previous rotation is set equal to the new one so the renderer does not sweep between
        // the old and new attitude.
        yRotO = yaw; xRotO = pitch;
    }

    /**
     * Keep a 5x5 chunk bubble around {@code from} and {@code to}, plus a 3x3 one at the midpoint, force-loaded
     * so the drone keeps ticking. The previous set is released as we move forward.
     */
    private void updateAttackForcedChunks(final Vec3 from, final Vec3 to) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        final java.util.Set<Long> want = new java.util.HashSet<>();
        // With r = 2 each end covers 5x5 = 25 chunks, and the midpoint 3x3 = 9. Because this is a
        // set, overlaps count once, so at most 59 chunks.
        final int r = 2; // (2r + 1)^2 chunk bubble at start and end.
        addChunkBubble(want, from, r);
        addChunkBubble(want, to, r);
        final Vec3 mid = from.add(to).scale(0.5);
        addChunkBubble(want, mid, 1);

        // An unchanged set makes no force-load calls. While the bubbles stay in the same chunks,
        // nothing is toggled.
        if (want.equals(attackForcedChunks)) return;
        // Release chunks no longer wanted; acquire newly-needed ones.
        for (long l : attackForcedChunks) {
            if (!want.contains(l)) sl.setChunkForced(ChunkPos.getX(l), ChunkPos.getZ(l), false);
        }
        for (long l : want) {
            if (!attackForcedChunks.contains(l)) sl.setChunkForced(ChunkPos.getX(l), ChunkPos.getZ(l), true);
        }
        attackForcedChunks.clear();
        attackForcedChunks.addAll(want);
    }

    private static void addChunkBubble(final java.util.Set<Long> out, final Vec3 at, final int radius) {
        // Flooring before the shift keeps negative coordinates in the right chunk. For example, x
        // = -0.5 floors to -1, and -1 >> 4 = -1. A plain cast would give chunk 0.
        final int cx = (int) Math.floor(at.x) >> 4;
        final int cz = (int) Math.floor(at.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                out.add(ChunkPos.pack(cx + dx, cz + dz));
            }
        }
    }

    /** Release all chunk force-loads this drone holds. Safe to call when none held. */
    private void clearAttackForcedChunks() {
        if (attackForcedChunks.isEmpty()) return;
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            for (long l : attackForcedChunks) sl.setChunkForced(ChunkPos.getX(l), ChunkPos.getZ(l), false);
        }
        attackForcedChunks.clear();
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Forced chunks are released on every removal reason. Only the server ever adds to the
        // set.
        if (!level().isClientSide()) clearAttackForcedChunks();
        super.remove(reason);
    }

    /** Detonate the warhead, release any occupants, then remove the drone (after the camera hold, if any). */
    private void explodeNow() {
        // The flag makes detonation run once. Hits, fuze, proximity and the attack run can each
        // call this method.
        if (exploded) return;
        exploded = true;
        // Outside an attack run, with the camera backstep enabled, move the camera back and keep the
        // passengers seated so they watch the blast.
        boolean cameraBack = attackTarget == null && Config.DEV_EXPLOSION_CAMERA_BACKSTEP.get() > 0.0;
        // The effect point: returned by the camera backstep, or right on the drone for a plain blast.
        Vec3 fx = cameraBack ? KamikazeExplosionEffects.moveCameraBack(this) : position();
        // On a plain blast, passengers are dismounted before the warhead goes off.
        if (!cameraBack) ejectPassengers();
        WarheadDetonation.detonate(level(), this, fx, warhead);
        if (cameraBack) {
            // Hold the camera on the blast point so the view stays still.
            explosionLookTarget = fx;
            // Hold time comes from the server rule, in seconds.
            explosionViewTicks = Math.max(0, (int) Math.round(
                    org.zenremex.fpv.rules.ServerRule.BLAST_CAMERA.value() * 20.0));
            // A zero hold ends like a plain blast, but only after the detonation has run.
            if (explosionViewTicks <= 0) { ejectPassengers(); discard(); }
        } else {
            discard();
        }
    }
}
