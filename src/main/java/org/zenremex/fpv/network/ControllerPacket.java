/*
 * Carries one frame of a pilot's stick input from client to server: four axis floats, arm and
 * mode-switch flags and a sequence number, all aimed at a drone id. handle runs on the server main
 * thread and needs a ServerPlayer sender with all four axes finite. The target drone must also
 * have that player as passenger or remote pilot. All values, seq included, then go unchanged to
 * setControllerInput.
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

public record ControllerPacket(
        int droneId,
        float throttle,
        float pitch,
        float roll,
        float yaw,
        boolean arm,
        boolean modeSwitch,
        int seq
) implements CustomPacketPayload {

    public static final Type<ControllerPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "controller"));

    public static final StreamCodec<FriendlyByteBuf, ControllerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // Write order must mirror the decoder's read order (id, throttle, pitch,
                        // roll, yaw, arm, modeSwitch, seq), 4 + 16 + 2 + 4 = 26 bytes. Changing
                        // one side alone shifts every later field.
                        buf.writeInt(pkt.droneId);
                        buf.writeFloat(pkt.throttle);
                        buf.writeFloat(pkt.pitch);
                        buf.writeFloat(pkt.roll);
                        buf.writeFloat(pkt.yaw);
                        buf.writeBoolean(pkt.arm);
                        buf.writeBoolean(pkt.modeSwitch);
                        buf.writeInt(pkt.seq);
                    },
                    buf -> new ControllerPacket(
                            buf.readInt(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(),
                            buf.readBoolean(), buf.readBoolean(), buf.readInt()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ControllerPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Only the four floats need checking, because booleans and the int seq cannot be NaN
            // or infinite.
            if (!Float.isFinite(pkt.throttle()) || !Float.isFinite(pkt.pitch())
                    || !Float.isFinite(pkt.roll()) || !Float.isFinite(pkt.yaw())) return;
            Entity e = player.level().getEntity(pkt.droneId());
            if (e instanceof DroneEntity drone
                    && (drone.hasPassenger(player) || drone.isRemotePilot(player))) {
                drone.setControllerInput(pkt.throttle(), pkt.pitch(), pkt.roll(),
                        pkt.yaw(), pkt.arm(), pkt.modeSwitch(), pkt.seq());
            }
        });
    }
}
