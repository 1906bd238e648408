// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config spec: its values, each with a path, a default and a validity test. The values read
 * from a TOML file once {@link #load} has run; a value read before that throws.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads the file (written with defaults when missing); invalid or missing values get their default. */
    public void load(Path path) {
        CommentedFileConfig cfg = CommentedFileConfig.builder(path).sync().preserveInsertionOrder().build();
        cfg.load();
        for (ConfigValue<?> v : values) {
            Object raw = cfg.get(v.path);
            Object read = v.convert(raw);
            if (read == null) {
                cfg.set(v.path, v.defaultValue);
            }
            if (v.comment != null) cfg.setComment(v.path, v.comment);
        }
        file = cfg;
        cfg.save();
    }

    /** Writes the current values to the file. */
    public void save() {
        if (file != null) file.save();
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * A pending comment is not used here: it stays set and goes to the next value defined,
         * whereas NeoForge puts a comment given before push on the pushed section itself.
         */
        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(section);
            p.add(name);
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, o -> o != null && defaultValue.getClass().isInstance(o)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> defaultValue, Predicate<Object> elementValid) {
            List<String> p = new ArrayList<>(section);
            p.addAll(name);
            return add(new ConfigValue<>(p, defaultValue.get(), o -> o instanceof List<?> l && l.stream().allMatch(elementValid)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final Predicate<Object> valid;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        /** The file's value in this value's type, or null when it is missing or invalid. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return valid.test(raw) ? (T) raw : null;
        }

        @Override
        public T get() {
            if (spec == null || spec.file == null) {
                throw new IllegalStateException("config value " + String.join(".", path) + " read before its config loaded");
            }
            // Every call reads the file again and checks the value, so a set or an edited file
            // shows at once; NeoForge instead caches the value after the first read and drops it
            // on set or reload.
            T v = convert(spec.file.get(path));
            return v == null ? defaultValue : v;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            if (spec == null || spec.file == null) {
                throw new IllegalStateException("config value " + String.join(".", path) + " set before its config loaded");
            }
            spec.file.set(path, value);
        }

        public List<String> getPath() {
            return path;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return valid.test(raw) ? ((Number) raw).intValue() : null;
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        /** A whole number in the file reads as a decimal. */
        @Override
        Double convert(Object raw) {
            return valid.test(raw) ? ((Number) raw).doubleValue() : null;
        }

        public double getAsDouble() {
            return get();
        }
    }
}
