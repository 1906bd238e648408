// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.level;

/** Why a chunk is kept loaded. */
public final class TicketType {
    public static final TicketType FORCED = new TicketType("forced");

    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
