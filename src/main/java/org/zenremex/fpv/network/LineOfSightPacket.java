/*
 * Sends one entity id from server to client and, on the client's main thread, hands it to
 * LineOfSightSession.set.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.client.LineOfSightSession;

/**
 * Server → client: tells the client which entity its {@code LineOfSightSession} should follow.
 */
public record LineOfSightPacket(int entityId) implements CustomPacketPayload {

    public static final Type<LineOfSightPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "line_of_sight"));

    /**
     * The id is written as a fixed four-byte int rather than a varint, so every payload is exactly
     * four bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, LineOfSightPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeInt(pkt.entityId),
            buf -> new LineOfSightPacket(buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(LineOfSightPacket pkt, IPayloadContext context) {
        // No entity lookup happens here; the raw id goes straight to LineOfSightSession.set.
        context.enqueueWork(() -> LineOfSightSession.set(pkt.entityId()));
    }
}
