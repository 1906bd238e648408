// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** A kind of menu; it builds the client's copy from a window id, the inventory and the extra data. */
public class MenuType<T extends AbstractContainerMenu> {
    /** A one-row chest over a 9-slot container. */
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv, extra) -> ChestMenu.oneRow(id, inv));

    /** Trading with a merchant; the client's copy has no merchant. */
    public static final MenuType<MerchantMenu> MERCHANT = new MenuType<>((id, inv, extra) -> new MerchantMenu(id, inv, null));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** The client menu; {@code extra} is what the server wrote when opening it (may be null). */
    public T create(int id, Inventory inv, FriendlyByteBuf extra) {
        return constructor.create(id, inv, extra);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inv, FriendlyByteBuf extra);
    }
}
