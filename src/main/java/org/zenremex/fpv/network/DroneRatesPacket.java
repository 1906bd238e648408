/*
 * Lets a client set one rate multiplier on a drone, chosen by axis. On the server main thread the
 * request is dropped unless the sender is a ServerPlayer, the value is finite, and the sender is
 * passenger or remote pilot of the drone. It then goes to setRateMultiplier. This handler checks
 * neither the range of axis nor the size of value beyond finiteness.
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

/** Client → Server: update one rate multiplier on the drone. */
public record DroneRatesPacket(int droneId, int axis, float value) implements CustomPacketPayload {

    public static final Type<DroneRatesPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "drone_rates"));

    public static final StreamCodec<FriendlyByteBuf, DroneRatesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeInt(pkt.droneId);
                        // axis travels as one signed byte and is sign-extended back to int on
                        // read, so only -128..127 round-trip unchanged. For example, 130 is
                        // written as 0x82 and read back as -126.
                        buf.writeByte(pkt.axis);
                        buf.writeFloat(pkt.value);
                    },
                    buf -> new DroneRatesPacket(buf.readInt(), buf.readByte(), buf.readFloat())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(DroneRatesPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!Float.isFinite(pkt.value())) return;
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone
                    && (drone.hasPassenger(player) || drone.isRemotePilot(player))) {
                drone.setRateMultiplier(pkt.axis(), pkt.value());
            }
        });
    }
}
