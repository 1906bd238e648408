/*
 * Server-side blast effects for the warheads: particle bursts and sounds, mob damage that falls
 * off with distance, flung debris, a cap on how many blocks stay broken, clearing of blocks left
 * hanging, and the backstepped camera the drone uses after it explodes. Each method that touches
 * the world returns early unless the level is a ServerLevel. Breakage is limited in two calls:
 * captureBreakableBlocks must snapshot the area before blocks are broken, and its map goes to
 * restoreUnbrokenBlocks afterwards. The camera helpers work on any entity and are reached from the
 * drone through moveCameraBack and lookAt.
 */
package org.zenremex.fpv.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.network.ExplosionParticlesPacket;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.sound.ModSounds;

public final class KamikazeExplosionEffects {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private KamikazeExplosionEffects() {
    }

    public static void spawn(Level level, double x, double y, double z, float power) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Spread has a floor of 1.5 and grows by 0.8 per unit of power, so power 1 gives 1.5 and
        // power 5 gives 4.0. The detonation volume is 1.4 + 0.18 × power, capped at 4, so power 5
        // plays at 2.3.
        double spread = Math.max(1.5, power * 0.8);
        burst(serverLevel, x, y, z, spread);
        serverLevel.playSound(
                null,
                x,
                y,
                z,
                ModSounds.WARHEAD_DETONATE.get(),
                SoundSource.HOSTILE,
                Math.min(4.0F, 1.4F + power * 0.18F),
                0.75F
        );
        serverLevel.playSound(null, x, y, z, ModSounds.WARHEAD_INCENDIARY.get(), SoundSource.HOSTILE, 1.8F, 0.55F);
    }

    /**
     * Hurts only Mob instances, so players are not hit here, and the source entity is skipped. A
     * MOB_DAMAGE multiplier of zero or less turns the damage off.
     */
    public static void damageMobs(Level level, Entity source, double x, double y, double z, float power) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        double mult = ServerRule.MOB_DAMAGE.value();
        if (mult <= 0.0) {
            return;
        }

        Vec3 center = new Vec3(x, y, z);
        // Radius is at least 4 and grows by 1.6 per unit of power. Peak damage is (6 + 7 × power)
        // × multiplier, so power 2 at multiplier 1 gives radius 4 and a peak of 20.
        double radius = Math.max(4.0, power * 1.6);
        float maxDamage = (float) ((6.0F + power * 7.0F) * mult);
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);

        for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, box, candidate -> candidate.isAlive() && candidate != source)) {
            double dist = Math.sqrt(mob.distanceToSqr(center));
            // The query box is a cube; this trims it to a sphere.
            if (dist > radius) {
                continue;
            }

            // Damage falls off linearly: at 3 blocks from a radius-4 blast it is 25% of the peak,
            // 5 out of 20. Hits of 0.5 or less are dropped.
            double falloff = Math.max(0.0, 1.0 - dist / radius);
            float damage = (float) (maxDamage * falloff);
            if (damage > 0.5F) {
                mob.hurt(serverLevel.damageSources().explosion(source, source), damage);
            }
        }
    }

    public static void flingBlocks(Level level, double x, double y, double z, float power) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        double percent = ServerRule.DEBRIS.value();
        if (percent <= 0.0) {
            return;
        }

        Vec3 center = new Vec3(x, y, z);
        // Radius is ceil(1.6 × power) clamped to 2..6. The block cap is 4 × power² clamped to
        // 2..35, scaled by the DEBRIS percent: power 3 at 50% gives radius 5 and 17 blocks.
        int radius = (int) Math.max(2.0, Math.min(6.0, Math.ceil(power * 1.6)));
        int maxBlocks = (int) (Math.max(2.0F, Math.min(35.0F, power * power * 4.0F)) * percent / 100.0);

        java.util.ArrayList<BlockPos> candidates = new java.util.ArrayList<>();
        BlockPos origin = BlockPos.containing(x, y, z);
        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-radius, -radius, -radius),
                origin.offset(radius, radius, radius)
        )) {
            double d2 = Vec3.atCenterOf(pos).distanceToSqr(center);
            if (d2 > radius * radius) {
                continue;
            }

            var state = serverLevel.getBlockState(pos);
            // Air, fluid-holding, unbreakable (negative destroy speed) and block-entity positions
            // are never flung.
            if (state.isAir()
                    || !state.getFluidState().isEmpty()
                    || state.getDestroySpeed(serverLevel, pos) < 0.0F
                    || serverLevel.getBlockEntity(pos) != null) {
                continue;
            }

            candidates.add(pos.immutable());
        }

        // A shuffle seeded from the level's random decides which candidates are flung when there
        // are more than the cap.
        Collections.shuffle(candidates, new Random(serverLevel.getRandom().nextLong()));

        int count = Math.min(maxBlocks, candidates.size());
        for (int i = 0; i < count; i++) {
            BlockPos pos = candidates.get(i);
            var state = serverLevel.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }

            Vec3 fromCenter = Vec3.atCenterOf(pos).subtract(center);
            // A block whose centre sits on the blast point has no outward direction, so it gets a
            // random, mostly upward one instead.
            if (fromCenter.lengthSqr() < 0.0001) {
                fromCenter = new Vec3(serverLevel.getRandom().nextDouble() - 0.5, 0.35, serverLevel.getRandom().nextDouble() - 0.5);
            }

            // The added 0.75 to 1.3 of lift tilts the outward direction upward before it is
            // normalised again.
            Vec3 dir = fromCenter.normalize()
                    .add(0.0, 0.75 + serverLevel.getRandom().nextDouble() * 0.55, 0.0)
                    .normalize();

            Vec3 spawn = Vec3.atCenterOf(pos)
                    .add(dir.scale(0.65 + serverLevel.getRandom().nextDouble() * 0.55))
                    .add(0.0, 0.35, 0.0);

            // The falling entity is created from the block at pos and then moved out along dir,
            // 0.65 to 1.2 blocks from the block centre and 0.35 higher.
            FallingBlockEntity block = FallingBlockEntity.fall(serverLevel, pos, state);
            block.setPos(spawn.x, spawn.y, spawn.z);

            // Speed is a random 0.35 to 0.7, plus 0.025 for each block closer than the radius,
            // times sqrt(power) / 4. At power 4 the factor is 0.5.
            double powerScale = Math.sqrt(Math.max(1.0, power)) / 4.0;
            double strength = (0.35 + serverLevel.getRandom().nextDouble() * 0.35
                    + Math.max(0.0, radius - Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(center))) * 0.025)
                    * powerScale;

            block.setDeltaMovement(dir.scale(strength));
            // The launch velocity is flagged to be synced so clients see it.
            block.syncVelocity = true;
        }
    }

    /**
     * Returns an empty map on clients and when BLOCK_BREAK is 100% or more, since then nothing is
     * put back. The radius is ceil(2 × power) clamped to 3..10. Unlike the other scans, blocks
     * holding fluid are kept here.
     */
    public static Map<BlockPos, BlockState> captureBreakableBlocks(Level level, double x, double y, double z, float power) {
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        if (!(level instanceof ServerLevel serverLevel)) {
            return blocks;
        }

        double percent = ServerRule.BLOCK_BREAK.value();
        if (percent >= 100.0) {
            return blocks;
        }

        int radius = (int) Math.max(3.0, Math.min(10.0, Math.ceil(power * 2.0)));
        Vec3 center = new Vec3(x, y, z);
        BlockPos origin = BlockPos.containing(x, y, z);

        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-radius, -radius, -radius),
                origin.offset(radius, radius, radius)
        )) {
            if (Vec3.atCenterOf(pos).distanceToSqr(center) > radius * radius) {
                continue;
            }

            var state = serverLevel.getBlockState(pos);
            if (state.isAir()
                    || state.getDestroySpeed(serverLevel, pos) < 0.0F
                    || serverLevel.getBlockEntity(pos) != null) {
                continue;
            }

            blocks.put(pos.immutable(), state);
        }

        return blocks;
    }

    public static void restoreUnbrokenBlocks(Level level, Map<BlockPos, BlockState> before, double x, double y, double z) {
        if (!(level instanceof ServerLevel serverLevel) || before.isEmpty()) {
            return;
        }

        // A negative percent counts as zero, so every captured block that became air is put back.
        double breakPercent = ServerRule.BLOCK_BREAK.value();
        if (breakPercent <= 0.0) {
            breakPercent = 0.0;
        }

        java.util.ArrayList<BlockPos> positions = new java.util.ArrayList<>(before.keySet());
        Collections.shuffle(positions, new Random(serverLevel.getRandom().nextLong()));

        // Only the configured share of the captured blocks stays broken; the rest are put back.
        int keepBroken = (int) Math.round(positions.size() * Math.min(100.0, breakPercent) / 100.0);

        for (int i = keepBroken; i < positions.size(); i++) {
            BlockPos pos = positions.get(i);
            // Only positions that are now air are refilled, so blocks the blast left alone or that
            // were replaced are untouched. Flag 3 updates neighbours and sends the change to
            // clients.
            if (serverLevel.getBlockState(pos).isAir()) {
                serverLevel.setBlock(pos, before.get(pos), 3);
            }
        }
    }

    public static void removeFloatingBlocks(Level level, double x, double y, double z, float power) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 center = new Vec3(x, y, z);
        // The radius is ceil(2.2 × power) clamped to 3..10, slightly wider than the capture radius
        // at the same power.
        int radius = (int) Math.max(3.0, Math.min(10.0, Math.ceil(power * 2.2)));
        BlockPos origin = BlockPos.containing(x, y, z);
        java.util.ArrayList<BlockPos> floating = new java.util.ArrayList<>();

        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-radius, -radius, -radius),
                origin.offset(radius, radius, radius)
        )) {
            if (Vec3.atCenterOf(pos).distanceToSqr(center) > radius * radius) {
                continue;
            }

            var state = serverLevel.getBlockState(pos);
            if (state.isAir()
                    || !state.getFluidState().isEmpty()
                    || state.getDestroySpeed(serverLevel, pos) < 0.0F
                    || serverLevel.getBlockEntity(pos) != null) {
                continue;
            }

            if (isUnsupported(serverLevel, pos)) {
                floating.add(pos.immutable());
            }
        }

        // Blocks are handled bottom-up. Each is checked again before it is destroyed with drops,
        // since earlier removals may have changed its surroundings. This is a single pass: a block
        // that loses support during it is not collected.
        floating.sort((a, b) -> Integer.compare(a.getY(), b.getY()));

        for (BlockPos pos : floating) {
            var state = serverLevel.getBlockState(pos);
            if (!state.isAir() && isUnsupported(serverLevel, pos)) {
                serverLevel.destroyBlock(pos, true);
            }
        }
    }

    /**
     * A block counts as supported if the block below has a sturdy top face or any horizontal
     * neighbour has a sturdy face turned toward it. A block above never counts, so hanging blocks
     * are treated as unsupported.
     */
    private static boolean isUnsupported(ServerLevel serverLevel, BlockPos pos) {
        if (serverLevel.getBlockState(pos.below()).isFaceSturdy(serverLevel, pos.below(), Direction.UP)) {
            return false;
        }

        for (Direction dir : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos n = pos.relative(dir);
            if (serverLevel.getBlockState(n).isFaceSturdy(serverLevel, n, dir.getOpposite())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lets callers hand over any Level; nothing happens on the client.
     */
    static void burst(Level level, double x, double y, double z, double spread) {
        if (level instanceof ServerLevel serverLevel) {
            burst(serverLevel, x, y, z, spread);
        }
    }

    private static void burst(ServerLevel sl, double x, double y, double z, double spread) {
        double ey = y + 0.85;
        // Counts scale with f = spread / 4, clamped to 0.32..1. Spread 1.5 gives f = 0.375, so 195
        // of the 520 large-smoke particles; spread 4 or more gives full counts.
        double f = Math.max(0.32, Math.min(1.0, spread / 4.0));

        // Bursts are centred 0.85 above the given point, while the packet below carries the
        // original y.
        sendForced(sl, ParticleTypes.EXPLOSION_EMITTER, x, ey, z, 4, 0.35, 0.35, 0.35, 0.0);
        sendForced(sl, ParticleTypes.EXPLOSION, x, ey, z, (int) (32 * f), spread * 0.60, spread * 0.45, spread * 0.60, 0.06);

        sendForced(sl, ParticleTypes.LARGE_SMOKE, x, ey, z, (int) (520 * f), spread * 1.55, spread * 1.10, spread * 1.55, 0.045);
        sendForced(sl, ParticleTypes.CLOUD, x, ey + 0.20, z, (int) (260 * f), spread * 1.35, spread * 0.90, spread * 1.35, 0.055);
        sendForced(sl, ParticleTypes.POOF, x, ey, z, (int) (340 * f), spread * 1.65, spread * 1.15, spread * 1.65, 0.20);
        sendForced(sl, ParticleTypes.FLAME, x, ey - 0.35, z, (int) (170 * f), spread * 1.00, spread * 0.70, spread * 1.00, 0.13);
        sendForced(sl, ParticleTypes.LAVA, x, ey - 0.35, z, (int) (80 * f), spread * 0.70, spread * 0.60, spread * 0.70, 0.27);

        // Sent to every player in this level's dimension.
        PacketDistributor.sendToPlayersInDimension(sl, new ExplosionParticlesPacket(x, y, z, (float) spread));
    }

    private static <T extends net.minecraft.core.particles.ParticleOptions> void sendForced(
            ServerLevel sl,
            T particle,
            double x,
            double y,
            double z,
            int count,
            double dx,
            double dy,
            double dz,
            double speed
    ) {
        // Each batch goes to every player in the level one at a time, not only to players near the
        // point.
        for (ServerPlayer player : sl.players()) {
            sl.sendParticles(player, particle, true, true, x, y, z, count, dx, dy, dz, speed);
        }
    }

    /**
     * Moves the entity back along its path and turns it toward the blast point, which is always
     * its position on entry, and returns that point. With a backstep of zero or less it neither
     * moves nor turns.
     */
    static Vec3 moveCameraBack(Entity entity) {
        double backstep = Config.DEV_EXPLOSION_CAMERA_BACKSTEP.get();
        Vec3 impact = entity.position();
        if (backstep <= 0.0) {
            return impact;
        }

        Vec3 cameraPos;
        if (entity instanceof DroneEntity drone) {
            cameraPos = drone.cameraTrackBack(backstep);
        } else {
            // For entities other than drones, the direction comes from last tick's movement, or
            // else the velocity, or else the look vector. Moving +x at (10,64,10) with backstep 3
            // puts the camera at (7,64,10) facing yaw -90.
            Vec3 lastStep = impact.subtract(entity.xo, entity.yo, entity.zo);
            Vec3 vel = entity.getDeltaMovement();
            Vec3 dir = lastStep.lengthSqr() > 0.0001
                    ? lastStep.normalize()
                    : vel.lengthSqr() > 0.0001
                    ? vel.normalize()
                    : entity.getLookAngle();
            cameraPos = impact.subtract(dir.scale(backstep));
        }
        entity.setPos(cameraPos.x, cameraPos.y, cameraPos.z);
        entity.setDeltaMovement(Vec3.ZERO);
        lookAt(entity, impact);
        return impact;
    }

    static void lookAt(Entity entity, Vec3 target) {
        Vec3 d = target.subtract(entity.position());
        double len = d.length();

        // No rotation is set when the target is almost on the entity, because the direction would
        // be undefined.
        if (len < 1.0e-4) {
            return;
        }

        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // The clamp keeps asin inside its domain against rounding. A target straight below gives
        // pitch 90; targets above give negative pitch.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, d.y / len))));
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        // Setting the previous rotation as well stops the view from interpolating from its old
        // facing.
        entity.yRotO = yaw;
        entity.xRotO = pitch;
    }
}
