/*
 * Carries a client's request to tilt a drone's camera by a signed amount, encoded as an int entity
 * id followed by a float (8 bytes). handle defers the work to the server main thread. It drops the
 * request unless the sender is a ServerPlayer, the delta is finite, and the target drone has that
 * player as passenger or remote pilot. Only then is adjustCameraAngle called with the delta.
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

/** Client → Server: adjust camera tilt angle by delta. */
public record CameraAnglePacket(int droneId, float delta) implements CustomPacketPayload {

    public static final Type<CameraAnglePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "camera_angle"));

    public static final StreamCodec<FriendlyByteBuf, CameraAnglePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeInt(pkt.droneId); buf.writeFloat(pkt.delta); },
                    buf -> new CameraAnglePacket(buf.readInt(), buf.readFloat())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CameraAnglePacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // NaN and infinite deltas are rejected before any entity is looked up, so they never
            // reach the drone's camera state.
            if (!Float.isFinite(pkt.delta())) return;
            // An id with no entity in the sender's level gives null, which fails the instanceof
            // test below and ends the handler.
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone
                    && (drone.hasPassenger(player) || drone.isRemotePilot(player))) {
                drone.adjustCameraAngle(pkt.delta());
            }
        });
    }
}
