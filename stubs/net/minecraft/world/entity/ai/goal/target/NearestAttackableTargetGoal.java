// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the mob target the nearest living entity of a class within its follow range, seen when
 * {@code mustSee}; creative and spectator players are left alone. Searches on average once per
 * {@code randomInterval} ticks; keeps the target while it stays valid and in range.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected final boolean mustSee;
    @Nullable private final TargetingConditions.Selector selector;
    @Nullable protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * The mustReach argument is ignored in this stub, unlike Minecraft, which then also requires
     * the mob to be able to reach the target by a path.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, @Nullable TargetingConditions.Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = reducedTickDelay(randomInterval);
        this.mustSee = mustSee;
        this.selector = selector;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double range = getFollowDistance();
        AABB box = mob.getBoundingBox().inflate(range, range, range);
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (T candidate : mob.level().getEntitiesOfClass(targetType, box, e -> true)) {
            if (!isValid(candidate, range)) continue;
            double d = mob.distanceToSqr(candidate);
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        target = best;
    }

    private boolean isValid(LivingEntity candidate, double range) {
        if (candidate == mob || !candidate.isAlive() || candidate.isSpectator()) return false;
        if (candidate instanceof Player p && p.isCreative()) return false;
        if (mob.isAlliedTo(candidate)) return false;
        if (mob.distanceToSqr(candidate) > range * range) return false;
        if (mustSee && !mob.hasLineOfSight(candidate)) return false;
        return selector == null || !(mob.level() instanceof ServerLevel sl) || selector.test(candidate, sl);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        if (current == null) current = target;
        // Unlike Minecraft, keeping the target here checks neither alliance nor, when mustSee is
        // set, line of sight.
        if (current == null || !current.isAlive() || current.isSpectator()) return false;
        if (current instanceof Player p && p.isCreative()) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(current) > range * range) return false;
        mob.setTarget(current);
        return true;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
