// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.trading;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the trade sets the mod rolls from. */
public final class TradeSets {
    public static final ResourceKey<TradeSet> WANDERING_TRADER_BUYING = key("wandering_trader/buying");
    public static final ResourceKey<TradeSet> WANDERING_TRADER_UNCOMMON = key("wandering_trader/uncommon");
    public static final ResourceKey<TradeSet> WANDERING_TRADER_COMMON = key("wandering_trader/common");

    private TradeSets() {
    }

    private static ResourceKey<TradeSet> key(String path) {
        return ResourceKey.create(Registries.TRADE_SET, Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
