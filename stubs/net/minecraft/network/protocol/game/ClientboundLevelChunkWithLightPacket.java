// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A chunk sent to the client; this stand-in keeps just which chunk. */
public final class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged,
            BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }
}
