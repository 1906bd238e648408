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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.sound.ModSounds;

/**
 * Rocket drone: a distant artillery platform. It orbits high at a wide standoff and
 * launches rockets in small volleys. A player kill drops a few mini rockets.
 */
public class RocketDroneEntity extends NpcDroneEntity {

  // tuning
  private static final double STANDOFF_DIST = 16;
  /**
   * A 90-tick pause between volleys is 4.5 s at 20 ticks per second.
   */
  private static final int SALVO_COOLDOWN = 90;
  private static final int SALVO_SIZE = 2;

  public RocketDroneEntity(
      EntityType<? extends RocketDroneEntity> type,
      Level level
  ) {
    super(type, level);
    this.xpReward = 11;
  }

  /** Stats. */
  public static AttributeSupplier.Builder createAttributes() {
    return Monster.createMonsterAttributes()
        .add(Attributes.MAX_HEALTH, 16.0)
        .add(Attributes.MOVEMENT_SPEED, 0.28)
        .add(Attributes.FOLLOW_RANGE, 40.0)
        .add(Attributes.ATTACK_DAMAGE, 1.0);
  }

  @Override
  protected NpcDroneBuilds.Role buildRole() {
    return NpcDroneBuilds.Role.ROCKET;
  }

  @Override
  protected boolean attacksAircraft() {
    return true;                                        // also engages the craft a player is flying
  }

  @Override
  protected void registerGoals() {
    // PRIORITY 1: standoff + rocket salvo.
    this.goalSelector.addGoal(
        1,
        new SalvoGoal()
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

  @Override
  protected void dropCustomDeathLoot(
      ServerLevel level,
      DamageSource source,
      boolean hitByPlayer
  ) {
    super.dropCustomDeathLoot(
        level,
        source,
        hitByPlayer
    );
    // A player kill yields a few rockets.
    if (hitByPlayer) {
      this.spawnAtLocation(
          level,
          new ItemStack(
              ModItems.MINI_ROCKET.get(),
              1 + this.random.nextInt(3)
          )
      );
    }
  }

  /**
   * Orbits at the {@link #STANDOFF_DIST} band and launches volleys of
   * {@link #SALVO_SIZE} rockets, aiming ahead of the target.
   */
  private class SalvoGoal extends Goal {

    private int cooldown;
    private int fired;
    private float orbitAngle;

    SalvoGoal() {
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
      // The first rocket comes no sooner than 20 ticks after the goal starts.
      this.cooldown = 20;
      this.orbitAngle = RocketDroneEntity.this.random.nextFloat() * (2 * (float) Math.PI);
    }

    @Override
    public void tick() {
      Entity t = engagementTarget();
      // The target can be gone between canUse and tick; nothing is steered or fired this tick.
      if (t == null) return;
      getLookControl().setLookAt(
          t,
          30,
          30
      );

      // Loiter high and back in a slow band
      this.orbitAngle += 0.012f;
      double wx = t.getX() + (Math.cos(this.orbitAngle) * STANDOFF_DIST);
      double wy = t.getEyeY() + 6;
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
      // Only line of sight is checked, with no range limit. The cooldown keeps falling while the
      // view is blocked, so the rocket launches on the first clear tick.
      if (this.cooldown <= 0 && hasLineOfSight(t)) {
        launch(t);
        this.fired++;
        // With SALVO_SIZE 2, the pattern is a launch, 10 ticks, a second launch, then 90 ticks, so
        // a full pair every 100 ticks. fired is not reset in start, so a volley cut short carries
        // on when the next engagement begins.
        if (this.fired < SALVO_SIZE) this.cooldown = 10;
        else {
          this.fired = 0;
          this.cooldown = SALVO_COOLDOWN;
        }
      }
    }

    /**
     * Launch a rocket at where the target will be if it keeps its current motion for 8 ticks.
     */
    private void launch(Entity t) {
      MiniRocketEntity rocket = new MiniRocketEntity(
          RocketDroneEntity.this.level(),
          RocketDroneEntity.this.getX(),
          RocketDroneEntity.this.getY() - 0.2,
          RocketDroneEntity.this.getZ()
      );
      rocket.setOwner(RocketDroneEntity.this);
      // This is a lead of 8 ticks of the target's current motion, aimed at mid-height. For
      // example, a target moving 0.2 blocks per tick east is aimed 1.6 blocks ahead of its
      // position.
      Vec3 aim = t.position().add(t.getDeltaMovement().scale(8)).add(0, t.getBbHeight() * 0.5, 0);
      // The aim is taken from the rocket's spawn point, 0.2 below the drone.
      Vec3 to = aim.subtract(rocket.position());
      // 1.6 is the launch speed and 3 the spread.
      rocket.shoot(
          to.x,
          to.y,
          to.z,
          1.6f,
          3f
      );
      RocketDroneEntity.this.level().addFreshEntity(rocket);
      RocketDroneEntity.this.playSound(
          ModSounds.DART.get(),
          1.0f,
          0.7f
      );
    }

  }

}
