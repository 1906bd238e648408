/*
 * Carries a six-digit link code from client to server and there hands a matching drone to the
 * sending player. The codec moves only the code string. The handler checks the code, then scans
 * the player's level for the first free, accessible drone with that link code. It starts FPV or
 * line-of-sight control depending on the goggles check and reports the outcome as a chat message.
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
import org.zenremex.fpv.item.RcLink;

public record StartRemoteControlPacket(String code) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StartRemoteControlPacket> TYPE
            = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fpv", "start_remote_control"));

    /**
     * Both directions cap the code at six characters, the same length the handler's digit check
     * demands.
     */
    public static final StreamCodec<FriendlyByteBuf, StartRemoteControlPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeUtf(pkt.code, 6),
                    buf -> new StartRemoteControlPacket(buf.readUtf(6))
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StartRemoteControlPacket pkt, IPayloadContext context) {
        // The work is queued through enqueueWork, so the entity scan and the control hand-off run
        // on the main server thread rather than the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                String code = pkt.code();
                // Any code other than exactly six digits, such as "12a456" or "12345", is dropped
                // without a reply.
                if (!code.matches("\\d{6}"))
                    return;
                // The first drone that passes every condition wins and the method returns, so a
                // later drone with the same code is never taken.
                for (Entity e : player.level().getAllEntities())
                    if (e instanceof DroneEntity drone && drone.isRemoteControllable()
                            && code.equals(drone.getLinkCode()) && drone.canPlayerAccess(player)
                            && !drone.hasRemotePilot() && drone.getControllingPassenger() == null) {
                        boolean fpv = RcLink.hasGoggles(player);
                        drone.beginRemoteControl(player, fpv);
                        player.sendSystemMessage(Component.translatable(
                                fpv ? "msg.fpv.control_started" : "msg.fpv.tx_link_los"));
                        return;
                    }
                // Reached only when no drone matched; the rejected code is passed as the message
                // argument.
                player.sendSystemMessage(Component.translatable("msg.fpv.drone_not_found", code));
            }
        });
    }
}
