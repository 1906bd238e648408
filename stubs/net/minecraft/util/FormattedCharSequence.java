// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.util;

/** One line of text ready to draw; here it just carries its plain text. */
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
