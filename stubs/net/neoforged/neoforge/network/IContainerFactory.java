// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.network;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Makes the client's copy of a menu from the window id, the inventory and the extra data the server
 * wrote when opening it ({@code create(int, Inventory, FriendlyByteBuf)}).
 */
@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
}
