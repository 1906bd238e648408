/*
 * A server-to-client message asking the client to show an explosion's particles at a point with a
 * given spread. It is encoded as three doubles and a float (28 bytes). handle does no sender or
 * finiteness checks. It only queues ClientExplosionParticles.spawn with the four received values.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.client.render.ClientExplosionParticles;

/**
 * S2C particle spawn for a drone explosion.
 *
 * @param x      spawn x
 * @param y      spawn y
 * @param z      spawn z
 * @param spread particle spread
 */
public record ExplosionParticlesPacket(
        double x, double y, double z,
        float spread
) implements CustomPacketPayload {

    public static final Type<ExplosionParticlesPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "explosion_particles"));

    public static final StreamCodec<FriendlyByteBuf, ExplosionParticlesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeDouble(pkt.x); buf.writeDouble(pkt.y); buf.writeDouble(pkt.z);
                        buf.writeFloat(pkt.spread);
                    },
                    buf -> new ExplosionParticlesPacket(
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ExplosionParticlesPacket pkt, IPayloadContext context) {
        // enqueueWork moves the spawn call off the network thread onto the main game thread, which
        // on the receiving client is the client thread.
        context.enqueueWork(() ->
                ClientExplosionParticles.spawn(
                        pkt.x(), pkt.y(), pkt.z(), pkt.spread()));
    }
}
