// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style: a colour, bold, and the click and hover events. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, null, null);

    private final ChatFormatting color;
    private final boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public boolean isBold() {
        return bold;
    }

    public Style withBold(boolean b) {
        return new Style(color, b, clickEvent, hoverEvent);
    }

    public ChatFormatting getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    /**
     * Stores any format as the colour, even BOLD; Minecraft sets flags such as bold for their
     * formats and gives the empty style for RESET.
     */
    public Style applyFormat(ChatFormatting f) {
        return new Style(f, bold, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, e, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, clickEvent, e);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && s.bold == bold && java.util.Objects.equals(s.clickEvent, clickEvent)
                && java.util.Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, clickEvent, hoverEvent);
    }
}
