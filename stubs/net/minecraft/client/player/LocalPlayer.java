// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's own player. Each {@link #aiStep()} reads the movement keys into {@link #input} and
 * posts {@link MovementInputUpdateEvent} so mods may change it, as the game does.
 */
public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();
    private Input lastSentInput = Input.EMPTY;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Host side: the game mode the server gave this player, as the game's client keeps it in step. */
    public void setLocalGameMode(GameType type) {
        setGameType(type);
    }

    @Override
    public void aiStep() {
        Options o = Minecraft.getInstance().options;
        input.keyPresses = new Input(o.keyUp.isDown(), o.keyDown.isDown(), o.keyLeft.isDown(), o.keyRight.isDown(),
                o.keyJump.isDown(), o.keyShift.isDown(), o.keySprint.isDown());
        float forward = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        float left = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        input.moveVector = new Vec2(left, forward);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        // The held keys go to the server when they change (the game's player-input packet).
        if (!input.keyPresses.equals(lastSentInput)) {
            lastSentInput = input.keyPresses;
            ServerPlayer serverSide = serverSide();
            if (serverSide != null) serverSide.connection.handlePlayerInput(lastSentInput);
        }
        super.aiStep();
    }

    private ServerPlayer serverSide() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(getUUID());
    }

    /** Closes the open menu here and, through the loopback, the player's menu on the server. */
    public void closeContainer() {
        ServerPlayer serverSide = serverSide();
        if (serverSide != null && serverSide.containerMenu != null && containerMenu != null
                && serverSide.containerMenu.containerId == containerMenu.containerId) {
            serverSide.closeContainer();
        }
        containerMenu = null;
    }
}
