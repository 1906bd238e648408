package org.zenremex.fpv.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.TradeSets;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * The drone merchant's trade board: up to {@code OFFER_COUNT} offers rolled from the wandering trader's trade sets,
 * each limited to {@code USES_PER_OFFER} uses.
 */
public class DroneTrader implements Merchant {

	/** Offers shown at once. */
	private static final int OFFER_COUNT = 8;
	/** Purchases before a single offer is out of stock. */
	private static final int USES_PER_OFFER = 3;
	/** The trade sets rolled from, in this order. */
	private static final List<ResourceKey<TradeSet>> TIERS = List.of(
			TradeSets.WANDERING_TRADER_BUYING,
			TradeSets.WANDERING_TRADER_UNCOMMON,
			TradeSets.WANDERING_TRADER_COMMON
	);

	private final Entity host;
	private MerchantOffers offers;
	private Player tradingPlayer;

	public DroneTrader(Entity host) {
		this.host = host;
	}

	@Override
	public MerchantOffers getOffers() {
		// Rolled lazily on first request. Offers restored by load() or set by overrideOffers are
		// kept, not rerolled.
		if (offers == null) offers = roll();
		return offers;
	}

	/** Rolls a fresh set from each tier in turn, no repeated wares, every offer capped at the per-offer uses. */
	private MerchantOffers roll() {
		MerchantOffers result = new MerchantOffers();
		// Off the server this returns an empty board, and getOffers caches it.
		if (!(host.level() instanceof ServerLevel level)) return result;

		Registry<TradeSet> registry = level.registryAccess().lookupOrThrow(Registries.TRADE_SET);
		LootContext context = new LootContext.Builder(new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, host.position())
				.withParameter(LootContextParams.THIS_ENTITY, host)
				.withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, Unit.INSTANCE)
				.create(LootContextParamSets.VILLAGER_TRADE))
				.create(Optional.empty());

		// Earlier tiers fill the board first; a missing or empty set is skipped.
		for (ResourceKey<TradeSet> key : TIERS) {
			TradeSet set = registry.getOptional(key).orElse(null);
			if (set == null) continue;
			List<Holder<VillagerTrade>> pool = new ArrayList<>();
			set.trades().forEach(pool::add);
			if (pool.isEmpty()) continue;

			// Up to 16 random picks per tier; offers whose result is already listed are rejected.
			for (int i = 0; i < 16 && result.size() < OFFER_COUNT; i++) {
				VillagerTrade trade = pool.get(context.getRandom().nextInt(pool.size())).value();
				MerchantOffer offer = trade.getOffer(context);
				if (offer == null || containsSame(result, offer)) continue;
				// Rebuilt with zero uses and a three-use limit. Costs, result, XP and price
				// multiplier are kept from the rolled offer.
				result.add(new MerchantOffer(
						offer.getItemCostA(), offer.getItemCostB(), offer.getResult(),
						0, USES_PER_OFFER, offer.getXp(), offer.getPriceMultiplier()
				));
			}
		}
		return result;
	}

	/**
	 * Compares item and components but not count, so five and ten of the same item are duplicates.
	 */
	private static boolean containsSame(MerchantOffers list, MerchantOffer candidate) {
		for (MerchantOffer o : list) {
			if (ItemStack.isSameItemSameComponents(o.getResult(), candidate.getResult())) return true;
		}
		return false;
	}

	/** True when there are offers and every one is out of stock. */
	public boolean isSoldOut() {
		// A board never rolled, or with no offers, does not count as sold out.
		if (offers == null || offers.isEmpty()) return false;
		for (MerchantOffer o : offers) {
			if (!o.isOutOfStock()) return false;
		}
		return true;
	}

	/** Stores the current offers, if any. */
	public void save(ValueOutput output) {
		// Nothing is written while offers is null, so the board rolls fresh after the next load.
		output.storeNullable("Offers", MerchantOffers.CODEC, offers);
	}

	/** Restores saved offers, if any. */
	public void load(ValueInput input) {
		input.read("Offers", MerchantOffers.CODEC).ifPresent(loaded -> offers = loaded);
	}

	@Override
	public void setTradingPlayer(Player player) {
		this.tradingPlayer = player;
	}

	@Override
	public Player getTradingPlayer() {
		return tradingPlayer;
	}

	@Override
	public boolean stillValid(Player player) {
		// 64.0 is a squared distance: the player must be within 8 blocks of a living host.
		return host.isAlive() && player.distanceToSqr(host) < 64.0;
	}

	@Override
	public void overrideOffers(MerchantOffers newOffers) {
		this.offers = newOffers;
	}

	/**
	 * This merchant tracks no XP.
	 */
	@Override
	public void overrideXp(int xp) {
	}

	@Override
	public int getVillagerXp() {
		return 0;
	}

	@Override
	public boolean showProgressBar() {
		return false;
	}

	@Override
	public boolean isClientSide() {
		return host.level().isClientSide();
	}

	@Override
	public SoundEvent getNotifyTradeSound() {
		return SoundEvents.WANDERING_TRADER_YES;
	}

	@Override
	public void notifyTrade(MerchantOffer offer) {
		// Each trade counts toward the offer's three-use limit.
		offer.increaseUses();
		host.level().playSound(null, host.blockPosition(), getNotifyTradeSound(), host.getSoundSource(), 1.0F, 1.4F);
	}

	@Override
	public void notifyTradeUpdated(ItemStack stack) {
		// Server side only: a cue when a non-empty stack is placed.
		if (!host.level().isClientSide() && !stack.isEmpty()) {
			host.level().playSound(null, host.blockPosition(), SoundEvents.WANDERING_TRADER_YES, host.getSoundSource(), 0.6F, 1.6F);
		}
	}
}
