/*
 * Edits a vanilla KeyMapping in place. A left click on the chip starts listening and registers the
 * row with the host. The next key, through keyPressed, or mouse button, through listenMouse,
 * becomes the binding together with the held modifier, and listening ends. A right click on the
 * chip unbinds the mapping, and a reset button, shown only while the binding differs from its
 * default, restores the default. Every change goes through apply, which rebuilds the game's key
 * lookup and saves the options. conflicts checks the mapping against the peers list, and the chip
 * is drawn red when it returns true.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.settings.KeyModifier;

/** A vanilla key binding, edited with click-then-press. */
final class KeyBindRow extends SettingRow {
    private static final int RESET_WIDTH = 16;

    private final KeyMapping key;
    /**
     * Mappings checked by conflicts; the row's own mapping may be among them and is skipped by
     * identity.
     */
    private final List<KeyMapping> peers;
    private final Consumer<SettingRow> listenHost;
    private boolean listening;

    KeyBindRow(Component label, Component hint, KeyMapping key, List<KeyMapping> peers,
            Consumer<SettingRow> listenHost) {
        super(label, hint);
        this.key = key;
        this.peers = peers;
        this.listenHost = listenHost;
    }

    /** Another of the peer mappings holds this exact key+modifier combination. */
    boolean conflicts() {
        // Unbound mappings never conflict, so several cleared bindings are not flagged.
        if (key.isUnbound()) return false;
        for (KeyMapping other : peers) {
            // Both the key and the modifier must match, so a key bound with a modifier does not
            // clash with the same key bound alone.
            if (other != key && !other.isUnbound() && other.getKey().equals(key.getKey())
                    && other.getKeyModifier() == key.getKeyModifier()) {
                return true;
            }
        }
        return false;
    }

    @Override
    void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
        // The chip leaves a 4-pixel gap before the reset button slot.
        int chipW = w - RESET_WIDTH - 4;
        int by = y + (height() - 16) / 2;
        boolean hot = SettingsUi.inside(mouseX, mouseY, x, by, chipW, 16);
        SettingsUi.rect(g, x, by, chipW, 16, !hot && !listening ? 0xFF22252D : 0xFF2C3039);

        boolean conflict = conflicts();
        Component text;
        int color;
        if (listening) {
            boolean pulse = Util.getMillis() / 400 % 2 == 0;
            SettingsUi.outline(g, x, by, chipW, 16, pulse ? 0xFFFFB733 : 0x88FFB733);
            // While listening, the current binding is shown between markers.
            text = Component.literal("> ").append(key.getTranslatedKeyMessage()).append(" <");
            color = 0xFFFFB733;
        } else {
            SettingsUi.outline(g, x, by, chipW, 16, conflict ? 0x99FF5F5F : 0xFF2B2E37);
            text = key.isUnbound() ? Component.translatable("settings.fpv.key_unbound") : key.getTranslatedKeyMessage();
            color = key.isUnbound() ? 0xFF5A5F6B : (conflict ? 0xFFFF5F5F : 0xFFE8EAF0);
        }
        int textW = font.width(text);
        // Text wider than the chip less 4 pixels of padding on each side is clipped; shorter text
        // is centred.
        if (textW > chipW - 8) {
            drawClipped(g, font, text, x + 4, by + 4, chipW - 8, color);
        } else {
            g.text(font, text, x + (chipW - textW) / 2, by + 4, color, false);
        }

        // The reset button appears only for a changed binding; mouseClicked checks isDefault as
        // well, so the empty slot cannot be clicked.
        if (!key.isDefault()) {
            int rx = x + w - RESET_WIDTH;
            boolean resetHot = SettingsUi.inside(mouseX, mouseY, rx, by, RESET_WIDTH, 16);
            SettingsUi.rect(g, rx, by, RESET_WIDTH, 16, resetHot ? 0xFF2C3039 : 0xFF22252D);
            g.text(font, "↺", rx + (RESET_WIDTH - font.width("↺")) / 2, by + 4,
                    resetHot ? 0xFFFFB733 : 0xFF8D92A0, false);
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
        int cw = controlWidth(w);
        int cx = x + w - cw - 8;
        int chipW = cw - RESET_WIDTH - 4;
        // The reset area sits to the right of the chip, so it is tested before the chip bounds
        // check rejects clicks there.
        if (button == 0 && !key.isDefault() && mx >= cx + cw - RESET_WIDTH && mx <= cx + cw) {
            key.setToDefault();
            apply();
            click();
            return true;
        }
        if (mx < cx || mx > cx + chipW) return false;
        if (button == 0) {
            listening = true;
            listenHost.accept(this);
            click();
            return true;
        }
        if (button == 1) {
            // A right click unbinds the mapping without starting to listen.
            bind(KeyModifier.NONE, InputConstants.UNKNOWN);
            return true;
        }
        return false;
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode) {
        if (!listening) return false;
        // Escape unbinds
        if (keyCode == 41) {
            bind(KeyModifier.NONE, InputConstants.UNKNOWN);
        } else {
            InputConstants.Key pressed = InputConstants.getKey(new KeyEvent(keyCode, scanCode, 0));
            // A modifier key pressed on its own is bound with no modifier, so it is not combined
            // with itself.
            KeyModifier modifier = KeyModifier.isKeyCodeModifier(pressed) ? KeyModifier.NONE : activeModifier();
            bind(modifier, pressed);
        }
        stopListening();
        return true;
    }

    @Override
    boolean listenMouse(int button) {
        if (!listening) return false;
        // The mouse button becomes a MOUSE-type key, combined with whatever modifier is held.
        bind(activeModifier(), InputConstants.Type.MOUSE.getOrCreate(button));
        stopListening();
        return true;
    }

    @Override
    void stopListening() {
        if (!listening) return;
        listening = false;
        listenHost.accept(null);
    }

    private static KeyModifier activeModifier() {
        // When several modifiers are held, only the first returned by getActiveModifiers is used.
        return KeyModifier.getActiveModifiers().stream().findFirst().orElse(KeyModifier.NONE);
    }

    private void bind(KeyModifier modifier, InputConstants.Key input) {
        key.setKeyModifierAndCode(modifier, input);
        apply();
    }

    /** Rebuilds the key lookup and saves the options. */
    private void apply() {
        Minecraft mc = Minecraft.getInstance();
        // The lookup is rebuilt so the new binding takes effect at once; the save writes it to the
        // options file.
        KeyMapping.resetMapping();
        mc.options.save();
    }
}
