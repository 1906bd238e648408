/*
 * Encodes an on/off flag and a point, then on the server thread either clears or sets the ridden
 * plane's streamed target through setTargetStreaming. Both cases first resolve the id in the
 * player's level and require a PlaneEntity the sender rides. Setting a target also requires finite
 * coordinates and a point within 1024 blocks of the plane. Any failed check leaves the plane
 * unchanged.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.entity.PlaneEntity;

/**
 * Client → server: stream a target point for the plane the player is riding, or clear it.
 * Server re-checks the rider and the distance to the point.
 */
public record PlaneTargetStreamPacket(int planeId, boolean active, double x, double y, double z)
        implements CustomPacketPayload {

    public static final Type<PlaneTargetStreamPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "plane_target_stream"));

    public static final StreamCodec<FriendlyByteBuf, PlaneTargetStreamPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The write order matches the decoder: int id, boolean flag, then x, y and z as
                // doubles.
                buf.writeInt(pkt.planeId);
                buf.writeBoolean(pkt.active);
                buf.writeDouble(pkt.x);
                buf.writeDouble(pkt.y);
                buf.writeDouble(pkt.z);
            },
            buf -> new PlaneTargetStreamPacket(buf.readInt(), buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PlaneTargetStreamPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
                        if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(pkt.planeId());
            if (!(e instanceof PlaneEntity plane) || !plane.hasPassenger(player)) return;
            // Clearing passes null and skips the coordinate checks, so an inactive packet stops
            // streaming whatever coordinates it carries.
            if (!pkt.active()) {
                plane.setTargetStreaming(null);
                return;
            }
            // Non-finite coordinates are rejected before building the Vec3, since NaN would make
            // the distance test below compare false and let the point through.
            if (!Double.isFinite(pkt.x()) || !Double.isFinite(pkt.y()) || !Double.isFinite(pkt.z())) return;
            Vec3 point = new Vec3(pkt.x(), pkt.y(), pkt.z());
            // Because the test is against 1024² = 1,048,576, a point exactly 1024 blocks away is
            // still accepted.
            if (point.distanceToSqr(plane.position()) > 1024.0 * 1024.0) return; // anti-spoof
            plane.setTargetStreaming(point);
        });
    }
}
