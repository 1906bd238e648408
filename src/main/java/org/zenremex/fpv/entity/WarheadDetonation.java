/*
 * Turns a warhead's parameters into explosions. detonate() scales power and block power by the
 * server rule and runs one blast at the point. On the server side it then adds fire for incendiary
 * types and scattered weaker blasts for submunitions. blast() wraps a vanilla TNT-style explosion
 * with block steps, then runs a separate mob damage pass and effects, so block and mob strength
 * can differ. The class keeps no state and reads the rule values afresh on every call.
 */
package org.zenremex.fpv.entity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * 弹头引爆的组装点: 按 {@link WarheadType} + {@link ServerRule#EXPLOSION_POWER} 缩放威力,
 * 方块爆炸之后再额外对生物结算一次伤害。燃烧型额外铺火, 集束型在周围随机散开子爆炸。
 *
 * <p>缩放为 {@code EXPLOSION_POWER / 4}。
 */
public final class WarheadDetonation {

    private WarheadDetonation() {}

    private static float scale() {
        // A rule value of 4 gives scale 1; a value of 8 doubles every warhead.
        return (float) (ServerRule.EXPLOSION_POWER.value() / 4.0);
    }

    /**
     * 按弹头参数在该点起爆。
     */
    public static void detonate(Level level, Entity source, Vec3 at, WarheadType t) {
        float s = scale();
        float power = t.power() * s;
        float blockPower = t.blockPower() * s;
        blast(level, source, at, power, blockPower, t.mobDamageMul());
        if (level instanceof ServerLevel sl) {
            if (t.incendiary()) scorch(sl, at, Math.max(power, 1.0f));
            int subs = t.submunitions();
            for (int i = 0; i < subs; i++) {
                double ang = sl.getRandom().nextDouble() * Math.PI * 2;
                // Each submunition lands at a random bearing, 2.5 to 2.5+1.6*power blocks out and
                // up to 1.5 blocks higher. With power 2 that is 2.5 to 5.7 blocks, and each blast
                // uses 80% of the parent values.
                double dist = 2.5 + sl.getRandom().nextDouble() * power * 1.6;
                Vec3 sub = at.add(Math.cos(ang) * dist, sl.getRandom().nextDouble() * 1.5,
                        Math.sin(ang) * dist);
                blast(sl, source, sub, power * 0.8f, blockPower * 0.8f, t.mobDamageMul());
            }
        }
    }

    /**
     * 参数化爆炸: 抛飞方块→方块爆炸→生物伤害→视觉效果都在这里,数值由调用方定。
     */
    public static void blast(Level level, Entity source, Vec3 at, float power,
                             float blockPower, float mobMul) {
        double x = at.x, y = at.y, z = at.z;
        // Block steps run only for positive block power, so zero leaves terrain untouched while
        // mobs are still hurt.
        if (blockPower > 0.0f) {
            KamikazeExplosionEffects.flingBlocks(level, x, y, z, blockPower);
            // States are captured before explode() so restoreUnbrokenBlocks can compare against
            // them afterwards; flingBlocks also runs first, while the blocks still stand.
            Map<BlockPos, BlockState> before =
                    KamikazeExplosionEffects.captureBreakableBlocks(level, x, y, z, blockPower);
            level.explode(source, x, y, z, blockPower, Level.ExplosionInteraction.TNT);
            KamikazeExplosionEffects.restoreUnbrokenBlocks(level, before, x, y, z);
            KamikazeExplosionEffects.removeFloatingBlocks(level, x, y, z, blockPower);
        }
        damageMobs(level, source, at, power, mobMul);
        KamikazeExplosionEffects.spawn(level, x, y, z, power);
    }

    /**
     * 不论方块抗性,直接结算爆心半径内的生物伤害,随距离线性衰减;
     * 最大值为 (6+7*power)*MOB_DAMAGE*mul。
     */
    private static void damageMobs(Level level, Entity source, Vec3 center, float power, float mul) {
        // Server only; on the client, blast() still goes on to spawn the effects.
        if (!(level instanceof ServerLevel sl)) return;
        double cfg = ServerRule.MOB_DAMAGE.value();
        if (cfg <= 0.0 || mul <= 0.0f || power <= 0.0f) return;
        // Example: power 2, rule 1 and mul 1 give radius 4 (3.2 is below the floor) and max damage
        // 20; a mob 2 blocks away takes 10.
        double radius = Math.max(4.0, power * 1.6);
        float maxDamage = (float) ((6.0f + power * 7.0f) * cfg * mul);
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        // Only Mob instances are queried, so players are not hurt in this pass; the cube query is
        // cut down to a sphere by the distance check.
        for (Mob mob : sl.getEntitiesOfClass(Mob.class, box, m -> m.isAlive() && m != source)) {
            double dist = Math.sqrt(mob.distanceToSqr(center));
            if (dist > radius) continue;
            float dmg = (float) (maxDamage * Math.max(0.0, 1.0 - dist / radius));
            // Hits of 0.5 or less near the rim are dropped.
            if (dmg > 0.5f) mob.hurt(sl.damageSources().explosion(source, source), dmg);
        }
    }

    private static void scorch(ServerLevel sl, Vec3 at, float power) {
        // The radius is round(0.8*power) held in 2..5; power 4 gives 3.
        int r = Math.max(2, Math.min(5, Math.round(power * 0.8f)));
        BlockPos o = BlockPos.containing(at);
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-r, -r, -r), o.offset(r, r, r))) {
            if (p.distSqr(o) > (double) r * r) continue;
            // About 28% of spots in the sphere are tried, and fire goes only into air above a
            // block with a sturdy top face.
            if (sl.getRandom().nextFloat() > 0.28f) continue;
            BlockState st = sl.getBlockState(p);
            if (st.isAir() && sl.getBlockState(p.below()).isFaceSturdy(sl, p.below(),
                    Direction.UP)) {
                sl.setBlockAndUpdate(p, Blocks.FIRE.defaultBlockState());
            }
        }
    }
}
