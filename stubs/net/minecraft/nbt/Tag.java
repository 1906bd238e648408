// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.nbt;

/** A value in a tag tree. */
public interface Tag {
    Tag copy();
}
