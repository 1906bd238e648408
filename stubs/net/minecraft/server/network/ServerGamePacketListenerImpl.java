// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;

/**
 * A server player's connection. There is no network stack: packets sent to the player are kept
 * in order so a test can read them.
 */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> getSentPackets() {
        return Collections.unmodifiableList(sent);
    }

    /** The client's held keys: the player remembers them and sneaks while Shift is held. */
    public void handlePlayerInput(Input input) {
        player.setLastClientInput(input);
        player.setShiftKeyDown(input.shift());
    }
}
