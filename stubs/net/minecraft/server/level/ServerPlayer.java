// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

/**
 * The server's view of a logged-in player, without a network connection: messages are recorded
 * (see {@link Player#getReceivedMessages()}), packets kept by {@link #connection}. Its body does not
 * move by itself (a client would drive it); it follows teleports and its camera entity.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private Entity camera;
    private Input lastClientInput = Input.EMPTY;
    private int containerCounter;
    /** The client-side menu built by the last {@link #openMenu}, from the extra-data buffer. */
    @Nullable private AbstractContainerMenu clientMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.camera = this;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    // ---- game mode ----

    public GameType gameMode() {
        return getGameType();
    }

    /** Changes the game mode; false when it already was that one. */
    public boolean setGameMode(GameType type) {
        if (type == getGameType()) return false;
        setGameType(type);
        if (type == GameType.SPECTATOR) stopRiding();
        return true;
    }

    // ---- camera ----

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    /** Views the world through another entity (null or this player views through itself). */
    public void setCamera(@Nullable Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    // ---- movement ----

    /**
     * Moves the player to a point, possibly in another level. Coordinates named in
     * {@code relatives} are added to the current ones.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean resetCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        if (resetCamera) setCamera(this);
        stopRiding();
        if (level != level()) {
            ServerLevel old = level();
            old.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            setLevel(level);
            snapTo(nx, ny, nz, ny2, nx2);
            level.addDuringTeleport(this);
        } else {
            snapTo(nx, ny, nz, ny2, nx2);
        }
        return true;
    }

    public void teleportTo(double x, double y, double z) {
        teleportTo(level(), x, y, z, Set.of(), getYRot(), getXRot(), false);
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    /** Shift held on the client asks to leave the vehicle or the camera entity. */
    public boolean wantsToStopRiding() {
        return lastClientInput.shift();
    }

    /**
     * The body is driven by the (absent) client: no AI and no travel on the server; its motion
     * wears off by the drag the client's body would feel. It still touches the items lying
     * around it (picking them up).
     */
    @Override
    public void aiStep() {
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.546 : 0.91));
        if (isSpectator() || isDeadOrDying()) return;
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            item.playerTouch(this);
        }
    }

    /** A sneaking passenger gets off; a sneaking spectator of another entity gets its camera back. */
    @Override
    public void tick() {
        super.tick();
        if (wantsToStopRiding() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
        }
        Entity cam = getCamera();
        if (cam != this && (cam.isRemoved() || !cam.isAlive() || wantsToStopRiding())) setCamera(this);
        // The open menu reports what changed in its containers (e.g. a block entity's ticks).
        if (containerMenu != null) containerMenu.broadcastChanges();
    }

    // ---- menus ----

    /**
     * Opens a menu: the provider builds the server menu, the extra data is written to a buffer,
     * and the menu type's registered factory builds the client menu from that buffer (with the
     * local player's inventory when this player is the client's own, which then gets the menu
     * and its screen). The server menu's slot and data changes are then mirrored into the client
     * menu, as the game's menu sync would (slots over a container both menus share are skipped).
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        int id = containerCounter;
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        extraData.accept(buf);
        this.containerMenu = menu;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player != null && mc.player.getUUID().equals(getUUID()) ? mc.player : null;
        Inventory clientInventory = local != null ? local.getInventory() : getInventory();
        AbstractContainerMenu built = menu.getType().create(id, clientInventory, buf);
        this.clientMenu = built;
        if (local != null && built != null) {
            local.containerMenu = built;
            MenuScreens.create(built, clientInventory, provider.getDisplayName());
        }
        if (built != null) menu.setSynchronizer(mirrorInto(built));
        return OptionalInt.of(id);
    }

    /** Copies what the server menu reports changed into the client menu. */
    private static ContainerSynchronizer mirrorInto(AbstractContainerMenu client) {
        return new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                if (slot >= client.slots.size()) return;
                Slot target = client.slots.get(slot);
                if (target.container != menu.slots.get(slot).container) target.set(stack);
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                client.setData(id, value);
            }
        };
    }

    @Nullable
    public AbstractContainerMenu getClientMenu() {
        return clientMenu;
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
        clientMenu = null;
    }
}
