// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

/** What a payload handler knows of its delivery: the player it concerns, and the game thread. */
public interface IPayloadContext {
    /** On the server the sending player; on the client the client's own player. */
    Player player();

    /** Runs the work on the game thread (here: the calling thread, at once). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
