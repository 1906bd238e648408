// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client the chunk its view is centred on. */
public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<Object> {
}
