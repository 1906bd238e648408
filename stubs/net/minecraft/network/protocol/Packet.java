// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.protocol;

/** A game packet; the stand-in has no network stack, so packets are plain data holders. */
public interface Packet<T> {
}
