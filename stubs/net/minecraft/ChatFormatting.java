// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft;

/** The text colours the mod names, with their section-sign codes. */
public enum ChatFormatting {
    DARK_GRAY('8'),
    GRAY('7'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    GOLD('6');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
