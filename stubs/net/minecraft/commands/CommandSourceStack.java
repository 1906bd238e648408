// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Who runs a command: the server, the player if any, and their permissions. The feedback sent is
 * kept (and also sent to the player as a system message) so that a test can read it.
 */
public class CommandSourceStack {
    /** One line of feedback: success or failure, and whether it was to be echoed to operators. */
    public record Feedback(Component message, boolean success, boolean broadcastToAdmins) {
    }

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final List<Feedback> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here", "", 0);
        return player;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(new Feedback(message.get(), true, broadcastToAdmins));
    }

    public void sendFailure(Component message) {
        send(new Feedback(message, false, false));
    }

    private void send(Feedback line) {
        feedback.add(line);
        if (player != null) player.sendSystemMessage(line.message());
    }

    /** Everything sent to this source, oldest first. */
    public List<Feedback> getFeedback() {
        return Collections.unmodifiableList(feedback);
    }
}
