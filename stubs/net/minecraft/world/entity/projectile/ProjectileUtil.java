// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Ray tests against entity boxes. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The entity in {@code box} (other than {@code shooter}) whose box the segment start-end meets
     * closest to start, within {@code maxDistanceSqr}; null when none.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB target = e.getBoundingBox();
            Vec3 at = target.contains(start) ? start : target.clip(start, end).orElse(null);
            if (at == null) continue;
            double d = start.distanceToSqr(at);
            if (d < best || (d == 0.0 && hit == null)) {
                hit = e;
                hitPos = at;
                best = d;
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }

    /**
     * The first entity a projectile meets on its way from start to end: its path must enter the
     * entity's box, so one it starts inside (the craft that fires it) is not hit.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Projectile projectile, Vec3 start, Vec3 end,
                                                     AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        EntityHitResult out = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            if (e.getBoundingBox().inflate(0.3).contains(start)) continue;
            Optional<Vec3> clip = e.getBoundingBox().inflate(0.3).clip(start, end);
            if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    best = d;
                    out = new EntityHitResult(e, clip.get());
                }
            }
        }
        return out;
    }
}
