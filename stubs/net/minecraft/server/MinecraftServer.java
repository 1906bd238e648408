// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The server: its levels by dimension, its players and commands, and the tick loop. Each tick posts
 * {@link ServerTickEvent.Pre}, runs the tasks handed to {@link #execute}, ticks every level, then
 * posts {@link ServerTickEvent.Post}. Everything runs on the calling thread.
 */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private AddServerReloadListenersEvent reloadListeners;
    private UUID singleplayerOwner;
    private int tickCount;
    private boolean running;

    public MinecraftServer() {
        this.playerList = new PlayerList(this);
    }

    /** Adds a level under its dimension (before or after start; {@link LevelEvent.Load} once running). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        if (running) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /**
     * Starts the server: it becomes the current one, its levels load, it collects the reload listeners,
     * builds the command tree and posts {@link ServerStartingEvent}.
     */
    public void start() {
        if (running) throw new IllegalStateException("Server already started");
        running = true;
        ServerLifecycleHooks.handleServerStarting(this);
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        reloadListeners = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** The reload listeners collected at start (null before). */
    public AddServerReloadListenersEvent getReloadListeners() {
        return reloadListeners;
    }

    /** Loads the data packs: hands the resources to every reload listener collected at start. */
    public void reloadResources(ResourceManager resources) {
        if (reloadListeners == null) throw new IllegalStateException("Server not started");
        for (ResourceManagerReloadListener listener : reloadListeners.getListeners().values()) {
            listener.onResourceManagerReload(resources);
        }
    }

    /** Runs one server tick. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        runQueuedTasks();
        for (ServerLevel level : levels.values()) {
            level.tick(() -> true);
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) tickServer();
    }

    /** Stops the server: its players log out, its levels unload and it is no longer the current one. */
    public void stop() {
        if (!running) return;
        running = false;
        runQueuedTasks();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            playerList.remove(player);
        }
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues the task for the start of the next tick (as if sent from another thread). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Makes this an integrated (single-player) server owned by that player. */
    public void setSingleplayerOwner(UUID owner) {
        this.singleplayerOwner = owner;
    }

    public boolean isSingleplayerOwner(NameAndId player) {
        return singleplayerOwner != null && singleplayerOwner.equals(player.id());
    }
}
