// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/**
 * Receives what {@link AbstractContainerMenu#broadcastChanges} finds changed; the host's openMenu
 * uses it to mirror the server menu into the client one.
 */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
