/*
 * Runs a jamming drone whose ShadowGoal circles above the nearest player it targets, steering by
 * setting a new flight target each tick. On the server it sends an interference pulse every tenth
 * tick to each live radio receiver in range, leaving out NPC drones. Pulses stop while its own
 * radio is jammed. On clients it only emits sparks. Kills by a player also drop amethyst shards.
 */
package org.zenremex.fpv.entity;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.antidrone.AntiDronePolicy;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;

/**
 * The radio jammer. It circles above its target and every
 * {@link #JAM_INTERVAL} ticks applies radio interference to every receiver
 * within {@link #JAM_RADIUS}, other NPC drones excepted. It does no damage of
 * its own.
 */
public class JammerDroneEntity extends NpcDroneEntity {

    /**
     * Horizontal radius of the circle flown around the target.
     */
    private static final double ORBIT_DIST = 11.0;
    /** Jam bubble radius in blocks. */
    private static final double JAM_RADIUS = 22.0;
    /**
     * Peak strength handed to the distance falloff.
     */
    private static final float JAM_STRENGTH = 0.85f;
    private static final int JAM_INTERVAL = 10;

    public JammerDroneEntity(EntityType<? extends JammerDroneEntity> type, Level level) {
        super(type, level);
        xpReward = 9;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 18)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.ATTACK_DAMAGE, 0); // no fight, just the jam
    }

    @Override
    protected boolean attacksAircraft() {
        return true;
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() {
        return NpcDroneBuilds.Role.JAMMER;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new ShadowGoal());
        goalSelector.addGoal(3, new NpcDroneEntity.PatrolGoal());
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // The client draws a spark every third tick and returns before any server logic runs.
            if (tickCount % 3 == 0) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        getX(), getY() + 0.25, getZ(), 0, 0.02, 0);
            }
            return;
        }

        // Our own radio is dark. We don't jam.
        if (isRadioJammed()) return;

        // With an interval of 10, that is two pulses a second at Minecraft's usual 20 ticks per
        // second.
        if (tickCount % JAM_INTERVAL == 0) sweep();
    }

    /** One jamming pulse over the area, weaker with distance. */
    private void sweep() {
        Vec3 source = position();
        // The search box is the block cube grown by 22 on each side, so its corners lie past
        // JAM_RADIUS. The falloff is given the true distance from the jammer's position, and only
        // a positive result is applied, tagged with this entity's id.
        for (Entity craft : level().getEntitiesOfClass(Entity.class,
                new AABB(blockPosition()).inflate(JAM_RADIUS),
                ee -> ee.isAlive() && ee instanceof RadioInterferenceReceiver
                        && !(ee instanceof NpcDroneEntity)
        )) {
            float strength = AntiDronePolicy.falloff(
                    craft.position().distanceTo(source), JAM_RADIUS, JAM_STRENGTH);
            if (strength > 0) {
                ((RadioInterferenceReceiver) craft)
                        .applyRadioInterference(getId(), strength, 14);
            }
        }
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(),
                    getY() + 0.3, getZ(), 6, 0.6, 0.3, 0.6, 0.02);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        // nextInt(2) gives 0 or 1, so a kill by a player adds one or two shards to the normal
        // loot.
        if (hitByPlayer) spawnAtLocation(level, new ItemStack(Items.AMETHYST_SHARD, random.nextInt(2) + 1));
    }

    private class ShadowGoal extends Goal {
        private float orbitAngle;

        ShadowGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            Entity t = engagementTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            // A random start angle in [0, 2π) sets where on the circle each run begins.
            orbitAngle = random.nextFloat() * (float) (Math.PI * 2);
        }

        @Override
        public void tick() {
            Entity t = engagementTarget();
            if (t == null) return;

            // Turns toward the target by at most 30 degrees of yaw and pitch per tick.
            getLookControl().setLookAt(t, 30f, 30f);

            // Circle the target 5 blocks above its eyes.
            orbitAngle += 0.015f;
            // At 0.015 radians per tick, one lap takes about 419 ticks, roughly 21 seconds. It
            // covers 2π × 11 ≈ 69 blocks, about 0.17 blocks a tick.
            double tx = t.getX() + Math.cos(orbitAngle) * ORBIT_DIST;
            double tz = t.getZ() + Math.sin(orbitAngle) * ORBIT_DIST;
            double ty = t.getEyeY() + 5.0;

            setFlightTarget(new Vec3(tx, ty, tz), 0.9);
        }
    }
}
