// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.scores;

/** A scoreboard team; entities on the same team are allies. */
public class Team {
    private final String name;

    public Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
