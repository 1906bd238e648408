/*
 * Carries a race start time and up to two ghost recordings from server to client, then passes them
 * to GhostRenderer.setGhosts on the client's main thread. The encoder writes the time, the
 * shared-ghost flag, and then each recording behind its own presence boolean, so either recording
 * may be absent. The decoder reads the fields back in exactly that order.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.client.render.GhostRenderer;
import org.zenremex.fpv.race.GhostRecording;

public record GhostDataPacket(long startTime, boolean personalIsOverall,
                              GhostRecording personal, GhostRecording overall)
        implements CustomPacketPayload {

    public static final Type<GhostDataPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "ghost_data"));

    public static final StreamCodec<FriendlyByteBuf, GhostDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeLong(pkt.startTime);
                buf.writeBoolean(pkt.personalIsOverall);
                // Each recording is preceded by a presence flag, so a null recording costs one
                // byte and decodes back to null. The order here (long, boolean, then the flag and
                // recording pairs for personal and then overall) must match the reader below.
                buf.writeBoolean(pkt.personal != null);
                if (pkt.personal != null) pkt.personal.write(buf);
                buf.writeBoolean(pkt.overall != null);
                if (pkt.overall != null) pkt.overall.write(buf);
            },
            buf -> new GhostDataPacket(
                    buf.readLong(),
                    buf.readBoolean(),
                    buf.readBoolean() ? GhostRecording.read(buf) : null,
                    buf.readBoolean() ? GhostRecording.read(buf) : null)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(GhostDataPacket pkt, IPayloadContext context) {
        // enqueueWork moves the setGhosts call off the network thread and onto the client's main
        // thread, where rendering state is read.
        context.enqueueWork(() ->
                GhostRenderer.setGhosts(pkt.startTime(), pkt.personalIsOverall(),
                        pkt.personal(), pkt.overall())
        );
    }
}
