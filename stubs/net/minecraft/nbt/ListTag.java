// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An ordered list of tags. Typed reads give the fallback for a missing or mistyped entry. */
public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Equality comes from AbstractList, so a plain list with equal elements equals this tag;
     * Minecraft's list tag equals only another list tag.
     */
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }

    @Override
    public Tag set(int i, Tag tag) {
        return list.set(i, tag);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    private Tag at(int i) {
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    public Optional<CompoundTag> getCompound(int i) {
        return at(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return getCompound(i).orElseGet(CompoundTag::new);
    }

    public double getDoubleOr(int i, double fallback) {
        return at(i) instanceof NumericTag n ? n.box().doubleValue() : fallback;
    }

    public float getFloatOr(int i, float fallback) {
        return at(i) instanceof NumericTag n ? n.box().floatValue() : fallback;
    }

    public int getIntOr(int i, int fallback) {
        return at(i) instanceof NumericTag n ? n.box().intValue() : fallback;
    }

    public String getStringOr(int i, String fallback) {
        return at(i) instanceof StringTag s ? s.value() : fallback;
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : list) out.add(t.copy());
        return out;
    }
}
