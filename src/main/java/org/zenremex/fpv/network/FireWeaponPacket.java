/*
 * Carries a pilot's request to fire a drone's weapon, identified only by its int id. On the server
 * main thread, fireWeapon runs only when the sender is a ServerPlayer and is the same object the
 * drone's getRacePilot() returns. Passengers and remote pilots that getRacePilot does not return
 * are ignored. The sender is passed on to fireWeapon.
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

/** Client → Server: pilot fires the drone's weapon. */
public record FireWeaponPacket(int droneId) implements CustomPacketPayload {

    public static final Type<FireWeaponPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "fire_weapon"));

    public static final StreamCodec<FriendlyByteBuf, FireWeaponPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeInt(pkt.droneId),
                    buf -> new FireWeaponPacket(buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FireWeaponPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(pkt.droneId());
            // The check is reference equality, and player is non-null after the instanceof, so a
            // null from getRacePilot never matches.
            if (e instanceof DroneEntity drone && drone.getRacePilot() == player) {
                drone.fireWeapon(player);
            }
        });
    }
}
