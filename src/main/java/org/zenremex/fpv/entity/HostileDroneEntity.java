package org.zenremex.fpv.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.rules.Explosive;
import org.zenremex.fpv.sound.ModSounds;

/**
 * A kamikaze drone. It homes on its target and explodes once it gets close.
 */
public class HostileDroneEntity extends NpcDroneEntity {

    /**
     * Squared distance: the blast triggers within about 1.55 blocks (the square root of 2.4).
     */
    private static final double RAM_TRIGGER_DIST_SQR = 2.4;

    /**
     * Keeps explode() from running twice, for example when damage and proximity land in the same
     * tick.
     */
    private boolean exploded;

    public HostileDroneEntity(EntityType<? extends HostileDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Ramming at priority 1 with MOVE outranks patrolling at priority 3 whenever there is a
        // live target.
        goalSelector.addGoal(1, new RamGoal());
        goalSelector.addGoal(3, new NpcDroneEntity.PatrolGoal());
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        Entity t = engagementTarget();
        // This check runs on the server every tick, separately from RamGoal, so closeness alone
        // sets it off even when the goal is not running. Measured from the eye point RamGoal homes
        // on: a player's feet are about 1.62 blocks below it, beyond the trigger.
        if (t != null && t.isAlive() && distanceToSqr(t.getX(), t.getEyeY(), t.getZ()) < RAM_TRIGGER_DIST_SQR) {
            explode();
        }
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() {
        return NpcDroneBuilds.Role.KAMIKAZE;
    }

    @Override
    protected boolean attacksAircraft() {
        return true;
    }

    /** Fly into the target, beeping once when the run starts. */
    private class RamGoal extends Goal {
        private boolean beeped;

        RamGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            Entity t = engagementTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            beeped = false;
        }

        @Override
        public void tick() {
            Entity t = engagementTarget();
            // beeped resets only in start(), so there is one beep per run even if the target
            // briefly reads null.
            if (t == null) return;

            if (!beeped) {
                beeped = true;
                playSound(ModSounds.DETECTOR_ALERT.get(), 1.2f, 1.6f);
            }

            setFlightTarget(new Vec3(t.getX(), t.getEyeY(), t.getZ()), 1.5);
        }
    }

    private void explode() {
        if (exploded || level().isClientSide()) return;
        exploded = true;
        // A power of 0 or less skips the blast but still removes the drone. With BREAK_BLOCKS off,
        // the blast uses NONE interaction.
        float power = Explosive.HOSTILE_DRONE.param(Explosive.Stat.POWER).f();
        boolean breakBlocks = Explosive.HOSTILE_DRONE.param(Explosive.Stat.BREAK_BLOCKS).on();
        if (power > 0) {
            level().explode(this, getX(), getY(), getZ(), power,
                    breakBlocks ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        }
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Invulnerability is checked first, so an explosion or fire source it is immune to cannot
        // set it off.
        if (isInvulnerableTo(level, source)) return false;
        // Explosions and fire set it off; other hits damage it normally.
        if (source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FIRE)) {
            // The amount is ignored: any explosion or fire hit detonates it, so one drone's blast
            // can set off nearby ones.
            explode();
            return true;
        }
        return super.hurtServer(level, source, amount);
    }
}
