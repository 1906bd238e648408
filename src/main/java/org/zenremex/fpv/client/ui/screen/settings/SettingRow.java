/*
 * Lays out and drives the rows of a settings list. The base row draws a clipped label and optional
 * hint on the left and hands a right-hand box, sized by controlWidth, to the subclass's
 * renderControl. Toggle, Slider and Action read the setting through a supplier on every frame and
 * write it through a consumer, so a row keeps only Toggle's animation value and Slider's drag
 * flag. Mouse handlers rebuild the control geometry from x and w the same way rendering does, so
 * callers must pass the same row x and inner width to both, or hit areas drift from what is drawn.
 * A Slider drag runs mouseClicked, then mouseDragged, then mouseReleased.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * One row of the settings screen: a left-aligned label (plus an optional muted description), a
 * right-aligned control, and the interaction hooks a control needs. A Section is a header row.
 */
abstract class SettingRow {
    /**
     * Row height without a hint: one line of text centred in 24 pixels.
     */
    static final int PLAIN_HEIGHT = 24;
    /**
     * Row height with a hint: room for the label line and the hint line below it.
     */
    static final int HINT_HEIGHT = 34;

    protected final Component label;
    /**
     * Null means no hint; height() and render() both branch on that.
     */
    protected final Component hint;

    SettingRow(Component label, Component hint) {
        this.label = label;
        this.hint = hint;
    }

    int height() {
        return hint == null ? PLAIN_HEIGHT : HINT_HEIGHT;
    }

    /**
     * Rows return true by default; only Section opts out.
     */
    boolean hoverable() {
        return true;
    }

    /**
     * Control box is 44% of the row width, clamped to 96..170 with integer division: w=300 gives
     * 132, w=200 gives 88 and is raised to 96, w=500 gives 220 and is capped at 170.
     */
    static int controlWidth(int rowWidth) {
        return Math.max(96, Math.min(170, rowWidth * 44 / 100));
    }

    /** Render the label block, then delegate the control. {@code w} is the row's inner width. */
    void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
        // Text gets what the control and margins leave: w=300 gives 300-132-18 = 150 pixels.
        int textWidth = w - controlWidth(w) - 18;
        if (hint == null) {
            // A single line is centred: (24-8)/2 puts it 8 pixels below the row top.
            drawClipped(g, font, label, x + 8, y + (height() - 8) / 2, textWidth, -1512720);
        } else {
            drawClipped(g, font, label, x + 8, y + 7, textWidth, -1512720);
            drawClipped(g, font, hint, x + 8, y + 19, textWidth, -7499104);
        }
        // The control box ends 8 pixels before the row's right edge; Slider and Action repeat this
        // offset in their hit tests.
        renderControl(g, font, x + w - controlWidth(w) - 8, y, controlWidth(w), mouseX, mouseY, delta);
    }

    abstract void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta);

    /** {@code w} is the row's inner width. */
    boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
        // Defaults for rows without interaction; returning false means the event was not consumed.
        return false;
    }

    boolean mouseDragged(double mx, double my, int x, int w) {
        return false;
    }

    void mouseReleased() {
    }

    /**
     * No row in this file overrides keyPressed, listenMouse or stopListening.
     */
    boolean keyPressed(int keyCode, int scanCode) {
        return false;
    }

    boolean listenMouse(int button) {
        return false;
    }

    void stopListening() {
    }

    static void drawClipped(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int maxWidth, int color) {
        if (font.width(text) <= maxWidth) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // When the text is too wide, it is wrapped to the width minus the ellipsis (at least 10),
        // and only the first wrapped line is drawn, followed by the ellipsis.
        List<FormattedCharSequence> lines = font.split(text, Math.max(10, maxWidth - font.width("…")));
        // Splitting can yield no lines, in which case nothing is drawn.
        if (lines.isEmpty()) {
            return;
        }
        g.text(font, lines.get(0), x, y, color, false);
        g.text(font, "…", x + font.width(lines.get(0)), y, color, false);
    }

    /**
     * Shared UI click sound, played after a Toggle or Action changes something.
     */
    static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.6f));
    }

    /** A section header: bold accented title, a rule line after it, optional muted note. */
    static final class Section extends SettingRow {
        Section(Component label, Component hint) {
            super(label, hint);
        }

        @Override
        int height() {
            // Ten pixels taller than PLAIN_HEIGHT and HINT_HEIGHT, to leave room above the title.
            return hint == null ? 26 : 36;
        }

        @Override
        boolean hoverable() {
            return false;
        }

        @Override
        void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            int top = y + 12;
            // The title is drawn on a bold copy, so the original label component is not restyled.
            g.text(font, label.copy().withStyle(s -> s.withBold(true)), x + 2, top, -18637, false);
            // The rule starts 8 pixels past the bold title; measuring the bold copy keeps it clear
            // of the wider glyphs.
            int lineX = x + 8 + font.width(label.copy().withStyle(s -> s.withBold(true)));
            g.fill(lineX, top + 4, x + w, top + 5, -13947337);
            if (hint != null) {
                // The hint may use nearly the whole row width because a section has no control.
                drawClipped(g, font, hint, x + 2, top + 12, w - 4, -10854549);
            }
        }

        /**
         * Empty because Section overrides render() and never calls it.
         */
        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
        }
    }

    static final class Toggle extends SettingRow {
        private final BooleanSupplier getter;
        private final Consumer<Boolean> setter;
        /**
         * Knob position from 0 (off) to 1 (on); it starts at the current value, so no slide plays
         * when the screen opens.
         */
        private float anim;

        Toggle(Component label, Component hint, BooleanSupplier getter, Consumer<Boolean> setter) {
            super(label, hint);
            this.getter = getter;
            this.setter = setter;
            this.anim = getter.getAsBoolean() ? 1f : 0f;
        }

        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            boolean on = getter.getAsBoolean();
            // Eases anim toward its target by min(1, delta*0.5) each frame: from 0 with delta 1 it
            // goes 0.5, then 0.75; a delta of 2 or more snaps it.
            anim += ((on ? 1f : 0f) - anim) * Math.min(1f, delta * 0.5f);
            int pw = 24;
            int ph = 12;
            int px = x + w - pw;
            int py = y + (height() - ph) / 2;
            SettingsUi.pill(g, px, py, pw, ph, SettingsUi.blend(-13749957, -18637, anim));
            // The 8-pixel knob travels pw-12 = 12 pixels, from px+2 (off) to px+14 (on).
            int kx = px + 2 + Math.round((pw - 12) * anim);
            SettingsUi.pill(g, kx, py + 2, 8, 8, -723464);
            Component state = Component.translatable(on ? "options.on" : "options.off");
            // The on/off text sits 6 pixels left of the switch, right-aligned by its own width.
            g.text(font, state, px - 6 - font.width(state), py + 2, on ? -1512720 : -10854549, false);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
            // The mouse position is not tested, so any left click routed to this row flips the
            // value.
            if (button != 0) {
                return false;
            }
            setter.accept(!getter.getAsBoolean());
            SettingRow.click();
            return true;
        }
    }

    static final class Slider extends SettingRow {
        interface Format {
            String apply(double value);
        }

        private final double min;
        private final double max;
        private final double step;
        private final DoubleSupplier getter;
        private final DoubleConsumer setter;
        private final Format format;
        /**
         * Set by a click on the track and cleared only by mouseReleased; while it is set, drags
         * keep updating the value even off the track.
         */
        private boolean dragging;

        /**
         * Width of the value box at the right end of the control; the track takes the rest minus
         * 12 pixels.
         */
        private static final int VALUE_WIDTH = 42;

        Slider(Component label, Component hint, double min, double max, double step,
               DoubleSupplier getter, DoubleConsumer setter, Format format) {
            super(label, hint);
            this.min = min;
            this.max = max;
            this.step = step;
            this.getter = getter;
            this.setter = setter;
            this.format = format;
        }

        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            int trackX = x + 4;
            int trackW = w - VALUE_WIDTH - 12;
            int cy = y + height() / 2;
            // Fraction of the range, clamped to 0..1: min 0, max 10 and value 2.5 with trackW 100
            // give a fill of 25 pixels.
            double t = Math.max(0, Math.min(1, (getter.getAsDouble() - min) / (max - min)));
            int fillW = (int) Math.round(trackW * t);

            SettingsUi.rect(g, trackX, cy - 2, trackW, 4, -13749957);
            SettingsUi.rect(g, trackX, cy - 2, Math.max(2, fillW), 4, -18637);
            // The knob grows from 8 to 10 pixels while dragged or while the mouse is over the
            // track band, which is 4 pixels wider on each side.
            boolean hot = dragging || SettingsUi.inside(mouseX, mouseY, trackX - 4, y, trackW + 8, height());
            int knob = hot ? 10 : 8;
            SettingsUi.pill(g, trackX + fillW - knob / 2, cy - knob / 2, knob, knob, -723464);

            String value = format.apply(getter.getAsDouble());
            int vx = x + w - VALUE_WIDTH;
            SettingsUi.rect(g, vx, cy - 7, VALUE_WIDTH, 14, -14539475);
            g.text(font, value, vx + (VALUE_WIDTH - font.width(value)) / 2, cy - 4,
                    dragging ? -18637 : -1512720, false);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
            if (button != 0) {
                return false;
            }
            int cw = controlWidth(w);
            // Matches renderControl's trackX (control x + 4). For w=300, cw=132, the track starts
            // at x+164 and trackW is 78.
            int trackX = x + w - cw - 8 + 4;
            int trackW = cw - VALUE_WIDTH - 12;
            // Accepts clicks up to 6 pixels past either end of the track; only the horizontal
            // position is checked.
            if (mx < trackX - 6 || mx > trackX + trackW + 6) {
                return false;
            }
            dragging = true;
            apply(mx, trackX, trackW);
            return true;
        }

        @Override
        boolean mouseDragged(double mx, double my, int x, int w) {
            if (!dragging) {
                return false;
            }
            int cw = controlWidth(w);
            // Recomputes the track from the latest x and w instead of storing it from the click.
            apply(mx, x + w - cw - 8 + 4, cw - VALUE_WIDTH - 12);
            return true;
        }

        @Override
        void mouseReleased() {
            dragging = false;
        }

        private void apply(double mx, int trackX, int trackW) {
            // With trackX 164 and trackW 78, mx=180 gives t of about 0.205; with min 0, max 1 and
            // step 0.05 that is v 0.205, 4.1 steps, rounded to 4, so 0.2.
            double t = Math.max(0, Math.min(1, (mx - trackX) / trackW));
            double v = min + t * (max - min);
            // A step of 0 or less leaves the value continuous.
            if (step > 0) {
                v = Math.round(v / step) * step;
            }
            // Clamps again because rounding can leave the range: min 0.1 with step 0.3 rounds 0.1
            // down to 0, which is raised back to 0.1.
            v = Math.max(min, Math.min(max, v));
            // Skips the setter when the value would not change, so dragging within one step does
            // not write repeatedly.
            if (Math.abs(v - getter.getAsDouble()) > 1e-9) {
                setter.accept(v);
            }
        }
    }

    /** A small action button sized to its label. */
    static final class Action extends SettingRow {
        private final Component button;
        private final Runnable action;
        private final boolean danger;

        Action(Component label, Component hint, Component button, boolean danger, Runnable action) {
            super(label, hint);
            this.button = button;
            this.action = action;
            this.danger = danger;
        }

        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            // The button is the label width plus 20, but never wider than the control box.
            int bw = Math.min(w, font.width(button) + 20);
            int bx = x + w - bw;
            int by = y + (height() - 16) / 2;
            boolean hot = SettingsUi.inside(mouseX, mouseY, bx, by, bw, 16);
            SettingsUi.rect(g, bx, by, bw, 16, hot ? -13881287 : -14539475);
            SettingsUi.outline(g, bx, by, bw, 16, danger ? 1728012127 : -13947337);
            // Text is centred horizontally; by+4 puts the 8-pixel line in the middle of the
            // 16-pixel button.
            g.text(font, button, bx + (bw - font.width(button)) / 2, by + 4,
                    danger ? -41121 : -1512720, false);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
            if (button != 0) {
                return false;
            }
            int cw = controlWidth(w);
            // Measures with the client font because no font is passed here; the width must match
            // renderControl's for the hit area to line up.
            int bw = Math.min(cw, Minecraft.getInstance().font.width(this.button) + 20);
            // The button's right edge is x+w-8, the same as the control box end in render(); only
            // the horizontal position is checked.
            if (mx < x + w - 8 - bw || mx > x + w - 8) {
                return false;
            }
            action.run();
            SettingRow.click();
            return true;
        }
    }
}
