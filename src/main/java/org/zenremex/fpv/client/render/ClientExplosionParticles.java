package org.zenremex.fpv.client.render;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Client-side smoke/dust burst for crashes and explosions. The particles are
 * simulated on the client only and fade out on their own.
 */
public final class ClientExplosionParticles {
    private ClientExplosionParticles() {}

    /**
     * Spawn an explosion cloud whose extent scales with {@code spread}. Offsets
     * are seeded from (x,z) so different impact spots look different.
     */
    public static void spawn(double x, double y, double z, float spread) {
        Minecraft mc = Minecraft.getInstance();
        // add() reads mc.level without checking it, so this check must come first; with no level
        // there is nowhere to spawn particles.
        if (mc.level == null) return;

        // Counts are fixed, so every call spawns 790 particles no matter the spread; spread only
        // widens the cloud.
        int smoke = 360;
        int cloud = 220;
        int flame = 130;

        // Deterministic per-impact variation.
        Random random = new Random(Double.doubleToLongBits(x) ^ Double.doubleToLongBits(z));
        // The whole burst is lifted 0.85 above the impact point, and each layer shifts from there.
        double ey = y + 0.85;

        // The smoke cloud: rises, drifts, fans out, and dissipates.
        for (int i = 0; i < smoke; i++) {
            // Every particle uses six random draws in a fixed order, so reordering or resizing
            // these loops changes the pattern for a given impact spot.
            add(mc, ParticleTypes.LARGE_SMOKE, x, ey, z,
                    spread * 1.55, spread * 1.1, spread * 1.55, 0.045, random);
        }
        for (int i = 0; i < cloud; i++) {
            add(mc, ParticleTypes.CLOUD, x, ey + 0.2, z,
                    spread * 1.35, spread * 0.9, spread * 1.35, 0.055, random);
        }
        // Flames near the core of the burst.
        for (int i = 0; i < flame; i++) {
            add(mc, ParticleTypes.FLAME, x, ey - 0.35, z, spread, spread * 0.7, spread, 0.13,
                    random);
        }
        // Fast outer bloom that puffs out immediately.
        for (int i = 0; i < 80; i++) {
            add(mc, ParticleTypes.POOF, x, ey, z, spread * 1.65, spread * 1.15, spread * 1.65, 0.18,
                    random);
        }
    }

    private static void add(
            Minecraft mc,
            ParticleOptions particle,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz,
            double speed,
            Random random) {
        // Offsets are uniform in [-d, d] per axis. For example, spread 2 puts LARGE_SMOKE within
        // ±3.1 horizontally and ±2.2 vertically.
        double ox = (random.nextDouble() * 2.0 - 1.0) * dx;
        double oy = (random.nextDouble() * 2.0 - 1.0) * dy;
        double oz = (random.nextDouble() * 2.0 - 1.0) * dz;
        double vx = (random.nextDouble() * 2.0 - 1.0) * speed;
        // Vertical velocity is never negative and lies in [0, speed), so particles start out
        // rising or still, never sinking.
        double vy = random.nextDouble() * speed;
        double vz = (random.nextDouble() * 2.0 - 1.0) * speed;
        mc.level.addParticle(particle, x + ox, y + oy, z + oz, vx, vy, vz);
    }
}
