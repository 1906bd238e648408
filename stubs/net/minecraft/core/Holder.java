// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.core;

/** A reference to a value (of a registry, or given directly). */
public interface Holder<T> {
    T value();

    /** A holder of the given value. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
