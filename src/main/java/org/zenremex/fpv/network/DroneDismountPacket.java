/*
 * Lets a pilot leave a drone by either of two routes. If the sender rides a vehicle whose entity
 * id equals droneId, it stops riding and its shift-key flag is set to false. Otherwise the id is
 * looked up in the sender's level, and if it names a DroneEntity with the sender as remote pilot,
 * endRemoteControl is called. Both branches run on the server main thread after a ServerPlayer
 * check.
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

public record DroneDismountPacket(int droneId) implements CustomPacketPayload {

    public static final Type<DroneDismountPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "drone_dismount"));

    public static final StreamCodec<FriendlyByteBuf, DroneDismountPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeInt(pkt.droneId),
                    buf -> new DroneDismountPacket(buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(DroneDismountPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // This branch compares entity ids only, so it dismounts the player from whatever
            // vehicle has that id, whether or not it is a drone.
            if (player.getVehicle() != null && player.getVehicle().getId() == pkt.droneId()) {
                player.stopRiding();
                player.setShiftKeyDown(false);
            } else {
                // Check if this player is a remote pilot on the target drone
                Entity entity = player.level().getEntity(pkt.droneId());
                if (entity instanceof DroneEntity drone && drone.isRemotePilot(player)) {
                    drone.endRemoteControl();
                }
            }
        });
    }
}
