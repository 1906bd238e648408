// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.nbt;

import java.util.Objects;

/** A number tag; every numeric tag reads as any number type. */
public abstract class NumericTag implements Tag {
    public abstract Number box();

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && box().equals(((NumericTag) o).box());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), box());
    }

    @Override
    public String toString() {
        return String.valueOf(box());
    }
}
