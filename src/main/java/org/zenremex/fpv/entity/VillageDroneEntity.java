package org.zenremex.fpv.entity;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.sound.ModSounds;

/**
 * Village guard drone: patrols around its anchor over a village and fights hostile mobs, never
 * players or their aircraft. A dart-gun build shoots from above the target, any other build rams.
 */
public class VillageDroneEntity extends NpcDroneEntity {

    private static final int FIRE_COOLDOWN = 25;    // ticks between dart shots
    private static final int RAM_COOLDOWN = 20;     // ticks between ram strikes
    private static final float RAM_DAMAGE = 3.0F;

    public VillageDroneEntity(EntityType<? extends VillageDroneEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    @Override
    protected NpcDroneBuilds.Role buildRole() {
        return NpcDroneBuilds.Role.PATROL;
    }

    /** Spawned once per village chunk, so it stays when players leave. */
    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new GuardGoal());
        goalSelector.addGoal(3, new PatrolGoal());
        // Hostile mobs only; other village guards are Monsters too and are left alone.
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Monster.class, 10, true, false,
                (target, level) -> !(target instanceof VillageDroneEntity)));
    }

    /** Engage the mob target: shoot darts from above with a dart gun, otherwise ram it. */
    private class GuardGoal extends Goal {
        private int cooldown;

        GuardGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = getTarget();
            return t != null && t.isAlive();
        }

        @Override
        public void start() {
            cooldown = 10;
        }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30, 30);
            cooldown--;
            if (hasModule(ModuleType.DART_GUN)) {
                // Above the target, so darts fly down and away from villagers around it.
                setFlightTarget(new Vec3(t.getX(), t.getEyeY() + 5, t.getZ()), 1.0);
                if (cooldown <= 0 && hasLineOfSight(t) && distanceToSqr(t) < 20 * 20) {
                    cooldown = FIRE_COOLDOWN;
                    shootDart(t);
                }
                return;
            }
            setFlightTarget(t.getEyePosition(), 1.5);
            // 3.5 is a squared distance, about 1.87 blocks.
            if (cooldown <= 0 && distanceToSqr(t) < 3.5) {
                cooldown = RAM_COOLDOWN;
                t.hurt(damageSources().mobAttack(VillageDroneEntity.this), RAM_DAMAGE);
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 1.4f);
            }
        }

        private void shootDart(LivingEntity t) {
            Arrow dart = new Arrow(level(), VillageDroneEntity.this, new ItemStack(Items.ARROW), null);
            dart.setBaseDamage(1.5);
            dart.pickup = AbstractArrow.Pickup.DISALLOWED;
            dart.shoot(t.getX() - getX(), (t.getEyeY() - 0.4) - dart.getY(), t.getZ() - getZ(), 2.2f, 4f);
            level().addFreshEntity(dart);
            playSound(ModSounds.DART.get(), 0.8f, 1.5f);
        }
    }
}
