/*
 * Lets a client add or remove a six-digit drone code on a control station block. The payload
 * carries the block position, the code and an add flag. The server applies it only when the code
 * is well formed, the player stands near the block, and the block entity there is a control
 * station.
 */
package org.zenremex.fpv.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.block.entity.ControlStationBlockEntity;

// Client asks the server to add/remove a drone code on a Control Station.
public record StationCodesPacket(BlockPos pos, String code, boolean add) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StationCodesPacket> TYPE
            = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fpv", "station_codes"));

    /**
     * The write order (position, code, flag) must match the read order in the decoder, or fields
     * would be misread.
     */
    public static final StreamCodec<FriendlyByteBuf, StationCodesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeBlockPos(pkt.pos);
                        buf.writeUtf(pkt.code, 6);
                        buf.writeBoolean(pkt.add);
                    },
                    buf -> new StationCodesPacket(buf.readBlockPos(), buf.readUtf(6), buf.readBoolean())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StationCodesPacket pkt, IPayloadContext context) {
        // Runs on the main server thread, because the handler reads the level and changes a block
        // entity.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!pkt.code().matches("\\d{6}"))
                    return;
                BlockPos pos = pkt.pos();
                // The limit is a squared distance from the block centre, so 64.0 means 8 blocks.
                // For example, a player offset by (6, 6, 0) from the centre gives 36 + 36 = 72 and
                // is ignored.
                if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0)
                    return;
                // A position holding any other block, or no block entity, is ignored silently.
                if (player.level().getBlockEntity(pos) instanceof ControlStationBlockEntity be) {
                    if (pkt.add()) be.addCode(pkt.code());
                    else be.removeCode(pkt.code());
                }
            }
        });
    }
}
