/*
 * Runs an anti-air drone on the server. Each tick it drops prey that has died or lost its pilot,
 * and every tenth tick without prey it scans for the nearest piloted drone. It then steers at a
 * point ahead of the prey and, on contact, hurts it, detonates a FRAG warhead and removes itself.
 * The prey and alert flag are server fields, and the synced hunting flag mirrors whether prey is
 * held. Any damage taken clears the prey, so a later scan may pick the same drone again.
 */
package org.zenremex.fpv.entity;

import java.util.List;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.sound.ModSounds;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * The anti-air drone: hunts the nearest piloted drone, leads its aim, and on
 * contact hits the prey and detonates a FRAG warhead, destroying itself.
 */
public class InterceptorDroneEntity extends NpcDroneEntity {

    /**
     * Synced to clients, which read it through isHunting; setHunting writes it only on the server
     * and only when the value changes.
     */
    private static final EntityDataAccessor<Boolean> DATA_HUNTING =
            SynchedEntityData.defineId(InterceptorDroneEntity.class, EntityDataSerializers.BOOLEAN);

    private static final double SCAN_RADIUS = 32;
    /**
     * Squared, so contact means the two positions are within about 1.41 blocks.
     */
    private static final double HIT_DIST_SQR = 2.0;
    private static final int SCAN_INTERVAL = 10;

    private DroneEntity prey; // the drone it's currently hunting
    private boolean beeped;

    public InterceptorDroneEntity(EntityType<? extends InterceptorDroneEntity> type, Level level) {
        super(type, level);
        xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 12)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.ATTACK_DAMAGE, 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HUNTING, false);
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() {
        return NpcDroneBuilds.Role.INTERCEPTOR;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(3, new NpcDroneEntity.PatrolGoal());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;

        // Lose the prey once it dies or is no longer piloted.
        if (prey != null && (!prey.isAlive() || !prey.hasAnyPilot())) {
            prey = null;
            beeped = false;
            setHunting(false);
        }

        // Periodically re-acquire the nearest piloted drone.
        if (prey == null && tickCount % SCAN_INTERVAL == 0) {
            // This can run in the same tick the prey was dropped, so a lost target can be replaced
            // at once; a null result leaves hunting false.
            prey = findPreyDrone();
            setHunting(prey != null);
        }

        if (prey == null) return;

        if (!beeped) {
            beeped = true;
            playSound(ModSounds.DETECTOR_ALERT.get(), 1.2f, 2.0f);
        }

        // Lead the target a touch with its own velocity.
        double leadTicks = Math.max(1.0, Math.sqrt(distanceToSqr(prey)) / 0.9);
        // The lead time is the distance divided by 0.9, floored at 1 and capped at 8. At 9 blocks
        // it is 10, cut to 8, so the aim is the prey's position plus eight ticks of its current
        // velocity. At 0.5 blocks the floor makes it 1 tick.
        Vec3 lead = prey.position().add(prey.getDeltaMovement().scale(Math.min(leadTicks, 8.0)));
        setFlightTarget(lead, 1.6);

        if (distanceToSqr(prey) < HIT_DIST_SQR) {
            playSound(ModSounds.CRASH.get(), 1.0f, 0.8f);
            // The prey takes 2 direct damage before the blast, then the drone is discarded, so the
            // contact happens only once.
            prey.hurt(damageSources().mobAttack(this), 2.0f);
            WarheadDetonation.detonate(level(), this, position(), WarheadType.FRAG);
            discard();
        }
    }

    private DroneEntity findPreyDrone() {
        // The box is the drone's block cube grown by 32 on every side, so its corners reach past
        // 32 blocks. The loop keeps the smallest squared distance, and the first one found wins a
        // tie. It returns null if no drone qualifies.
        List<DroneEntity> drones = level().getEntitiesOfClass(DroneEntity.class,
                new AABB(blockPosition()).inflate(SCAN_RADIUS),
                d -> d.isAlive() && d.hasAnyPilot());
        DroneEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (DroneEntity d : drones) {
            double dist = distanceToSqr(d);
            if (dist < bestDist) {
                bestDist = dist;
                best = d;
            }
        }
        return best;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean result = super.hurtServer(level, source, amount);
        // Only damage that landed clears the prey; beeped is reset so the alert sounds again on
        // the next acquisition.
        if (result) {
            // Taking damage makes it drop its current prey.
            prey = null;
            beeped = false;
            setHunting(false);
        }
        return result;
    }

    public boolean isHunting() {
        return entityData.get(DATA_HUNTING);
    }

    private void setHunting(boolean hunting) {
        // Clients never write the flag, and the server skips writes that would not change it.
        if (!level().isClientSide() && entityData.get(DATA_HUNTING) != hunting) {
            entityData.set(DATA_HUNTING, hunting);
        }
    }
}
