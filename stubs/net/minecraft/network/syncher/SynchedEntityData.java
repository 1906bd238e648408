// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The values an entity keeps in sync. Each value is defined once (with its default) by the
 * entity's {@code defineSynchedData}; {@link #set} stores a value and, when it changed, tells the
 * owner. No client/server tracking: the values live here only.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /** Gives the next id for a class, counting on from the ids its superclasses defined. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
                                                     EntityDataSerializer<T> serializer) {
        synchronized (ID_COUNTS) {
            int id;
            if (ID_COUNTS.containsKey(clazz)) {
                id = ID_COUNTS.get(clazz);
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    Integer n = ID_COUNTS.get(c);
                    if (n != null) {
                        id = n;
                        break;
                    }
                }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big: " + id);
            ID_COUNTS.put(clazz, id + 1);
            return serializer.createAccessor(id);
        }
    }

    private DataItem<?> item(EntityDataAccessor<?> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalStateException("Unknown data value id " + key.id() + " for " + entity);
        return item;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return ((DataItem<T>) item(key)).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = (DataItem<T>) item(key);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The values that differ from their defaults (what a newly tracking client would be sent). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items) {
            if (item != null && !item.isDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    /** One value as it would be sent. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        boolean isDefault() {
            return Objects.equals(initialValue, value);
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    /** Collects the definitions of one entity, then builds its data. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            for (DataItem<?> item : items) {
                if (item.accessor.id() == key.id()) {
                    throw new IllegalArgumentException("Duplicate id value for " + key.id());
                }
            }
            items.add(new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (DataItem<?> item : items) size = Math.max(size, item.accessor.id() + 1);
            DataItem<?>[] array = new DataItem<?>[size];
            for (DataItem<?> item : items) array[item.accessor.id()] = item;
            return new SynchedEntityData(entity, array);
        }
    }
}
