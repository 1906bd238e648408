/*
 * Encodes an on/off flag, an orbit center and a radius as doubles, then applies them on the server
 * thread to the named plane through setOrbit. A stop request needs only the rider check and clears
 * the orbit. A start request must also pass the finiteness, radius and distance checks in that
 * order, and any failure drops it without a reply.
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
 * Client → server: ask the {@link org.zenremex.fpv.entity.PlaneEntity} the player is riding to
 * orbit a fixed point, or to stop orbiting. The server re-checks the rider and rejects
 * out-of-range centers and radii.
 */
public record PlaneOrbitPacket(int planeId, boolean active, double cx, double cy, double cz, double radius)
        implements CustomPacketPayload {

    public static final Type<PlaneOrbitPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "plane_orbit"));

    public static final StreamCodec<FriendlyByteBuf, PlaneOrbitPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeInt(pkt.planeId);
                buf.writeBoolean(pkt.active);
                buf.writeDouble(pkt.cx);
                buf.writeDouble(pkt.cy);
                buf.writeDouble(pkt.cz);
                buf.writeDouble(pkt.radius);
            },
            buf -> new PlaneOrbitPacket(buf.readInt(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PlaneOrbitPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
                        if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(pkt.planeId());
            if (!(e instanceof PlaneEntity plane) || !plane.hasPassenger(player)) return;
            // Stop requests skip validation, so a stop works whatever coordinates arrive; the
            // orbit is cleared with Vec3.ZERO and a radius of 0.
            if (!pkt.active()) {
                plane.setOrbit(false, Vec3.ZERO, 0);
                return;
            }
            // Non-finite values are rejected first because NaN compares false against both bounds:
            // with a NaN radius, both radius < 0 and radius > 1024 are false. A radius of 0 is
            // accepted, and 1024.0 is the inclusive upper limit.
            if (!finite(pkt.cx(), pkt.cy(), pkt.cz()) || !Double.isFinite(pkt.radius()) || pkt.radius() < 0
                    || pkt.radius() > 1024.0) return;
            Vec3 center = new Vec3(pkt.cx(), pkt.cy(), pkt.cz());
            // Squared distances avoid a square root. A center 1500 blocks away gives 2,250,000 >
            // 1,048,576 and is dropped, while one 1000 blocks away (1,000,000) is kept.
            if (center.distanceToSqr(plane.position()) > 1024.0 * 1024.0) return; // anti-spoof
            plane.setOrbit(true, center, pkt.radius());
        });
    }

    /**
     * Finiteness check shared by the three center coordinates; it returns true only if none is NaN
     * or infinite.
     */
    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}
