/*
 * Sends a snapshot of the player's race progress to the client: the lap and total laps, a start
 * time, gates passed out of the total, and finish ticks. The codec writes the six fields in
 * declaration order. The handler copies them into the client race state on the main thread.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.client.ClientRaceState;

/**
 * Server to client packet carrying the player's current race state.
 */
public record RaceTimerPacket(int lap, int laps, long startTime, int gatesHit, int gatesTotal, int finishTicks) implements CustomPacketPayload {

    public static final Type<RaceTimerPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "race_timer"));
    /**
     * startTime is the only long field and is written with writeLong. The reader must keep this
     * order, or every later field will be misread.
     */
    public static final StreamCodec<FriendlyByteBuf, RaceTimerPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { buf.writeInt(pkt.lap); buf.writeInt(pkt.laps); buf.writeLong(pkt.startTime); buf.writeInt(pkt.gatesHit); buf.writeInt(pkt.gatesTotal); buf.writeInt(pkt.finishTicks); },
                    buf -> new RaceTimerPacket(buf.readInt(), buf.readInt(), buf.readLong(), buf.readInt(), buf.readInt(), buf.readInt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Updates the local client race state.
     */
    public static void handle(RaceTimerPacket pkt, IPayloadContext context) {
        // Deferred to the main thread so the client state is not changed from the network thread.
        context.enqueueWork(() -> ClientRaceState.set(pkt.lap(), pkt.laps(), pkt.startTime(), pkt.gatesHit(), pkt.gatesTotal(), pkt.finishTicks()));
    }
}
