// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
