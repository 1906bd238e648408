// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The one client: local player, client level, options, the GUI with its screen slot, a fixed-width
 * font, sound manager and camera. No window: the GUI is {@link #guiWidth()} by {@link #guiHeight()}
 * pixels. The host (or a test) sets the player, level, connection and server as a login would.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final SoundManager soundManager = new SoundManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private DeltaTracker deltaTracker = DeltaTracker.ONE;
    private int guiWidth = 427;
    private int guiHeight = 240;
    private boolean pause;

    private Minecraft() {
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public void setDeltaTracker(DeltaTracker deltaTracker) {
        this.deltaTracker = deltaTracker;
    }

    /** Paused while a pause screen is open over a singleplayer world. */
    public boolean isPaused() {
        return pause;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Changes the GUI size; an open screen is laid out again. */
    public void resize(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        if (gui.screen() != null) gui.screen().init(this, guiWidth, guiHeight);
    }

    /**
     * Joins a level: the client level, the local player (also the camera, and ticked with the level's
     * entities) and the connection; posts
     * {@link ClientPlayerNetworkEvent.LoggingIn}.
     */
    public void login(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.gameMode = new MultiPlayerGameMode(this);
        this.cameraEntity = player;
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
    }

    /** Leaves the level: posts {@link ClientPlayerNetworkEvent.LoggingOut}, then forgets it all. */
    public void disconnect() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        gui.setScreen(null);
        level = null;
        player = null;
        connection = null;
        gameMode = null;
        cameraEntity = null;
        singleplayerServer = null;
    }

    /**
     * One client tick: the pre event, the open screen, the level (unless paused), the sounds, then
     * the post event.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (gui.screen() != null) gui.screen().tick();
        pause = hasSingleplayerServer() && gui.screen() != null && gui.screen().isPauseScreen();
        if (!pause && level != null) level.tick();
        soundManager.tick(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
