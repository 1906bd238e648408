// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives what a widget would have the narrator say. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
