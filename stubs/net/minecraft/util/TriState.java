// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.minecraft.util;

/** Yes, no, or leave it to the default. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
