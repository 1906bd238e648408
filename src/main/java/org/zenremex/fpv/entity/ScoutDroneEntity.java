/*
 * Defines a light NPC drone with no attack damage. Instead of engaging, it hovers above and
 * outside whatever target its base class reports, tags that target with Glowing, plays an alert
 * and passes the target to idle drones nearby. The target selector fills the mob target slot with
 * the nearest player. SpotGoal reads engagementTarget() each tick, steers toward a standoff post
 * and, on its mark timer, runs relay(). PatrolGoal covers the rest at lower priority. When a
 * player brings it down, it can add a targeting module on top of the base loot.
 */
package org.zenremex.fpv.entity;

import java.util.EnumSet;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.sound.ModSounds;

/**
 * 侦察机：轻装高速巡航，滞空照亮目标并通报同伴。不携带炸弹。掉落
 * {@link ModComponents#MODULE_TARGETING 瞄准镜}。
 */
public class ScoutDroneEntity extends NpcDroneEntity {

    /** 与目标保持的水平距离，格。 */
    private static final double STANDOFF_DIST = 15.0;
    /** 距离平方小于此值时拉得更远、退得更快。 */
    private static final double FLEE_DIST_SQR = 8.0 * 8.0;
    /** 给同伴传递目标的半径，格。 */
    private static final double RELAY_RADIUS = 36.0;
    /** 每次标记（发光 + 警报 + 通报）的间隔，tick。 */
    private static final int MARK_INTERVAL = 40;

    public ScoutDroneEntity(EntityType<? extends ScoutDroneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Zero attack damage with 8 health and 0.36 speed makes it a fragile, fast spotter rather
        // than a fighter; follow range 48 bounds how far the player target search reaches.
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 8.0)
            .add(Attributes.MOVEMENT_SPEED, 0.36)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.ATTACK_DAMAGE, 0.0);
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() { return NpcDroneBuilds.Role.SCOUT; }

    @Override
    protected boolean attacksAircraft() { return true; }

    @Override
    protected void registerGoals() {
        // Priority 1 lets spotting preempt lower-priority goals that need the MOVE or LOOK flags
        // while a live target exists.
        this.goalSelector.addGoal(1, new SpotGoal());
        this.goalSelector.addGoal(3, new PatrolGoal());
        // 只把玩家标进 target 槽位供 SpotGoal 读取
        this.targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<>(this, net.minecraft.world.entity.player.Player.class, true));
    }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.world.damagesource.DamageSource source,
                                       boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        // 被玩家击落时有一半概率掉落瞄准模块
        if (hitByPlayer && random.nextFloat() < 0.5f) {
            spawnAtLocation(level, new net.minecraft.world.item.ItemStack(ModComponents.MODULE_TARGETING.get()));
        }
    }

    /**
     * 停在目标外侧上空：定期发光标记、报警音，并把目标递给 36 格内空闲的同伴。
     */
    private class SpotGoal extends net.minecraft.world.entity.ai.goal.Goal {
        /**
         * Ticks until the next mark. It starts at 0, so the first tick with line of sight marks at
         * once. It keeps falling while sight is blocked, so a mark fires as soon as sight returns.
         */
        private int markTimer;

        SpotGoal() {
            setFlags(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // With no canContinueToUse override, Goal's default re-checks this condition, so the
            // goal stops once the target is gone or dead.
            Entity t = engagementTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void tick() {
            Entity t = engagementTarget();
            // Read again because the target may have changed since canUse.
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0f, 30.0f);
            Vec3 away = position().subtract(t.position());
            away = new Vec3(away.x, 0, away.z);
            // Directly above or below the target, the horizontal offset is near zero and
            // normalize() would give no direction, so +x is used instead.
            if (away.lengthSqr() < 1.0e-4) away = new Vec3(1, 0, 0);
            // Example: drone at (5,70,0), target at (0,64,0). Distance squared 61 is under 64, so
            // keep is 21 and the post becomes (21,73,0) at speed 1.4. Beyond 8 blocks, keep is 15
            // and speed is 0.9.
            double keep = distanceToSqr(t) < FLEE_DIST_SQR ? STANDOFF_DIST * 1.4 : STANDOFF_DIST;
            Vec3 post = t.position().add(away.normalize().scale(keep)).add(0, 9.0, 0);
            setFlightTarget(post, distanceToSqr(t) < FLEE_DIST_SQR ? 1.4 : 0.9);

            if (--markTimer <= 0 && hasLineOfSight(t)) {
                markTimer = MARK_INTERVAL;
                if (t instanceof LivingEntity le) {
                    // 60 ticks of Glowing outlasts the 40-tick interval, so the glow stays
                    // unbroken while marks keep landing; the ambient and visible flags are both
                    // false.
                    le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
                }
                playSound(ModSounds.DETECTOR_ALERT.get(), 0.6f, 1.8f);
                relay(t);
            }
        }

        private void relay(Entity t) {
            // The search box is the drone's block cube grown by 36 on each side. Only live drones
            // other than this one that have no target of their own receive it, so engaged allies
            // keep theirs.
            for (NpcDroneEntity ally : level().getEntitiesOfClass(NpcDroneEntity.class,
                    new net.minecraft.world.phys.AABB(blockPosition()).inflate(RELAY_RADIUS),
                    d -> d != ScoutDroneEntity.this && d.isAlive() && d.engagementTarget() == null)) {
                // Living targets go into the standard mob target slot; anything else goes through
                // the aircraft target setter.
                if (t instanceof LivingEntity le) ally.setTarget(le);
                else ally.setAircraftTarget(t);
            }
        }
    }
}
