// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.chat;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    /** Runs the command. */
    record RunCommand(String command) implements ClickEvent {
    }

    /** Puts the command into the chat box. */
    record SuggestCommand(String command) implements ClickEvent {
    }
}
