/*
 * Carries edits for a race start block from client to server. One packet holds the lap count, two
 * flags and an action code with its value. Convenience constructors fill in defaults for the
 * common cases. The handler applies exactly one change, chosen by a fixed priority over those
 * fields.
 */
package org.zenremex.fpv.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.block.entity.RaceStartBlockEntity;

public record RaceStartConfigPacket(
        BlockPos pos,
        int laps,
        boolean clearResults,
        boolean cycleColor,
        int action,
        int value) implements CustomPacketPayload {

    /**
     * These codes differ from the gate packet's codes, e.g. SET_SIZE is 5 here but 0 there, so the
     * two packets must not share constants.
     */
    public static final int NONE = 0;
    public static final int ADJUST_YAW = 1;
    public static final int ADJUST_PITCH = 2;
    public static final int SET_OFFSET = 3;
    public static final int FLIP_NORMAL = 4;
    public static final int SET_SIZE = 5;

    /**
     * Leaves action as NONE, so the handler uses clearResults, then the lap count.
     */
    public RaceStartConfigPacket(BlockPos pos, int laps, boolean clearResults) {
        this(pos, laps, clearResults, false);
    }

    public RaceStartConfigPacket(BlockPos pos, int laps, boolean clearResults, boolean cycleColor) {
        this(pos, laps, clearResults, cycleColor, NONE, 0);
    }

    /**
     * Sets laps to 0. An action code the handler does not list would therefore fall through to
     * setLaps(0).
     */
    public RaceStartConfigPacket(BlockPos pos, int action, int value) {
        this(pos, 0, false, false, action, value);
    }

    public static final Type<RaceStartConfigPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "race_start_config"));
    public static final StreamCodec<FriendlyByteBuf, RaceStartConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The field order here must match the reader below: position, laps, the
                        // two booleans, then action and value.
                        buf.writeBlockPos(pkt.pos);
                        buf.writeInt(pkt.laps);
                        buf.writeBoolean(pkt.clearResults);
                        buf.writeBoolean(pkt.cycleColor);
                        buf.writeInt(pkt.action);
                        buf.writeInt(pkt.value);
                    },
                    buf -> new RaceStartConfigPacket(buf.readBlockPos(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RaceStartConfigPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            BlockPos pos = pkt.pos();
            // 64 is a squared distance, so the player must be within 8 blocks of the block centre.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;

            if (player.level().getBlockEntity(pos) instanceof RaceStartBlockEntity be) {
                // Only the first match is applied: action codes come first, then cycleColor, then
                // clearResults. Otherwise laps are set. For example, new
                // RaceStartConfigPacket(pos, 3, false) reaches setLaps(3), while (pos, 3, true)
                // clears the results and leaves the laps unchanged.
                if (pkt.action() == ADJUST_YAW) be.adjustYaw(pkt.value());
                else if (pkt.action() == ADJUST_PITCH) be.adjustPitch(pkt.value());
                else if (pkt.action() == SET_OFFSET) be.setOffset(pkt.value());
                else if (pkt.action() == FLIP_NORMAL) be.flipNormal();
                else if (pkt.action() == SET_SIZE) be.setSize(pkt.value());
                else if (pkt.cycleColor()) be.cycleColor();
                else if (pkt.clearResults()) be.clearResults();
                else be.setLaps(pkt.laps());
            }
        });
    }
}
