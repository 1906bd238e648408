// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** What a player's openMenu is given: a title and a way to build the server-side menu. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
