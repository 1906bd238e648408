// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection to the server; keeps the tab list. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfo.get(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfo.values();
    }

    /** Host side: a player joined the tab list. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfo.put(info.getProfile().id(), info);
    }

    public void removePlayerInfo(UUID id) {
        playerInfo.remove(id);
    }
}
