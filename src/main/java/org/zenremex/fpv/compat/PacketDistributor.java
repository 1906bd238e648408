package org.zenremex.fpv.compat;

import net.minecraft.server.level.ServerPlayer;

import org.zenremex.fpv.network.ModNetworking;

/**
 * Thin static facade emulating 1.21 PacketDistributor API over existing SimpleChannel.
 */
public final class PacketDistributor {
    /**
     * No instances; every method is static.
     */
    private PacketDistributor() {}

    /**
     * Sends a payload packet to the server (C->S).
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ModNetworking.channel().sendToServer(payload);
    }

    /**
     * Sends a payload packet to a specific client (S->C).
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Forge's PacketDistributor is written out in full because this class has the same simple
        // name.
        ModNetworking.channel().send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), payload);
    }

    /**
     * Sends a payload packet to all connected clients (S->C).
     */
    public static void sendToAllPlayers(CustomPacketPayload payload) {
        ModNetworking.channel().send(net.minecraftforge.network.PacketDistributor.ALL.noArg(), payload);
    }
}
