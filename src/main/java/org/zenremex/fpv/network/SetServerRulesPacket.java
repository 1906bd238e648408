/*
 * Carries rule edits from a client as a map from string ids to doubles, limited to 256 entries
 * with ids of up to 64 characters. On the server, the handler first checks that the sender may
 * edit rules. It then sorts each finite value into either the ServerRule map or the ExplosiveParam
 * map by looking up its id. Both maps are then passed to ServerRules.apply in a single call.
 */
package org.zenremex.fpv.network;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.zenremex.fpv.rules.ExplosiveParam;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.rules.ServerRules;

public record SetServerRulesPacket(Map<String, Double> changes) implements CustomPacketPayload {

    public static final Type<SetServerRulesPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fpv", "set_server_rules"));
    public static final StreamCodec<FriendlyByteBuf, SetServerRulesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // Writes the entry count, then each id and value pair in the map's
                        // iteration order.
                        buf.writeVarInt(pkt.changes.size());
                        pkt.changes.forEach((id, value) -> {
                            buf.writeUtf(id, 64);
                            buf.writeDouble(value);
                        });
                    },
                    buf -> {
                        // Reads at most 256 entries; for a longer list, the rest are not read. A
                        // repeated id overwrites the earlier value, and LinkedHashMap keeps the
                        // first-seen order.
                        int count = Math.min(buf.readVarInt(), 256);
                        Map<String, Double> changes = new LinkedHashMap<>();
                        for (int i = 0; i < count; i++) {
                            changes.put(buf.readUtf(64), buf.readDouble());
                        }
                        return new SetServerRulesPacket(changes);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetServerRulesPacket pkt, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Changes from players who fail canEdit are dropped without any reply.
            if (!(context.player() instanceof ServerPlayer player) || !ServerRules.canEdit(player)) return;

            Map<ServerRule, Double> changes = new EnumMap<>(ServerRule.class);
            Map<ExplosiveParam, Double> explosives = new LinkedHashMap<>();
            pkt.changes().forEach((id, value) -> {
                // NaN and infinite values are skipped, and only for that entry.
                if (!Double.isFinite(value)) return;
                // ServerRule ids are checked first, so an id that also names an ExplosiveParam
                // counts as a rule. Ids that match neither are ignored.
                ServerRule rule = ServerRule.byId(id);
                if (rule != null) {
                    changes.put(rule, value);
                    return;
                }
                ExplosiveParam param = ExplosiveParam.byId(id);
                if (param != null) {
                    explosives.put(param, value);
                }
            });
            // Called even when both maps end up empty.
            ServerRules.apply(changes, explosives);
        });
    }
}
