// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named action bound to a key (USB-HID usage id) with an optional modifier. The host's input
 * handling calls {@link #set} for each key press and release; a press also counts one click that
 * {@link #consumeClick} hands out.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey) && keyModifier == KeyModifier.NONE;
    }

    public void setToDefault() {
        setKeyModifierAndCode(KeyModifier.NONE, defaultKey);
    }

    /** Rebinds; the key lookup only follows after {@link #resetMapping()}. */
    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
    }

    public Component getTranslatedKeyMessage() {
        if (keyModifier == KeyModifier.NONE) return key.getDisplayName();
        String mod = switch (keyModifier) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            default -> "";
        };
        return Component.literal(mod + " + " + key.getDisplayName().getString());
    }

    public boolean isDown() {
        return down;
    }

    /** Sets the held state; going from up to down counts one click. */
    public void setDown(boolean value) {
        if (value && !down) clickCount++;
        down = value;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** True when the key event is this mapping's keyboard key with its modifier. */
    public boolean matches(KeyEvent event) {
        if (isUnbound() || key.getType() != InputConstants.Type.KEYBOARD || key.getValue() != event.key()) {
            return false;
        }
        return switch (keyModifier) {
            case NONE -> true;
            case SHIFT -> (event.modifiers() & KeyEvent.MOD_SHIFT) != 0;
            case CONTROL -> (event.modifiers() & KeyEvent.MOD_CONTROL) != 0;
            case ALT -> (event.modifiers() & KeyEvent.MOD_ALT) != 0;
        };
    }

    /** Rebuilds the key lookup from every mapping's current key. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    /** Host input: a key went down or up; updates every mapping bound to it whose modifier is held. */
    public static void set(InputConstants.Key key, boolean down) {
        if (key.getType() == InputConstants.Type.KEYBOARD) InputConstants.setKeyDown(key.getValue(), down);
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) {
            if (!down || m.keyModifier.isActive()) m.setDown(down);
        }
    }

    /** Releases every key, as the game does when focus changes. */
    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) {
            m.down = false;
            m.clickCount = 0;
        }
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = new Category(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category INVENTORY = new Category(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
    }
}
