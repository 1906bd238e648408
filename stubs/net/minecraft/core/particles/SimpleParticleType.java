// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core.particles;

/** A particle with no options; it names itself. */
public final class SimpleParticleType implements ParticleOptions {
    private final String name;

    SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
