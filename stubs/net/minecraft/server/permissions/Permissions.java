// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.permissions;

/** The permissions the game checks. */
public final class Permissions {
    /** Game-master commands (operator level 2), e.g. changing server rules. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", 2);

    private Permissions() {}
}
