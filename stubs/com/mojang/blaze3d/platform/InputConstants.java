// Stand-in for the host (Mojang blaze3d), see README: only what the mod uses.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Input keys. Keyboard codes are USB-HID usage ids (a = 4 .. z = 29, 1 = 30 .. 0 = 39, Enter 40,
 * Esc 41, Backspace 42, Tab 43, Space 44, F1 = 58 .. F12 = 69, Page Up 75, Page Down 78, arrows
 * 79-82, left Ctrl/Shift/Alt 224-226, right 228-230). Mouse buttons count from 0.
 */
public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    /** Keys held right now, fed by the host's keyboard handling ({@link #setKeyDown}). */
    private static final Set<Integer> HELD = new HashSet<>();

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public static boolean isKeyDown(int keyCode) {
        // Reads a set that only setKeyDown fills, where the game asks the window system whether
        // the key is held.
        return HELD.contains(keyCode);
    }

    public static void setKeyDown(int keyCode, boolean down) {
        if (down) HELD.add(keyCode);
        else HELD.remove(keyCode);
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    /** One key or button; interned per type and value, so keys compare by identity too. */
    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            if (value < 0) return "key.keyboard.unknown";
            return type.prefix + "." + shortName().toLowerCase(Locale.ROOT).replace(' ', '.');
        }

        public Component getDisplayName() {
            // A plain literal here, where the game gives a translatable name for the key.
            return Component.literal(value < 0 ? "Not bound" : shortName());
        }

        private String shortName() {
            // Mouse names come out as key.mouse.button.N, where the game names the first three
            // buttons key.mouse.left, key.mouse.right and key.mouse.middle.
            if (type == Type.MOUSE) return "Button " + (value + 1);
            if (value >= 4 && value <= 29) return String.valueOf((char) ('A' + value - 4));
            if (value >= 30 && value <= 38) return String.valueOf((char) ('1' + value - 30));
            if (value >= 58 && value <= 69) return "F" + (value - 57);
            return switch (value) {
                case 39 -> "0";
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                case 45 -> "-";
                case 46 -> "=";
                case 47 -> "[";
                case 48 -> "]";
                case 75 -> "Page Up";
                case 78 -> "Page Down";
                case 79 -> "Right";
                case 80 -> "Left";
                case 81 -> "Down";
                case 82 -> "Up";
                case 88 -> "Keypad Enter";
                case 224 -> "Left Control";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                case 228 -> "Right Control";
                case 229 -> "Right Shift";
                case 230 -> "Right Alt";
                default -> "Key " + value;
            };
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
