/*
 * Defines a hostile drone that hunts the nearest player and bombs from above. Its top goal flies
 * to a point over where the target is heading. Once the drone is close overhead and high enough,
 * it releases a salvo of three drop charges six ticks apart, then waits a longer cooldown. A
 * patrol goal sits at lower priority, and player kills can yield TNT and drop-charge items.
 */
package org.zenremex.fpv.entity;

import java.util.EnumSet;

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
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.sound.ModSounds;

public class BomberDroneEntity extends NpcDroneEntity {
    private static final int BOMB_COOLDOWN = 45;
    private static final double BOMB_ALTITUDE = 9.0;
    private static final int SALVO_SIZE = 3;

    public BomberDroneEntity(EntityType<? extends BomberDroneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 12;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 26.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.22D)
                .add(Attributes.FOLLOW_RANGE, 36.0D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() {
        return NpcDroneBuilds.Role.BOMBER;
    }

    @Override
    protected boolean attacksAircraft() {
        return true;
    }

    @Override
    protected void registerGoals() {
        // Priority 1 ranks above the patrol goal at 3.
        this.goalSelector.addGoal(1, new BombingRunGoal());
        this.goalSelector.addGoal(3, new PatrolGoal());
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    private class BombingRunGoal extends Goal {
        private int cooldown;
        private int salvo;

        BombingRunGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            Entity t = engagementTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            // Sets a 25-tick delay before the first drop of each engagement. salvo is not reset
            // here, so a run cut short mid-salvo resumes its count.
            cooldown = 25;
        }

        @Override
        public void tick() {
            Entity t = engagementTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            // Aims at where the target will be in 10 ticks if its velocity holds. A target moving
            // 0.3 blocks a tick on x puts the lead point 3 blocks ahead.
            Vec3 lead = t.position().add(t.getDeltaMovement().scale(10));
            setFlightTarget(new Vec3(lead.x, t.getEyeY() + BOMB_ALTITUDE, lead.z), 0.9);

            // The target's own Y is used, so this is a horizontal check: within about 2.45 blocks,
            // the square root of 6.
            boolean overhead = t.distanceToSqr(getX(), t.getY(), getZ()) < 6.0;
            boolean high = getY() - t.getY() > 4.0;
            // cooldown counts down every tick whether aligned or not, so once it has expired a
            // drop fires as soon as both checks pass. The first two drops reset it to 6, and the
            // third ends the salvo with 45.
            if (--cooldown <= 0 && overhead && high) {
                dropCharge();
                if (++salvo < SALVO_SIZE) cooldown = 6;
                else { salvo = 0; cooldown = BOMB_COOLDOWN; }
            }
        }

        private void dropCharge() {
            DropChargeEntity charge = new DropChargeEntity(level(), getX(), getY() - 0.5, getZ());
            charge.setOwner(BomberDroneEntity.this);
            // Keeps half the drone's horizontal speed and starts falling at 0.2 blocks a tick, so
            // the charge drifts forward along the approach.
            charge.setDeltaMovement(getDeltaMovement().x * 0.5, -0.2, getDeltaMovement().z * 0.5);
            level().addFreshEntity(charge);
            playSound(ModSounds.WARHEAD_ARM.get(), 0.8F, 0.9F);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        super.dropCustomDeathLoot(level, source, hitByPlayer);
        if (hitByPlayer) {
            // nextInt(2) gives 0 or 1 TNT and nextInt(3) gives 0 to 2 charges; a roll of 0 makes
            // an empty stack.
            this.spawnAtLocation(level, new ItemStack(Items.TNT, this.random.nextInt(2)));
            this.spawnAtLocation(level, new ItemStack(ModItems.DROP_CHARGE.get(), this.random.nextInt(3)));
        }
    }
}
