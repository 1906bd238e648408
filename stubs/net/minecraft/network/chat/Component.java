// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its own contents, a style and sibling components appended after it. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(new ComponentContents.Literal(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return new MutableComponent(ComponentContents.EMPTY);
    }

    ComponentContents getContents();

    /** A mutable copy of this component: same contents, style and siblings. */
    MutableComponent copy();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: the contents' text, then every sibling's. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }
}
