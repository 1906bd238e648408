/*
 * Carries a pilot's request to release the payload equipped on a drone, identified only by its int
 * id. On the server main thread, firePayload runs only when the sender is a ServerPlayer and is
 * the same object that the drone's getRacePilot() returns. The passenger and remote-pilot checks
 * used by the pose and controller packets are not applied here. The sender is passed on to
 * firePayload.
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

/** Client → Server: pilot releases the equipped payload. */
public record FirePayloadPacket(int droneId) implements CustomPacketPayload {

    public static final Type<FirePayloadPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "fire_payload"));

    public static final StreamCodec<FriendlyByteBuf, FirePayloadPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeInt(pkt.droneId),
                    buf -> new FirePayloadPacket(buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FirePayloadPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A missing id gives null, which fails the instanceof test, so nothing fires.
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone && drone.getRacePilot() == player) {
                drone.firePayload(player);
            }
        });
    }
}
