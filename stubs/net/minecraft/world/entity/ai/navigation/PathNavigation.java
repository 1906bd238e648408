// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Path finding is not rebuilt in the stand-in: navigation only knows whether it was stopped. */
public class PathNavigation {
    protected final Mob mob;
    private boolean done = true;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
    }

    public boolean isDone() {
        return done;
    }

    public void stop() {
        done = true;
    }
}
