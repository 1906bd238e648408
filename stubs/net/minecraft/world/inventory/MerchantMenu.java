// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trade menu: shows a merchant's offers over the player's inventory. Closing it tells the
 * merchant nobody trades any more. The client's copy has no merchant and no offers.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;

    public MerchantMenu(int id, Inventory inv, Merchant trader) {
        super(MenuType.MERCHANT, id);
        this.trader = trader;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 108 + c * 18, 84 + r * 18));
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 108 + c * 18, 142));
    }

    public MerchantOffers getOffers() {
        return trader == null ? new MerchantOffers() : trader.getOffers();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader == null || trader.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (trader != null) trader.setTradingPlayer(null);
    }
}
