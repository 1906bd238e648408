// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.chat;

/** The own content of a component, without its siblings. */
public interface ComponentContents {
    /** The plain text of this content. */
    String text();

    /** Literal text. */
    record Literal(String text) implements ComponentContents {
    }

    ComponentContents EMPTY = new Literal("");
}
