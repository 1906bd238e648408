// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.chat;

/** What hovering a piece of chat text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
