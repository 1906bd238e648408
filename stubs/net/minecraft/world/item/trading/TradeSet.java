// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.List;

import net.minecraft.core.Holder;

/** A named pool of trades (a data-pack registry entry). */
public record TradeSet(List<Holder<VillagerTrade>> trades) {
}
