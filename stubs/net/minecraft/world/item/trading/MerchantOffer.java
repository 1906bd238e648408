// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item.trading;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** One trade: costs, result, uses out of a maximum, XP and price multiplier. */
public class MerchantOffer {
    /** Saved as {@code {buy, buyB?, sell, uses, maxUses, xp, priceMultiplier}}. */
    public static final Codec<MerchantOffer> CODEC = Codec.of(o -> {
        // Writes only the costs, result, uses, maxUses, xp and priceMultiplier; Minecraft's offer
        // codec also saves rewardExp, specialPrice and demand, which this stub's offer does not
        // have.
        CompoundTag t = new CompoundTag();
        t.put("buy", ItemCost.CODEC.encode(o.costA));
        o.costB.ifPresent(b -> t.put("buyB", ItemCost.CODEC.encode(b)));
        t.put("sell", ItemStack.OPTIONAL_CODEC.encode(o.result));
        t.putInt("uses", o.uses);
        t.putInt("maxUses", o.maxUses);
        t.putInt("xp", o.xp);
        t.putFloat("priceMultiplier", o.priceMultiplier);
        return t;
    }, tag -> {
        CompoundTag t = (CompoundTag) tag;
        return new MerchantOffer(ItemCost.CODEC.decode(t.get("buy")), t.read("buyB", ItemCost.CODEC),
                ItemStack.OPTIONAL_CODEC.decode(t.get("sell")), t.getIntOr("uses", 0), t.getIntOr("maxUses", 4),
                t.getIntOr("xp", 0), t.getFloatOr("priceMultiplier", 0f));
    });

    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
            float priceMultiplier) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getXp() {
        return xp;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void increaseUses() {
        uses++;
    }
}
