package org.zenremex.fpv.entity;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.sound.ModSounds;

/**
 * Patrol drone: hunts the player and attacks according to its build — DART: if it packs a
 * dart gun it orbits at a standoff and shoots; BOMB: if it carries a payload bay it hovers
 * overhead and drops charges; a melee ram otherwise. On a player kill a storage build also
 * drops iron + gunpowder.
 */
public class PatrolDroneEntity extends NpcDroneEntity {

  // tuning
  private static final double STANDOFF_DIST = 9;      // orbit radius around the target
  /**
   * Cooldowns count down once per StrafeShootGoal tick, so 25 ticks is 1.25 s at 20 ticks per
   * second.
   */
  private static final int FIRE_COOLDOWN = 25;        // ticks between dart shots
  private static final int BOMB_COOLDOWN = 70;        // ticks between dropped charges
  private static final int RAM_COOLDOWN = 20;         // ticks between ram strikes
  private static final float RAM_DAMAGE = 3.0F;

  public PatrolDroneEntity(
      EntityType<? extends PatrolDroneEntity> type,
      Level level
  ) {
    super(type, level);
    this.xpReward = 8;
  }

  /** Stats. */
  public static AttributeSupplier.Builder createAttributes() {
    return Monster.createMonsterAttributes()
        .add(Attributes.MAX_HEALTH, 14.0)
        .add(Attributes.MOVEMENT_SPEED, 0.30)
        .add(Attributes.FOLLOW_RANGE, 32.0)
        .add(Attributes.ATTACK_DAMAGE, 2.0);
  }

  @Override
  protected NpcDroneBuilds.Role buildRole() {
    return NpcDroneBuilds.Role.PATROL;
  }

  @Override
  protected boolean attacksAircraft() {
    return true;                                        // also engages the craft a player is flying
  }

  // ---- what this pattern is armed with (straight from its module build) ----

  private boolean bombs() {
    return hasModule(ModuleType.PAYLOAD_BAY);
  }

  private boolean shoots() {
    return hasModule(ModuleType.DART_GUN);
  }

  @Override
  protected void dropCustomDeathLoot(
      ServerLevel level,
      DamageSource source,
      boolean hitByPlayer
  ) {
    // Normal loot drops first; the storage bonus is added on top and only when a player made the
    // kill.
    super.dropCustomDeathLoot(
        level,
        source,
        hitByPlayer
    );
    // A storage build hauls materials — so a player kill yields resources.
    if (hitByPlayer && hasModule(ModuleType.STORAGE)) {
      // nextInt(3) gives 0 to 2, so this drops 1 to 3 ingots; the gunpowder below drops 1 to 2.
      this.spawnAtLocation(
          level,
          new ItemStack(
              Items.IRON_INGOT,
              1 + this.random.nextInt(3)
          )
      );
      this.spawnAtLocation(
          level,
          new ItemStack(
              Items.GUNPOWDER,
              1 + this.random.nextInt(2)
          )
      );
    }
  }

  /**
   * A lower number is a higher priority, so the attack goal takes over from patrolling whenever
   * canUse finds a live target.
   */
  @Override
  protected void registerGoals() {
    // PRIORITY 1: attack the target.
    this.goalSelector.addGoal(
        1,
        new StrafeShootGoal()
    );
    // PRIORITY 3: search the area.
    this.goalSelector.addGoal(
        3,
        new PatrolGoal()
    );

    // Target the nearest visible player.
    this.targetSelector.addGoal(
        1,
        new NearestAttackableTargetGoal<>(
            this,
            Player.class,
            true
        )
    );
  }

  /**
   * Fly to a position relative to the target and strike on a timer: bombers hover overhead and drop
   * charges, gunless drones ram, gunners orbit and shoot darts when they have line of sight.
   */
  private class StrafeShootGoal extends Goal {

    private int cooldown;
    private float orbitAngle;

    StrafeShootGoal() {
      this.setFlags(EnumSet.of(
          Flag.MOVE,
          Flag.LOOK
      ));
    }

    @Override
    public boolean canUse() {
      Entity t = engagementTarget();
      return t != null && t.isAlive();
    }

    @Override
    public void start() {
      // The first strike comes no sooner than 10 ticks after the goal starts.
      this.cooldown = 10;
      // Each engagement starts at a random point in [0, 2π) on the orbit circle.
      this.orbitAngle = PatrolDroneEntity.this.random.nextFloat() * (2 * (float) Math.PI);
    }

    @Override
    public void tick() {
      Entity t = engagementTarget();
      // The target can be gone between canUse and tick; with nothing to steer at, this tick does
      // nothing.
      if (t == null) return;
      getLookControl().setLookAt(
          t,
          30,
          30
      );

      // Bombing is checked first, so a build with both a payload bay and a dart gun only bombs and
      // never shoots.
      if (bombs()) {
        // High over the target, then drop once within 3 blocks horizontally and above it.
        setFlightTarget(
            new Vec3(
                t.getX(),
                t.getEyeY() + 5,
                t.getZ()
            ),
            1.2
        );
        // The target's own Y is used for the drone's point, so only horizontal distance counts;
        // 9.0 is 3 blocks squared.
        boolean overhead = t.distanceToSqr(
            PatrolDroneEntity.this.getX(),
            t.getY(),
            PatrolDroneEntity.this.getZ()
        ) < 9.0;
        this.cooldown--;
        // The cooldown keeps falling while the drone is out of position, so it drops on the first
        // tick it is overhead and more than 2 blocks above the target's feet.
        if (this.cooldown <= 0 && overhead && PatrolDroneEntity.this.getY() - t.getY() > 2) {
          this.cooldown = BOMB_COOLDOWN;
          dropCharge();
        }
        return;
      }

      // With neither a bay nor a gun, the drone rams.
      if (!shoots()) {
        // No gun: dive in and strike close. No orbit — it flies straight at you.
        setFlightTarget(
            t.getEyePosition(),
            1.5
        );
        this.cooldown--;
        // 3.5 is a squared distance, about 1.87 blocks.
        if (this.cooldown <= 0 && PatrolDroneEntity.this.distanceToSqr(t) < 3.5) {
          this.cooldown = RAM_COOLDOWN;
          t.hurt(
              PatrolDroneEntity.this.damageSources().mobAttack(PatrolDroneEntity.this),
              RAM_DAMAGE
          );
          if (t instanceof LivingEntity living) {
            // The direction is drone minus target, which pushes the target away from the drone.
            living.knockback(
                0.4,
                PatrolDroneEntity.this.getX() - t.getX(),
                PatrolDroneEntity.this.getZ() - t.getZ(),
                PatrolDroneEntity.this.damageSources().mobAttack(PatrolDroneEntity.this),
                RAM_DAMAGE
            );
          }
          PatrolDroneEntity.this.playSound(
              SoundEvents.PLAYER_ATTACK_STRONG,
              0.7f,
              1.4f
          );
          // This bounces the drone back from the target and a little upward. For a drone 1 block
          // east at equal height, (1, 0.25, 0) normalizes to about (0.97, 0.24, 0), and scaling by
          // 0.45 adds about (0.44, 0.11, 0). Directly above the target, only the 0.25 remains, so
          // it bounces straight up by 0.45.
          PatrolDroneEntity.this.setDeltaMovement(PatrolDroneEntity.this.getDeltaMovement().add(
              new Vec3(
                  PatrolDroneEntity.this.getX() - t.getX(),
                  0.25,
                  PatrolDroneEntity.this.getZ() - t.getZ()
              ).normalize().scale(0.45)
          ));
        }
        return;
      }

      // Otherwise orbit it at the standoff band, and shoot the dart gun when it has a clear shot.
      this.orbitAngle += 0.020f;
      double wx = t.getX() + (Math.cos(this.orbitAngle) * STANDOFF_DIST);
      double wy = t.getEyeY() + 2.5;
      double wz = t.getZ() + (Math.sin(this.orbitAngle) * STANDOFF_DIST);
      setFlightTarget(
          new Vec3(
              wx,
              wy,
              wz
          ),
          1.0
      );

      this.cooldown--;
      // 20 * 20 is a 20-block range compared as a squared distance. The cooldown keeps falling
      // while the shot is blocked, so the dart fires on the first clear tick.
      if (this.cooldown <= 0 && PatrolDroneEntity.this.hasLineOfSight(t)
          && PatrolDroneEntity.this.distanceToSqr(t) < (20 * 20)) {
        this.cooldown = FIRE_COOLDOWN;
        shootDart(t);
      }
    }

    /** Drops a charge just below the drone, carrying over its horizontal motion. */
    private void dropCharge() {
      DropChargeEntity charge = new DropChargeEntity(
          PatrolDroneEntity.this.level(),
          PatrolDroneEntity.this.getX(),
          PatrolDroneEntity.this.getY() - 0.35,
          PatrolDroneEntity.this.getZ()
      );
      charge.setOwner(PatrolDroneEntity.this);
      // The charge keeps the drone's horizontal speed but always starts falling at 0.15, whatever
      // the drone's own vertical motion.
      charge.setDeltaMovement(
          PatrolDroneEntity.this.getDeltaMovement().x,
          -0.15,
          PatrolDroneEntity.this.getDeltaMovement().z
      );
      PatrolDroneEntity.this.level().addFreshEntity(charge);
      PatrolDroneEntity.this.playSound(
          ModSounds.WARHEAD_ARM.get(),
          0.7f,
          1.2f
      );
    }

    /** Fires a non-pickupable dart at the target, aimed just below its eyes. */
    private void shootDart(Entity t) {
      Arrow dart = new Arrow(
          PatrolDroneEntity.this.level(),
          PatrolDroneEntity.this,
          new ItemStack(Items.ARROW),
          null
      );
      dart.setBaseDamage(1.5);
      dart.pickup = AbstractArrow.Pickup.DISALLOWED;
      // X and Z are measured from the drone, but Y is measured from the dart's spawn height, so
      // the pitch is taken from where the dart actually starts.
      Vec3 to = new Vec3(
          t.getX() - PatrolDroneEntity.this.getX(),
          (t.getEyeY() - 0.4) - dart.getY(),
          t.getZ() - PatrolDroneEntity.this.getZ()
      );
      // 2.2 is the launch speed and 4 the spread; a higher spread gives a less accurate shot.
      dart.shoot(
          to.x,
          to.y,
          to.z,
          2.2f,
          4f
      );
      PatrolDroneEntity.this.level().addFreshEntity(dart);
      PatrolDroneEntity.this.playSound(
          ModSounds.DART.get(),
          0.8f,
          1.5f
      );
    }

  }

}
