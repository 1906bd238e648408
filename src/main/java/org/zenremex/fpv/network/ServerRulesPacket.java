/*
 * Sends the server's rule values and explosive parameters to the client as two double arrays. Each
 * array is written with a VarInt length followed by its elements. The handler passes both arrays
 * to the client rule store on the main thread.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.client.ClientRules;

public record ServerRulesPacket(double[] values, double[] explosives) implements CustomPacketPayload {

    public static final Type<ServerRulesPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "server_rules"));
    public static final StreamCodec<FriendlyByteBuf, ServerRulesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The values array is always written before the explosives array, matching
                        // read(buf), read(buf) in the reader.
                        write(buf, pkt.values);
                        write(buf, pkt.explosives);
                    },
                    buf -> new ServerRulesPacket(read(buf), read(buf))
            );

    private static void write(FriendlyByteBuf buf, double[] values) {
        buf.writeVarInt(values.length);
        for (double v : values) {
            buf.writeDouble(v);
        }
    }

    private static double[] read(FriendlyByteBuf buf) {
        // The length read from the buffer is capped at 1024 elements before allocation. For
        // example, a prefix of 5000 gives a 1024-element array.
        double[] values = new double[Math.min(buf.readVarInt(), 1024)];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readDouble();
        }
        return values;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerRulesPacket pkt, IPayloadContext context) {
        // Both arrays go to the client rule store together, in the same order they were decoded.
        context.enqueueWork(() -> ClientRules.receive(pkt.values(), pkt.explosives()));
    }
}
