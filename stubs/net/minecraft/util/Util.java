// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.util;

/** Misc host helpers. */
public final class Util {
    private Util() {
    }

    /** A monotonic clock in milliseconds. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
