// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A trade a trade set can roll: it makes a fresh offer with no uses. */
public class VillagerTrade {
    private final ItemCost wants;
    private final Optional<ItemCost> additionalWants;
    private final ItemStack gives;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStack gives, int maxUses, int xp,
            float priceMultiplier) {
        this.wants = wants;
        this.additionalWants = additionalWants;
        this.gives = gives;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    /** A new offer of this trade, or null when it gives nothing. */
    public MerchantOffer getOffer(LootContext context) {
        if (gives.isEmpty()) return null;
        return new MerchantOffer(wants, additionalWants, gives.copy(), 0, maxUses, xp, priceMultiplier);
    }
}
