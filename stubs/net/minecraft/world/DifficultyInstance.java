// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world;

/** The difficulty at a place and time; the stand-in does not scale it (no moon phase, no local inhabited time). */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) {
        this.base = base;
    }

    public Difficulty getDifficulty() {
        return base;
    }
}
