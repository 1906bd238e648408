/*
 * Sends one aim point from the client to whatever plane the sender rides, and chooses the action
 * from the entity's runtime type. The handler resolves the id and drops non-finite points. It then
 * tries a carrier, then a modular airframe, then a scout; the first ridden match handles the point
 * and returns. Carriers and modular airframes drop ordnance through releaseAt and report the
 * result as an overlay message, while scouts spawn a kamikaze wing on a diving approach toward the
 * point.
 */
package org.zenremex.fpv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.entity.CarrierPlaneEntity;
import org.zenremex.fpv.entity.KamikazeWingEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.ScoutPlaneEntity;

/**
 * Client → server: send a pilot plane at {@code (tx,ty,tz)}.
 *
 * <ul>
 *   <li>{@link org.zenremex.fpv.entity.CarrierPlaneEntity} or a modular airframe → releases the ordnance there.</li>
 *   <li>{@link org.zenremex.fpv.entity.ScoutPlaneEntity} → calls in a kamikaze wing aimed at that point.</li>
 * </ul>
 *
 * Server re-checks the rider, vehicle type, and that the point is within a sane distance.
 */
public record PlaneStrikePacket(int scoutId, double tx, double ty, double tz) implements CustomPacketPayload {

    public static final Type<PlaneStrikePacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("fpv", "plane_strike"));

    public static final StreamCodec<FriendlyByteBuf, PlaneStrikePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeInt(pkt.scoutId);
                buf.writeDouble(pkt.tx);
                buf.writeDouble(pkt.ty);
                buf.writeDouble(pkt.tz);
            },
            buf -> new PlaneStrikePacket(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(PlaneStrikePacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
                        if (!(context.player() instanceof ServerPlayer player)) return;
            // The ServerLevel is kept because it is needed later to create and add the wing.
            ServerLevel sl = player.level();
            Entity e = sl.getEntity(pkt.scoutId());
            Vec3 point = new Vec3(pkt.tx(), pkt.ty(), pkt.tz());
            // This check comes before any branch, so a NaN or infinite coordinate never reaches
            // releaseAt or the distance tests.
            if (!(Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z))) return;

            if (e instanceof CarrierPlaneEntity carrier && carrier.hasPassenger(player)) {
                if (point.distanceToSqr(carrier.position()) > 1024.0 * 1024.0) return; // anti-spoof
                // A null result from releaseAt means nothing was released and shows the empty
                // message. Any other string is appended to "msg.fpv.carrier_release_" to form the
                // translation key, so each returned value needs a matching language entry.
                String released = carrier.releaseAt(point);
                player.sendOverlayMessage(Component.translatable(
                        released == null ? "msg.fpv.carrier_empty" : "msg.fpv.carrier_release_" + released));
                return;
            }

            // Assembled (modular) airframe: same drag-to-drop release.
            if (e instanceof ModularPlaneEntity built && built.hasPassenger(player)) {
                if (point.distanceToSqr(built.position()) > 1024.0 * 1024.0) return; // anti-spoof
                String released = built.releaseAt(point);
                player.sendOverlayMessage(Component.translatable(
                        released == null ? "msg.fpv.carrier_empty" : "msg.fpv.carrier_release_" + released));
                return;
            }

            // Reached only when the entity is neither a ridden carrier nor a ridden modular
            // airframe; anything other than a ridden scout ends here.
            if (!(e instanceof ScoutPlaneEntity scout) || !scout.hasPassenger(player)) return;

            Vec3 target = point;
            if (!(Double.isFinite(pkt.tx()) && Double.isFinite(pkt.ty()) && Double.isFinite(pkt.tz()))) return;
            if (target.distanceToSqr(scout.position()) > 1024.0 * 1024.0) return; // anti-spoof
            // tryStartStrike is asked only after every validation has passed, and a false result
            // drops the request.
            if (!scout.tryStartStrike()) return;

            Vec3 toTarget = target.subtract(scout.position());
            // The approach direction is the horizontal vector from scout to target. If that is
            // under about 0.01 blocks long (lengthSqr < 1e-4), the flattened look direction is
            // used instead, and +Z is the last fallback, so normalize never sees a zero vector.
            Vec3 approach = new Vec3(toTarget.x, 0, toTarget.z);
            if (approach.lengthSqr() < 1.0e-4) approach = scout.getLookAngle();
            approach = new Vec3(approach.x, 0, approach.z);
            if (approach.lengthSqr() < 1.0e-4) approach = new Vec3(0, 0, 1);
            approach = approach.normalize();
            double horizontal = 200.0;
            // The spawn point is 200 blocks back along the approach and 200 above the target,
            // which gives a 45-degree dive. For example, a scout at (0,y,0) and a target at
            // (300,64,400) give an approach of (0.6,0,0.8) and a spawn of (180,264,240).
            Vec3 spawn = target.subtract(approach.scale(horizontal)).add(0, horizontal, 0);

            KamikazeWingEntity wing = ModEntities.PLANE_KAMIKAZE.get().create(sl, EntitySpawnReason.EVENT);
            // create can return null, in which case no wing is spawned.
            if (wing == null) return;
            // beginAttackRun is called before addFreshEntity, so the wing enters the level with
            // its target and start point already set.
            wing.beginAttackRun(target, spawn);
            sl.addFreshEntity(wing);
        });
    }
}
