// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.api.distmarker;

/** Which side a class is meant for: the game client, or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
