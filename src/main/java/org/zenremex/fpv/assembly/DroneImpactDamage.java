/*
 * Turns the velocity change from a contact into damage for one motor mount. allocate computes the
 * kinetic energy 0.5·m·|Δv|² and ignores impacts under 0.75 J. It then picks a mount with
 * nearestMount and splits the damage by energy tier: light hits go to the prop only, and strong
 * hits go to the motor and the frame.
 */
package org.zenremex.fpv.assembly;

/** Pure contact-impulse triage for body damage: no registry or world types. */
public final class DroneImpactDamage {
    private static final double MIN_DAMAGE_ENERGY_J = 0.75D;
    private static final double STRONG_IMPACT_ENERGY_J = 6.0D;

    public record Allocation(int motorIndex, int propDamage, int motorDamage, int frameDamage) {
        public boolean hasDamage() { return propDamage > 0 || motorDamage > 0 || frameDamage > 0; }
    }

    public static Allocation allocate(float massKg, double deltaVelocityX, double deltaVelocityY, double deltaVelocityZ, float[] mountX, float[] mountZ) {
        // Invalid input yields motorIndex -1 with zero damage, so hasDamage() is false.
        if (massKg <= 0F || mountX.length == 0 || mountX.length != mountZ.length) return new Allocation(-1, 0, 0, 0);
        double impactSpeedSq = deltaVelocityX * deltaVelocityX + deltaVelocityY * deltaVelocityY
                + deltaVelocityZ * deltaVelocityZ;
        double energy = 0.5D * massKg * impactSpeedSq;
        // Non-finite energy is treated the same as a sub-threshold hit.
        if (!Double.isFinite(energy) || energy < MIN_DAMAGE_ENERGY_J) return new Allocation(-1, 0, 0, 0);

        int motor = nearestMount(deltaVelocityX, deltaVelocityZ, mountX, mountZ);
        // The damage is 20 per joule, clamped to 20..650. For example, 1 kg at Δv 2 m/s gives 2 J,
        // which is 40 damage. Because 2 J is below 6 J, all 40 goes to the prop.
        int sharedDamage = Math.max(20, Math.min(650, (int) Math.round(energy * 20.0D)));
        // Light impacts only hurt the prop; strong ones hit the motor and the frame.
        if (energy < STRONG_IMPACT_ENERGY_J) {
            return new Allocation(motor, sharedDamage, 0, 0);
        }
        // For example, 10 J gives 200 frame damage and round(150) = 150 motor damage.
        return new Allocation(motor, 0, Math.max(1, Math.round(sharedDamage * 0.75F)), sharedDamage);
    }

    static int nearestMount(double impactX, double impactZ, float[] mountX, float[] mountZ) {
        // An impact with no horizontal component falls back to mount 0.
        if (impactX * impactX + impactZ * impactZ < 1.0E-8D) return 0;
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        for (int i = 0; i < mountX.length; i++) {
            double length = Math.sqrt(mountX[i] * mountX[i] + mountZ[i] * mountZ[i]);
            // Projection of the impact direction onto the mount's unit direction.
            double dot = length > 1.0E-8D ? (mountX[i] * impactX + mountZ[i] * impactZ) / length : -Double.MAX_VALUE;
            // The comparison is strict, so on equal projections the lowest index wins.
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    private DroneImpactDamage() {}
}
