// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

/** A modifier key a mapping may require; active while one of its keys is held. */
public enum KeyModifier {
    CONTROL(224, 228),
    SHIFT(225, 229),
    ALT(226, 230),
    NONE();

    private final int[] codes;

    KeyModifier(int... codes) {
        this.codes = codes;
    }

    public boolean isActive() {
        if (this == NONE) return true;
        for (int c : codes) if (InputConstants.isKeyDown(c)) return true;
        return false;
    }

    /** True when the key is one of the modifier keys themselves. */
    public static boolean isKeyCodeModifier(InputConstants.Key key) {
        if (key.getType() != InputConstants.Type.KEYBOARD) return false;
        for (KeyModifier m : values()) for (int c : m.codes) if (c == key.getValue()) return true;
        return false;
    }

    /** The modifiers held right now, in the order CONTROL, SHIFT, ALT. */
    public static List<KeyModifier> getActiveModifiers() {
        List<KeyModifier> out = new ArrayList<>();
        for (KeyModifier m : values()) if (m != NONE && m.isActive()) out.add(m);
        return out;
    }
}
