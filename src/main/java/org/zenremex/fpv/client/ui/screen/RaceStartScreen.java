/*
 * Two-column screen for a race start block. The left column holds lap, size, yaw, pitch and offset
 * steppers plus colour, flip, mark and Done buttons. The right column shows the route's gate count
 * and the results list, re-read from the client block entity every frame. Most changes update the
 * screen's field, apply the same change to the client entity if it is loaded, and send a
 * RaceStartConfigPacket. Laps are the exception: only the field and the packet change. The Mark
 * button hands pos to RaceMarkingClient and closes the screen.
 */
package org.zenremex.fpv.client.ui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.zenremex.fpv.client.RaceMarkingClient;
import org.zenremex.fpv.network.RaceStartConfigPacket;

/** Settings for the race start block, with its results list. */
public class RaceStartScreen extends Screen {
    /**
     * Both columns are COL_W wide: margins 12 + 164 + 12 + 164 + 12 add up to PANEL_W, 364, so the
     * right column starts at left + 188.
     */
    private static final int COL_W = 164;
    private static final int PANEL_W = 364;
    private static final int PANEL_H = 272;

    private final BlockPos pos;
    private final List<StepperRow> rows = new ArrayList<>();
    /**
     * These defaults are used only when no race start entity is found at pos during init.
     */
    private int laps = 3;
    private int color = RaceStartBlockEntity.DEFAULT_START_COLOR;
    private int size = 6;
    private int yaw = 0;
    private int pitch = 0;
    private int offset = 0;
    private int left;
    private int top;

    public RaceStartScreen(BlockPos pos) {
        super(Component.translatable("screen.fpv.race_start"));
        this.pos = pos;
    }

    /**
     * Looks the entity up on every call, so it returns null when there is no level or the block
     * has changed. The drawing code and the handlers all check for null.
     */
    private RaceStartBlockEntity be() {
        if (Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(pos) instanceof RaceStartBlockEntity b) return b;
        return null;
    }

    @Override
    protected void init() {
        RaceStartBlockEntity be = be();
        if (be != null) {
            laps = be.getLaps();
            color = be.getColor();
            size = be.getSize();
            yaw = be.getYaw();
            pitch = be.getPitch();
            offset = be.getOffset();
        }
        // Clearing the rows stops plates from piling up when init runs again.
        rows.clear();

        left = (this.width - PANEL_W) / 2;
        top = Math.max(4, (this.height - PANEL_H) / 2);
        int lx = left + 12;
        // The rx value repeats the right-column start computed in both draw methods; all three
        // must change together.
        int rx = left + 24 + COL_W;
        int y = top + 46;

        // The laps row passes a ±1 delta to changeLaps, while size and offset pass the target
        // value.
        addRow(lx, y, "screen.fpv.race_laps", () -> String.valueOf(laps),
                () -> changeLaps(-1), () -> changeLaps(1), "-", "+");
        y += 24;
        addRow(lx, y, "screen.fpv.race_size", () -> String.valueOf(size),
                () -> changeSize(size - 1), () -> changeSize(size + 1), "-", "+");
        y += 24;
        addRow(lx, y, "screen.fpv.race_yaw", () -> yaw + "°",
                () -> changeYaw(-15), () -> changeYaw(15), "<", ">");
        y += 24;
        addRow(lx, y, "screen.fpv.race_pitch", () -> pitch + "°",
                () -> changePitch(-15), () -> changePitch(15), "-", "+");
        y += 24;
        addRow(lx, y, "screen.fpv.race_offset", () -> String.valueOf(offset),
                () -> changeOffset(offset - 1), () -> changeOffset(offset + 1), "-", "+");
        y += 28;

        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_start_color"),
                b -> changeColor()).bounds(lx, y, COL_W, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_flip"),
                b -> flipNormal()).bounds(lx, y, COL_W, 20).build());
        y += 24;
        // Marking starts with the block position first, and only then is the screen closed.
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_mark"), b -> {
            RaceMarkingClient.startMarking(pos);
            onClose();
        }).bounds(lx, y, COL_W, 20).build());

        // The Clear button sends the current lap count with the boolean set to true, while
        // changeLaps sends the same form with false. It sits in the right column, on the same row
        // as Done.
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_clear"),
                b -> ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, laps, true)))
                .bounds(rx, top + PANEL_H - 30, COL_W, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                b -> onClose()).bounds(lx, top + PANEL_H - 30, COL_W, 20).build());
    }

    private void addRow(int x, int y, String key, Supplier<String> value,
                        Runnable minus, Runnable plus, String minusLabel, String plusLabel) {
        StepperRow row = new StepperRow(x, y, COL_W, Component.translatable(key), value);
        rows.add(row);
        addRenderableWidget(Button.builder(Component.literal(minusLabel), b -> minus.run())
                .bounds(row.minusX(), y, StepperRow.BUTTON, StepperRow.BUTTON).build());
        addRenderableWidget(Button.builder(Component.literal(plusLabel), b -> plus.run())
                .bounds(row.plusX(), y, StepperRow.BUTTON, StepperRow.BUTTON).build());
    }

    private void changeLaps(int d) {
        // Laps are clamped to 1..50, so 50 + 1 stays 50. Unlike the other controls, this leaves
        // the client block entity untouched.
        laps = Math.max(1, Math.min(50, laps + d));
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, laps, false));
    }

    /**
     * The entity's colour is cycled first. The screen then finds the current colour in
     * RaceGateBlockEntity.PALETTE; if the starting DEFAULT_START_COLOR is not there, idx stays 0
     * and the next colour shown is PALETTE[1].
     */
    private void changeColor() {
        RaceStartBlockEntity be = be();
        if (be != null) be.cycleColor();
        int idx = 0;
        for (int i = 0; i < RaceGateBlockEntity.PALETTE.length; i++) {
            if (RaceGateBlockEntity.PALETTE[i] == color) { idx = i; break; }
        }
        color = RaceGateBlockEntity.PALETTE[(idx + 1) % RaceGateBlockEntity.PALETTE.length];
        // The four-argument packet carries laps, false, and true, with the last argument as the
        // colour flag.
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, laps, false, true));
    }

    private void changeSize(int value) {
        // Size is clamped to 2..15 and sent as an absolute value with the SET_SIZE action.
        size = Math.max(2, Math.min(15, value));
        RaceStartBlockEntity be = be();
        if (be != null) be.setSize(size);
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, RaceStartConfigPacket.SET_SIZE, size));
    }

    private void changeYaw(int delta) {
        // Yaw wraps into 0..359 on screen, for example 350 + 15 gives 5, while the entity and the
        // server get the raw delta.
        yaw = Math.floorMod(yaw + delta, 360);
        RaceStartBlockEntity be = be();
        if (be != null) be.adjustYaw(delta);
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, RaceStartConfigPacket.ADJUST_YAW, delta));
    }

    private void changePitch(int delta) {
        // Pitch is clamped to ±90 on screen, but the unclamped delta still goes to the entity and
        // the server.
        pitch = Math.max(-90, Math.min(90, pitch + delta));
        RaceStartBlockEntity be = be();
        if (be != null) be.adjustPitch(delta);
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, RaceStartConfigPacket.ADJUST_PITCH, delta));
    }

    private void changeOffset(int value) {
        // Offset is clamped to 0..12 and sent as an absolute value.
        offset = Math.max(0, Math.min(12, value));
        RaceStartBlockEntity be = be();
        if (be != null) be.setOffset(offset);
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, RaceStartConfigPacket.SET_OFFSET, offset));
    }

    private void flipNormal() {
        // Flipping turns yaw by 180 and negates pitch, e.g. yaw 0 with pitch -45 becomes yaw 180
        // with pitch 45.
        yaw = Math.floorMod(yaw + 180, 360);
        pitch = -pitch;
        RaceStartBlockEntity be = be();
        if (be != null) be.flipNormal();
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(pos, RaceStartConfigPacket.FLIP_NORMAL, 0));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int rx = left + 24 + COL_W;
        GuiPanels.panel(g, left, top, PANEL_W, PANEL_H);
        // The colour swatch is forced opaque by OR-ing with full alpha.
        GuiPanels.inset(g, left + 12, top + 26, COL_W, 14, 0xFF000000 | color);
        // The results inset is PANEL_H - 62 = 210 px tall, from top+26 to top+236.
        GuiPanels.inset(g, rx, top + 26, COL_W, PANEL_H - 62, 0xFF1B1B22);
        for (StepperRow row : rows) row.drawPlate(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int rx = left + 24 + COL_W;

        g.centeredText(this.font, this.title, left + PANEL_W / 2, top + 10, 0xFFE0E0E8);
        for (StepperRow row : rows) row.drawText(g, this.font);

        // Results panel
        RaceStartBlockEntity be = be();
        // With no entity the route shows 0 gates and the list is empty, so the "no results" line
        // is drawn.
        int gates = be != null ? be.getRouteSize() : 0;
        g.text(this.font, Component.translatable("screen.fpv.race_results"),
                rx + 6, top + 32, 0xFFFFD040, false);
        g.text(this.font, Component.translatable("screen.fpv.race_route_size", gates),
                rx + 6, top + 44, 0xFF9EA2B0, false);
        // A 1 px divider separates the header from the list.
        g.fill(rx + 6, top + 56, rx + COL_W - 6, top + 57, 0xFF3C3C46);
        List<RaceStartBlockEntity.Result> results =
                be != null ? be.getResults() : List.<RaceStartBlockEntity.Result>of();
        int y = top + 62;
        // A row is drawn only if its 10 px fit above bottom. With 11 px steps from top + 62, at
        // most 15 results appear.
        int bottom = top + PANEL_H - 38;
        if (results.isEmpty()) {
            g.text(this.font, Component.translatable("screen.fpv.race_no_results"),
                    rx + 6, y, 0xFF888888, false);
        } else {
            int rank = 1;
            for (RaceStartBlockEntity.Result r : results) {
                if (y + 10 > bottom) break;
                // The first entry is drawn in gold and the rest in grey; ranks follow the order
                // getResults returns.
                int col = rank == 1 ? 0xFFFFE860 : 0xFFCCCCCC;
                String name = r.player();
                // Names wider than 86 px are cut to 80 px and given "..", leaving room for the
                // rank and time columns.
                if (this.font.width(name) > 86) {
                    name = this.font.plainSubstrByWidth(name, 80) + "..";
                }
                g.text(this.font, rank + ".", rx + 6, y, col, false);
                g.text(this.font, name, rx + 22, y, col, false);
                String time = RaceStartBlockEntity.formatTime(r.timeTicks());
                // Times are right-aligned 6 px inside the column's right edge.
                g.text(this.font, time, rx + COL_W - 6 - this.font.width(time), y, col, false);
                rank++;
                y += 11;
            }
        }
    }

    @Override
    public void onClose() {
        // Closing clears the current screen; the mark button also closes it this way after
        // starting marking.
        minecraft.gui.setScreen(null);
    }
}
