// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core.particles;

/** A particle to show, with its options. */
public interface ParticleOptions {
}
