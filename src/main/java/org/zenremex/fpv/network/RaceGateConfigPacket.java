/*
 * Carries a single configuration edit for a race gate block from client to server, encoded as a
 * block position, an action code and one integer argument. The codec writes and reads those three
 * fields in the same order. The handler runs on the main thread and checks that the sender is a
 * server player within range. It then routes the action code to the matching setter on the gate's
 * block entity.
 */
package org.zenremex.fpv.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.block.entity.RaceGateBlockEntity;

/**
 * Config actions on a race gate block:
 *   SET_SIZE
 *   CYCLE_COLOR
 *   ADJUST_YAW
 *   ADJUST_PITCH
 *   SET_OFFSET
 *   FLIP_NORMAL
 */
public record RaceGateConfigPacket(BlockPos pos, int action, int value) implements CustomPacketPayload {

    /**
     * Action codes travel as plain ints, and any code other than these six falls through the
     * switch and changes nothing.
     */
    public static final int SET_SIZE = 0;
    public static final int CYCLE_COLOR = 1;
    public static final int ADJUST_YAW = 2;
    public static final int ADJUST_PITCH = 3;
    public static final int SET_OFFSET = 4;
    public static final int FLIP_NORMAL = 5;

    public static final Type<RaceGateConfigPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "race_gate_config"));
    /**
     * The reader must consume the fields in the writer's order: the position first, then the
     * action, then the value.
     */
    public static final StreamCodec<FriendlyByteBuf, RaceGateConfigPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeBlockPos(pkt.pos); buf.writeInt(pkt.action); buf.writeInt(pkt.value); },
                    buf -> new RaceGateConfigPacket(buf.readBlockPos(), buf.readInt(), buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RaceGateConfigPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player may apply edits.
            if (!(context.player() instanceof ServerPlayer player)) return;

            BlockPos pos = pkt.pos();
            // The limit is a squared distance, so 64 means 8 blocks from the block's centre, e.g.
            // a player 9 blocks away is ignored.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;

            if (player.level().getBlockEntity(pos) instanceof RaceGateBlockEntity be) {
                switch (pkt.action()) {
                    case SET_SIZE -> be.setSize(pkt.value());
                    // CYCLE_COLOR and FLIP_NORMAL ignore the value field.
                    case CYCLE_COLOR -> be.cycleColor();
                    case ADJUST_YAW -> be.adjustYaw(pkt.value());
                    case ADJUST_PITCH -> be.adjustPitch(pkt.value());
                    case SET_OFFSET -> be.setOffset(pkt.value());
                    case FLIP_NORMAL -> be.flipNormal();
                }
            }
        });
    }
}
