/*
 * Asks the server to advance a drone's flight mode, sending only the drone's int id. On the server
 * main thread the handler acts only when the sender is a ServerPlayer and the drone's
 * getRacePilot() returns that same player object. A passenger or remote pilot that getRacePilot
 * does not return is ignored, unlike in the controller and pose packets. The sender is passed on
 * to cycleFlightMode.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.entity.DroneEntity;

/** Client → Server: cycle through flight modes. */
public record CycleModePacket(int droneId) implements CustomPacketPayload {

    public static final Type<CycleModePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "cycle_mode"));

    public static final StreamCodec<FriendlyByteBuf, CycleModePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeInt(pkt.droneId),
                    buf -> new CycleModePacket(buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CycleModePacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // An unknown id gives null, which fails the instanceof test, so stale or invented ids
            // do nothing.
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone
                    && drone.getRacePilot() == player) {
                drone.cycleFlightMode(player);
            }
        });
    }
}
