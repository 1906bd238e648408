// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something that holds an item (handed to item model properties). */
public interface ItemOwner {
    Level level();

    Vec3 position();
}
