package org.zenremex.fpv.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * A dropped charge. It arms a few ticks after release; a hit before that makes
 * it a dud that falls back out as an item, a hit after that detonates it. If it
 * never hits anything it detonates on its own after {@link #MAX_LIFE} ticks.
 */
public class DropChargeEntity extends ThrowableItemProjectile {

    /**
     * Compared with tickCount using >, so the self-detonation happens on tick 401.
     */
    private static final int MAX_LIFE = 400; // 20 s
    private static final int ARM_DELAY = 8;  // 0.4 s after the release
    /**
     * Applied every tick to x and z on top of super.tick(). After 100 ticks the horizontal speed
     * is 0.996^100 ≈ 0.67 of what it was.
     */
    private static final double AIR_DRAG = 0.996;

    /**
     * Makes the falling sound play only once per charge.
     */
    private boolean whistled;

    public DropChargeEntity(EntityType<? extends DropChargeEntity> type, Level level) {
        super(type, level);
    }

    /** A charge at this position. */
    public DropChargeEntity(Level level, double x, double y, double z) {
        super(ModEntities.DROP_CHARGE.get(), level);
        setPos(x, y, z);
    }

    @Override protected Item getDefaultItem() { return ModItems.DROP_CHARGE.get(); }

    // a brick
    @Override protected double getDefaultGravity() { return 0.06; }

    @Override
    protected boolean canHitEntity(Entity target) {
        // never hits a pilotable craft
        return super.canHitEntity(target) && !(target instanceof Pilotable);
    }

    /** True once it can go off. Before that, a hit is a dud. */
    public boolean isArmed() {
        return tickCount >= ARM_DELAY;
    }

    @Override
    public void tick() {
        super.tick();

        // horizontal air drag only
        setDeltaMovement(getDeltaMovement().multiply(AIR_DRAG, 1.0, AIR_DRAG));

        // The client only draws smoke. The whistle, the armed trail and the timeout all run on the
        // server.
        if (level().isClientSide()) {
            level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0, 0.01, 0);
            return;
        }

        // Triggers the first time the fall speed passes 0.55 blocks per tick.
        if (!whistled && getDeltaMovement().y < -0.55) {
            whistled = true;
            level().playSound(null, this, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                    SoundSource.NEUTRAL, 1.4f, 0.5f);
        }

        // flame trail once armed
        if (isArmed() && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMALL_FLAME, getX(), getY(), getZ(),
                    1, 0.02, 0.02, 0.02, 0.0);
        }

        if (tickCount > MAX_LIFE) detonate();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide()) return;
        // A hit before tick 8 gives the item back instead of exploding.
        if (!isArmed()) {
            dud();
            return;
        }
        detonate();
    }

    /** Unarmed impact: the charge drops back out as an item. */
    private void dud() {
        // Both dud and detonate check isAlive, so a hit and the timeout in the same tick cannot
        // act twice.
        if (!isAlive()) return;
        playSound(SoundEvents.ITEM_FRAME_BREAK, 0.6f, 1.2f);
        if (level() instanceof ServerLevel sl) {
            spawnAtLocation(sl, new ItemStack(ModItems.DROP_CHARGE.get()));
        }
        discard();
    }

    private void detonate() {
        if (!isAlive()) return;
        Vec3 at = groundedPoint();
        // The point is taken before discard. The owner, if there is one, is credited with the
        // blast; otherwise the charge itself is.
        discard();
        WarheadDetonation.detonate(level(), getOwner() != null ? getOwner() : this, at, WarheadType.DROP);
    }

    /** Put the blast on the ground if there is ground just below. */
    private Vec3 groundedPoint() {
        Vec3 at = position();
        // Probes 1.2 blocks down against block colliders, ignoring fluids. On a hit the blast goes
        // 0.1 above the surface; otherwise it stays at the charge.
        HitResult ground = level().clip(new ClipContext(at, at.add(0, -1.2, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (ground.getType() != HitResult.Type.MISS) return ground.getLocation().add(0, 0.1, 0);
        return at;
    }
}
