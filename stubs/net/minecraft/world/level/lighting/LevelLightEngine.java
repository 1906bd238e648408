// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.lighting;

/** A level's light engine; lighting is not rebuilt, so this only stands for it. */
public class LevelLightEngine {
}
