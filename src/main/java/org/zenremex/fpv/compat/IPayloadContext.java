package org.zenremex.fpv.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Minimal context adapter emulating a 1.21 IPayloadContext.
 */
public final class IPayloadContext {
    private final NetworkEvent.Context context;
    public IPayloadContext(NetworkEvent.Context pre) { this.context = pre; }
    public void enqueueWork(Runnable r) { context.enqueueWork(r); }
    public Player player() {
        ServerPlayer sp = context.getSender();
        if (sp != null) return sp;
        // A sender exists only for packets from a client; otherwise this falls back to the local
        // client player, and yields null off the client.
        return FMLEnvironment.dist.isClient() ? org.zenremex.fpv.compat.IPayloadContext.ClientHolder.player() : null;
    }

    // Kept in a nested class so client-only classes are loaded only on the client
    private static final class ClientHolder {
        static Player player() {
            return Minecraft.m_91087_().f_91074_;
        }
    }
}
