/*
 * Draws race status from ClientRaceState each frame. A recorded finish (finishTicks non-negative)
 * takes priority: only the banner is drawn and the live readout is skipped. Otherwise nothing is
 * drawn unless a race is active. Elapsed ticks are level game time minus the start time, formatted
 * by RaceStartBlockEntity.formatTime.
 */
package org.zenremex.fpv.client.ui.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.zenremex.fpv.client.ClientRaceState;

/** Timed race overlay: timer, lap/laps, gate count, finish banner. */
final class RaceHud {

    private static Minecraft mc() { return Minecraft.getInstance(); }

    private RaceHud() {}

    static void render(GuiGraphicsExtractor g, int width, int height) {
        Font font = mc().font;
        int finishTicks = ClientRaceState.finishTicks();
        if (finishTicks >= 0) {
            String s = "FINISH  "
                    + RaceStartBlockEntity.formatTime(finishTicks);
            g.centeredText(font, s, width / 2, (int) (height * 0.16f), 0xFFFFD040);
            return;
        }

        if (!ClientRaceState.active()) {
            return;
        }

        long start = ClientRaceState.startTime();
        // With no level, now falls back to start and the timer shows zero. The max keeps a start
        // time in the future from producing a negative time.
        long now = mc().level != null ? mc().level.getGameTime() : start;
        int elapsed = (int) Math.max(0, now - start);
        // The rows are right-aligned at MARGIN, start at 12% of screen height, and are spaced 11
        // px apart.
        int x = width - HudWidgets.MARGIN;
        int y = (int) (height * 0.12f);
        String t = "TIME " + RaceStartBlockEntity.formatTime(elapsed);
        g.text(font, t, x - font.width(t), y, 0xFF40FF40);
        String lap = "LAP " + ClientRaceState.lap() + "/" + ClientRaceState.laps();
        g.text(font, lap, x - font.width(lap), y + 11, 0xFFFFFFFF);
        int hit = ClientRaceState.gatesHit();
        int total = ClientRaceState.gatesTotal();
        // The gate row appears only when the course reports gates. It is amber while gates remain,
        // e.g. 3/5, and green once hit reaches total.
        if (total > 0) {
            String gate = "GATE " + hit + "/" + total;
            g.text(font, gate, x - font.width(gate), y + 22,
                    hit >= total ? 0xFF40FF40 : 0xFFFFC040);
        }
    }
}
