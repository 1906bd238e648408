/*
 * Builds a race route on the server from a sequence of client packets. BEGIN opens a marking
 * session for a start block. Each ADD appends a gate and links it to the previous route position
 * in both directions. FINISH closes the session and hands the ordered route to the start block.
 * Sessions live in a static map keyed by player UUID and are shared by all handler calls, so the
 * order BEGIN, ADD..., FINISH matters. An ADD or FINISH without a matching session does nothing.
 */
package org.zenremex.fpv.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;

/**
 * gatePos is ignored by BEGIN; for FINISH it is the finish block, or the start position itself.
 */
public record RaceMarkPacket(BlockPos startPos, int action, BlockPos gatePos) implements CustomPacketPayload {

    public static final int BEGIN = 0;
    public static final int ADD = 1;
    public static final int FINISH = 2;

    /**
     * A squared distance of 4096, i.e. 64 blocks, which is much wider than the 8-block check in
     * the config packets.
     */
    private static final double INTERACTION_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * Holds at most one session per player; another BEGIN replaces the open one, and only FINISH
     * removes an entry.
     */
    private static final Map<UUID, MarkingSession> MARKING_SESSIONS = new HashMap<>();

    public static final Type<RaceMarkPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "race_mark"));
    public static final StreamCodec<FriendlyByteBuf, RaceMarkPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeBlockPos(pkt.startPos);
                        buf.writeInt(pkt.action);
                        buf.writeBlockPos(pkt.gatePos);
                    },
                    buf -> new RaceMarkPacket(buf.readBlockPos(), buf.readInt(), buf.readBlockPos())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RaceMarkPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // Unknown action codes are ignored.
            switch (pkt.action()) {
                case BEGIN -> begin(player, pkt.startPos());
                case ADD -> add(player, pkt.startPos(), pkt.gatePos());
                case FINISH -> finish(player, pkt.startPos(), pkt.gatePos());
            }
        });
    }

    /**
     * Needs both range and a start block entity at startPos before the session is stored and the
     * start block is told marking began.
     */
    private static void begin(ServerPlayer player, BlockPos startPos) {
        if (!isCloseEnough(player, startPos)) return;

        if (!(player.level().getBlockEntity(startPos) instanceof RaceStartBlockEntity start)) return;

        MARKING_SESSIONS.put(player.getUUID(), new MarkingSession(startPos));
        start.beginMarking(player);
    }

    private static void add(ServerPlayer player, BlockPos startPos, BlockPos gatePos) {
        MarkingSession session = MARKING_SESSIONS.get(player.getUUID());
        // Rejects gates sent for a different start than the one the session was opened on.
        if (session == null || !session.startPos.equals(startPos)) return;
        if (!isCloseEnough(player, gatePos)) return;
        if (!(player.level().getBlockEntity(gatePos) instanceof RaceGateBlockEntity gate)) return;
        // Ignores a repeat of the last gate, e.g. clicking gate A twice. Revisiting A after
        // another gate is still accepted.
        if (!session.route.isEmpty() && session.route.get(session.route.size() - 1).equals(gatePos)) return;

        // Points the previous gate forward to the new gate, but only if that gate's block entity
        // still exists.
        if (!session.route.isEmpty() && player.level().getBlockEntity(session.route.get(session.route.size() - 1)) instanceof RaceGateBlockEntity prev) {
            prev.setNextRoutePos(gatePos);
        }

        // The first gate links back to the start block; later gates link back to the gate before
        // them.
        gate.setPrevRoutePos(session.route.isEmpty() ? startPos : session.route.get(session.route.size() - 1));
        session.route.add(gatePos);
        // Indices are 1-based: the first gate gets 1, the third gets 3.
        gate.setRouteIndex(session.route.size());
        // The newest gate is the route's tail, so it must not keep an old forward link.
        gate.clearNextRoutePos();

        player.sendSystemMessage(Component.translatable("msg.fpv.race_mark_add", session.route.size()));
    }

    private static void finish(ServerPlayer player, BlockPos startPos, BlockPos gatePos) {
        if (!isCloseEnough(player, gatePos)) return;

        // The range check comes before removal, so an out-of-range FINISH keeps the session. Once
        // removed, a wrong start or a non-finish target discards the whole session.
        MarkingSession session = MARKING_SESSIONS.remove(player.getUUID());
        if (session == null || !session.startPos.equals(startPos)) return;
        if (!gatePos.equals(startPos) && !player.level().getBlockState(gatePos).is(ModBlocks.RACE_FINISH.get())) return;

        // Only gatePos is range-checked, so the start may be far away. Loading its chunk first
        // lets the block entity lookup find it.
        player.level().getChunkAt(startPos);
        if (player.level().getBlockEntity(startPos) instanceof RaceStartBlockEntity start) {
            start.finishMarking(player, session.route, gatePos);
        }
    }

    private static boolean isCloseEnough(ServerPlayer player, BlockPos pos) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= INTERACTION_DISTANCE_SQR;
    }

    /**
     * Keeps the start position and the gates in the order they were added. The list is passed to
     * finishMarking as is.
     */
    private static final class MarkingSession {
        private final BlockPos startPos;
        private final List<BlockPos> route = new ArrayList<>();

        private MarkingSession(BlockPos startPos) {
            this.startPos = startPos;
        }
    }
}
