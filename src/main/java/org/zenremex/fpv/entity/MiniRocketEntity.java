package org.zenremex.fpv.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.rules.Explosive;

/**
 * A small high-explosive rocket with a trail of flame and smoke behind it. On impact it detonates with a
 * blast <b>radius</b> and then punches a few blocks along its flight path.
 */
public class MiniRocketEntity extends ThrowableItemProjectile {

    /** Safety fuse, in ticks, so a rocket that never meets anything still goes off rather than flying forever. */
    private static final int MAX_LIFE = 20 * 6;

    public MiniRocketEntity(EntityType<? extends MiniRocketEntity> type, Level level) {
        super(type, level);
    }

    /** Creates a rocket at the given position. */
    public MiniRocketEntity(Level level, double x, double y, double z) {
        super(ModEntities.MINI_ROCKET.get(), level);
        setPos(x, y, z);
    }

    // ---- Rulebook-backed stats ----------------------------------------------------------

    /** The explosion radius at impact. */
    public static float blastRadius() {
        // These stats are read from the rulebook on every call, so a change applies to the next
        // impact.
        return Explosive.MINI_ROCKET.param(Explosive.Stat.POWER).f();
    }

    /** The direct-hit impact damage, so a single entity under the rocket still feels the blow. */
    public static float impactDamage() {
        return Explosive.MINI_ROCKET.param(Explosive.Stat.IMPACT_DAMAGE).f();
    }

    /** How many blocks the warhead punches along its flight path after hitting a block. */
    public static int blocksPunched() {
        return Explosive.MINI_ROCKET.param(Explosive.Stat.BLOCKS).i();
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.MINI_ROCKET.get();
    }

    /** A light munition: it tracks nearly straight and barely drops. */
    @Override
    protected double getDefaultGravity() {
        return 0.008D;
    }

    // Rockets pass through pilotable vehicles.
    @Override
    protected boolean canHitEntity(final Entity target) {
        // Pilotable vehicles are never hit, so the rocket flies through them.
        return super.canHitEntity(target) && !(target instanceof org.zenremex.fpv.entity.Pilotable);
    }

    // ---- Flight -------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Flame at the rocket plus a trailing smoke puff behind it.
            final Vec3 v = getDeltaMovement();
            // The smoke sits 0.35 of a tick's movement behind the rocket, so it trails the flame.
            level().addParticle(ParticleTypes.SMOKE,
                    getX() - v.x * 0.35D, getY() - v.y * 0.35D, getZ() - v.z * 0.35D, 0, 0, 0);
            level().addParticle(ParticleTypes.FLAME, getX(), getY(), getZ(), 0, 0, 0);
        } else if (tickCount > MAX_LIFE) {
            // Passing no block position means the lifetime fuse never punches blocks. At 20 ticks
            // per second, MAX_LIFE is 6 seconds, and the fuse fires on tick 121.
            detonate(position(), null);
        }
    }

    // ---- Impact -------------------------------------------------------------------------

    @Override
    protected void onHitEntity(final EntityHitResult result) {
        super.onHitEntity(result);
        if (level().isClientSide()) return;
        final Entity shooter = getOwner();
        final float punch = impactDamage();
        if (punch > 0) {
            // The damage is credited to a living owner as a projectile hit. Otherwise it is an
            // explosion credited to the owner, or to nothing.
            result.getEntity().hurt(shooter instanceof LivingEntity living
                    ? damageSources().mobProjectile(this, living)
                    : damageSources().explosion(this, shooter), punch);
        }
        detonate(result.getLocation(), null);
    }

    @Override
    protected void onHitBlock(final BlockHitResult result) {
        super.onHitBlock(result);
        if (level().isClientSide()) return;
        detonate(result.getLocation(), result.getBlockPos());
    }

    /**
     * Explodes at {@code at} and, when a block was hit, punches a few blocks along the flight path.
     * Does nothing if the rocket is already gone.
     */
    private void detonate(final Vec3 at, final BlockPos hitPos) {
        // This guard makes detonation run once, even if an entity hit, a block hit and the
        // lifetime fuse fire together.
        if (!isAlive()) return;
        final Entity shooter = getOwner() != null ? getOwner() : this;
        final Vec3 flight = getDeltaMovement();
        discard();
        final Level lvl = level();
        final float radius = blastRadius();
        if (radius > 0) {
            // ExplosionInteraction.NONE leaves blocks intact. Only punchThrough removes blocks,
            // and only after a block hit.
            lvl.explode(shooter, at.x, at.y, at.z, radius, Level.ExplosionInteraction.NONE);
        }
        if (hitPos != null) {
            punchThrough(lvl, hitPos, flight, shooter);
        }
    }

    /**
     * Drills the warhead along its flight path: up to {@link #blocksPunched()} blocks, starting at the block
     * it hit, and stopping the moment it meets something it could not break.
     */
    private static void punchThrough(final Level lvl, final BlockPos first, final Vec3 flight, final Entity shooter) {
        int left = blocksPunched();
        if (left <= 0) return;
        final float maxHardness = Explosive.MINI_ROCKET.param(Explosive.Stat.HARDNESS).f();
        // March along the flight path; air and fluids are skipped without costing budget.
        final Vec3 dir = flight.lengthSqr() > 1.0E-6D ? flight.normalize() : Vec3.ZERO;
        final Vec3 start = Vec3.atCenterOf(first);
        // The path limit is twice the block budget plus one. For example, a budget of 3 scans 7
        // blocks of path in 0.25 steps, at most 29 samples.
        final double maxDepth = left * 2.0D + 1.0D;
        BlockPos last = null;
        for (double t = 0.0D; left > 0 && t <= maxDepth; t += 0.25D) {
            final BlockPos at = BlockPos.containing(start.add(dir.scale(t)));
            // Quarter-block steps land in the same block several times. Repeats are skipped, so
            // each block is judged once.
            if (at.equals(last)) continue;
            last = at;
            final BlockState state = lvl.getBlockState(at);
            if (state.isAir() || !state.getFluidState().isEmpty()) continue;
            if (!breakable(lvl, at, state, maxHardness)) return;
            // The block drops its items and the breaking is credited to the shooter.
            lvl.destroyBlock(at, true, shooter);
            left--;
            // Without a flight direction there is nowhere to advance; re-sampling `at` is pointless.
            if (dir == Vec3.ZERO) break;
        }
    }

    /** Can the rocket breach this block? Unbreakable, or harder than the cap, and it stops. */
    private static boolean breakable(final Level lvl, final BlockPos pos, final BlockState state, final float maxHardness) {
        final float hardness = state.getDestroySpeed(lvl, pos);
        // A negative hardness means unbreakable. Anything above the cap also stops the drill.
        if (hardness < 0 || hardness > maxHardness) return false;
        // Blast-proof blocks only give way when the hardness cap is very high.
        return state.getBlock().getExplosionResistance() < 100.0F || maxHardness >= 50;
    }
}
