/*
 * Lets a client set or clear the six-digit link code on a drone entity. The codec limits the code
 * string to 6 characters in both directions. On the server, the handler checks the code format,
 * the drone's state, its distance from the player, and the player's access rights. It then makes
 * the sender the owner, stores the code and confirms in chat.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.entity.DroneEntity;

public record SetDroneCodePacket(int droneId, String code) implements CustomPacketPayload {

    public static final Type<SetDroneCodePacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "set_drone_code"));
    public static final StreamCodec<FriendlyByteBuf, SetDroneCodePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeInt(pkt.droneId); buf.writeUtf(pkt.code, 6); },
                    buf -> new SetDroneCodePacket(buf.readInt(), buf.readUtf(6))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetDroneCodePacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.player() instanceof ServerPlayer sp ? sp : null;
            String code = pkt.code();

            // Accepts only an empty string, which clears the code, or exactly six digits. For
            // example, "12345" and "12a456" are rejected without any message.
            if (player == null || !(code.isEmpty() || code.matches("\\d{6}"))) return;

            Entity entity = player.level().getEntity(pkt.droneId());
            // distanceTo is a plain distance, not a squared one, so the drone must be under 8
            // blocks away.
            if (entity instanceof DroneEntity drone
                    && drone.isRemoteControllable()
                    && drone.distanceTo(player) < 8
                    && drone.canPlayerAccess(player)) {
                // The sender becomes the owner whenever the code is accepted, including when it is
                // cleared.
                drone.claimOwner(player);
                drone.setLinkCode(code);
                player.sendSystemMessage(
                        code.isEmpty()
                                ? Component.translatable("msg.fpv.code_cleared")
                                : Component.translatable("msg.fpv.code_set", code));
            }
        });
    }
}
