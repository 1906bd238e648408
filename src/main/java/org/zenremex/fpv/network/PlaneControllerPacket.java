/*
 * Carries a pilot's throttle, pitch, roll and yaw plus an arm flag from client to server and
 * applies them to the named plane. The handler runs on the server thread and resolves the id in
 * the sender's own level. It forwards the inputs only when that entity is a PlaneEntity the sender
 * is riding; otherwise the packet is dropped silently.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.entity.PlaneEntity;

/** Client → server: controller input for the plane the player is riding. */
public record PlaneControllerPacket(int planeId, float throttle, float pitch, float roll, float yaw, boolean arm) implements CustomPacketPayload {

    public static final Type<PlaneControllerPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "plane_controller"));

    public static final StreamCodec<FriendlyByteBuf, PlaneControllerPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The field order here is the read order in the decoder below: int id, four
                // floats, then the boolean.
                buf.writeInt(pkt.planeId);
                buf.writeFloat(pkt.throttle);
                buf.writeFloat(pkt.pitch);
                buf.writeFloat(pkt.roll);
                buf.writeFloat(pkt.yaw);
                buf.writeBoolean(pkt.arm);
            },
            buf -> new PlaneControllerPacket(buf.readInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PlaneControllerPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requiring a ServerPlayer makes the handler do nothing unless it runs on the server
            // side.
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity entity = player.level().getEntity(pkt.planeId());
            // The passenger check ties input to the rider, so an id that names another player's
            // plane, a non-plane, or no loaded entity has no effect. No range checks happen here;
            // any limits on the values are up to setControllerInput.
            if (entity instanceof PlaneEntity plane && plane.hasPassenger(player)) {
                plane.setControllerInput(pkt.throttle(), pkt.pitch(), pkt.roll(), pkt.yaw(), pkt.arm());
            }
        });
    }
}
