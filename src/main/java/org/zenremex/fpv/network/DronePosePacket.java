/*
 * The client reports the drone pose it computed locally: position as doubles, yaw, pitch and roll,
 * linear and angular velocity, an impact vector and one byte of collision flags. handle runs on
 * the server main thread. It rejects non-ServerPlayer senders and any packet that fails isFinite,
 * then requires the sender to be passenger or remote pilot of the drone. Only then does it call
 * applyClientPose, unpacking the flag byte into three booleans.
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

import org.zenremex.fpv.entity.DroneEntity;

/** Client → Server: local player's computed drone position and orientation. */
public record DronePosePacket(
        int droneId,
        double x, double y, double z,
        float yaw, float pitch, float roll,
        float velX, float velY, float velZ,
        float angVelRoll, float angVelPitch, float angVelYaw,
        float impactX, float impactY, float impactZ,
        byte collisionFlags
) implements CustomPacketPayload {

    /**
     * Each flag is a distinct bit, so they combine in collisionFlags without overlap. For example,
     * 0x05 means horizontal and ground are set and vertical is clear.
     */
    public static final byte FLAG_HORIZONTAL = 0x01;
    public static final byte FLAG_VERTICAL   = 0x02;
    public static final byte FLAG_GROUND     = 0x04;

    public static final Type<DronePosePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "drone_pose"));

    /**
     * Encoder and decoder must list fields in the same order: int id, three doubles, twelve
     * floats, one byte, which is 4 + 24 + 48 + 1 = 77 bytes. Reordering one side alone corrupts
     * every later value.
     */
    public static final StreamCodec<FriendlyByteBuf, DronePosePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeInt(pkt.droneId);
                        buf.writeDouble(pkt.x); buf.writeDouble(pkt.y); buf.writeDouble(pkt.z);
                        buf.writeFloat(pkt.yaw); buf.writeFloat(pkt.pitch); buf.writeFloat(pkt.roll);
                        buf.writeFloat(pkt.velX); buf.writeFloat(pkt.velY); buf.writeFloat(pkt.velZ);
                        buf.writeFloat(pkt.angVelRoll); buf.writeFloat(pkt.angVelPitch); buf.writeFloat(pkt.angVelYaw);
                        buf.writeFloat(pkt.impactX); buf.writeFloat(pkt.impactY); buf.writeFloat(pkt.impactZ);
                        buf.writeByte(pkt.collisionFlags);
                    },
                    buf -> new DronePosePacket(
                            buf.readInt(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readByte()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(DronePosePacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Validation comes before the entity lookup, so a NaN or infinite value in any field
            // stops the whole packet rather than reaching applyClientPose.
            if (!isFinite(pkt)) return;
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone
                    && (drone.hasPassenger(player) || drone.isRemotePilot(player))) {
                // The impact components are rewrapped into a Vec3, and each flag is tested by
                // ANDing with its mask. For example, 0x05 & FLAG_VERTICAL is 0, so vertical is
                // false.
                drone.applyClientPose(pkt.x(), pkt.y(), pkt.z(), pkt.yaw(), pkt.pitch(), pkt.roll(),
                        pkt.velX(), pkt.velY(), pkt.velZ(),
                        pkt.angVelRoll(), pkt.angVelPitch(), pkt.angVelYaw(),
                        new Vec3(pkt.impactX(), pkt.impactY(), pkt.impactZ()),
                        (pkt.collisionFlags() & FLAG_HORIZONTAL) != 0,
                        (pkt.collisionFlags() & FLAG_VERTICAL) != 0,
                        (pkt.collisionFlags() & FLAG_GROUND) != 0);
            }
        });
    }

    /**
     * Checks every floating field (three doubles, twelve floats) and stops at the first NaN or
     * infinity through the short-circuit &&. droneId and collisionFlags are integral, so they are
     * not checked.
     */
    private static boolean isFinite(DronePosePacket pkt) {
        return Double.isFinite(pkt.x()) && Double.isFinite(pkt.y()) && Double.isFinite(pkt.z())
                && Float.isFinite(pkt.yaw()) && Float.isFinite(pkt.pitch()) && Float.isFinite(pkt.roll())
                && Float.isFinite(pkt.velX()) && Float.isFinite(pkt.velY()) && Float.isFinite(pkt.velZ())
                && Float.isFinite(pkt.angVelRoll()) && Float.isFinite(pkt.angVelPitch())
                && Float.isFinite(pkt.angVelYaw())
                && Float.isFinite(pkt.impactX()) && Float.isFinite(pkt.impactY())
                && Float.isFinite(pkt.impactZ());
    }
}
