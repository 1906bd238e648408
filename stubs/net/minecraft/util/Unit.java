// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.util;

/** The one-value type. */
public enum Unit {
    INSTANCE
}
