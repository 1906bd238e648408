/*
 * Standalone screen that edits one race gate at a fixed block position. The init method copies
 * size, yaw, pitch, offset and colour from the client block entity when one is loaded. It then
 * lays out four stepper rows and three buttons. Each change first updates the screen's own field,
 * then applies the same change to the client block entity if present, and finally sends a
 * RaceGateConfigPacket to the server. Drawing reads only the screen's fields, so every handler
 * must update them itself.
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
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.network.RaceGateConfigPacket;

/** Placement settings for a race gate. */
public class RaceGateScreen extends Screen {
    private static final int PANEL_W = 216;
    private static final int PANEL_H = 252;

    private final BlockPos pos;
    private final List<StepperRow> rows = new ArrayList<>();
    /**
     * These starting values are used only when no race gate entity is found at pos during init.
     */
    private int size = 5;
    private int yaw = 0;
    private int pitch = 0;
    private int offset = 0;
    private int color = RaceGateBlockEntity.PALETTE[0];
    /**
     * The left and top values are computed in init and then used for both layout and every draw
     * call.
     */
    private int left;
    private int top;

    public RaceGateScreen(BlockPos pos) {
        super(Component.translatable("screen.fpv.race_gate"));
        this.pos = pos;
    }

    /**
     * Looks the entity up on every call instead of keeping it, so it returns null if there is no
     * level or the block at pos is no longer a race gate. Every caller checks for null.
     */
    private RaceGateBlockEntity be() {
        if (Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(pos) instanceof RaceGateBlockEntity b) return b;
        return null;
    }

    @Override
    protected void init() {
        RaceGateBlockEntity be = be();
        if (be != null) {
            size = be.getSize();
            yaw = be.getYaw();
            pitch = be.getPitch();
            offset = be.getOffset();
            color = be.getColor();
        }
        // Init can run again, for example on resize, and without clearing, the row list would keep
        // the old plates beside the new ones.
        rows.clear();

        left = (this.width - PANEL_W) / 2;
        // The top is clamped to at least 4 px, so on a window shorter than 252 px the panel sticks
        // to the top instead of going above it.
        top = Math.max(4, (this.height - PANEL_H) / 2);
        int cx = left + 12;
        int cw = PANEL_W - 24;
        // Rows start 46 px down, below the title and the colour swatch (top+26 to top+40), and
        // then step 24 px apart.
        int y = top + 46;

        // Size and offset pass the target value, while yaw and pitch pass a 15 degree delta,
        // matching what their packets carry.
        addRow(cx, y, cw, "screen.fpv.race_size", () -> String.valueOf(size),
                () -> updateSize(size - 1), () -> updateSize(size + 1), "-", "+");
        y += 24;
        addRow(cx, y, cw, "screen.fpv.race_yaw", () -> yaw + "°",
                () -> updateYaw(-15), () -> updateYaw(15), "<", ">");
        y += 24;
        addRow(cx, y, cw, "screen.fpv.race_pitch", () -> pitch + "°",
                () -> updatePitch(-15), () -> updatePitch(15), "-", "+");
        y += 24;
        addRow(cx, y, cw, "screen.fpv.race_offset", () -> String.valueOf(offset),
                () -> updateOffset(offset - 1), () -> updateOffset(offset + 1), "-", "+");
        y += 28;

        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_color"),
                b -> updateColor()).bounds(cx, y, cw, 20).build());
        y += 24;
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.race_flip"),
                b -> flipNormal()).bounds(cx, y, cw, 20).build());

        // The Done button is pinned 30 px above the panel bottom, independent of where the rows
        // end.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                b -> onClose()).bounds(cx, top + PANEL_H - 30, cw, 20).build());
    }

    /**
     * Records the row for drawing and puts square buttons of side StepperRow.BUTTON at the minus
     * and plus positions the row computes.
     */
    private void addRow(int x, int y, int w, String key, Supplier<String> value,
                        Runnable minus, Runnable plus, String minusLabel, String plusLabel) {
        StepperRow row = new StepperRow(x, y, w, Component.translatable(key), value);
        rows.add(row);
        addRenderableWidget(Button.builder(Component.literal(minusLabel), b -> minus.run())
                .bounds(row.minusX(), y, StepperRow.BUTTON, StepperRow.BUTTON).build());
        addRenderableWidget(Button.builder(Component.literal(plusLabel), b -> plus.run())
                .bounds(row.plusX(), y, StepperRow.BUTTON, StepperRow.BUTTON).build());
    }

    // Action codes: 0 size, 1 color, 2 yaw, 3 pitch, 4 offset, 5 flip.
    private void send(int action, int value) {
        ClientPacketDistributor.sendToServer(new RaceGateConfigPacket(pos, action, value));
    }

    private void updateSize(int value) {
        // Clamps to 2..15, so a press of + at 15 stays at 15 and sends 15 again.
        size = Math.max(2, Math.min(15, value));
        RaceGateBlockEntity be = be();
        if (be != null) be.setSize(size);
        send(RaceGateConfigPacket.SET_SIZE, size);
    }

    private void updateYaw(int delta) {
        // The floorMod keeps the shown angle in 0..359, so 0 - 15 gives 345. The entity and the
        // server receive the delta, not the new angle.
        yaw = Math.floorMod(yaw + delta, 360);
        RaceGateBlockEntity be = be();
        if (be != null) be.adjustYaw(delta);
        send(RaceGateConfigPacket.ADJUST_YAW, delta);
    }

    private void updatePitch(int delta) {
        // Pitch is clamped to -90..90 here, but the raw delta is still passed on, even when the
        // shown value did not change.
        pitch = Math.max(-90, Math.min(90, pitch + delta));
        RaceGateBlockEntity be = be();
        if (be != null) be.adjustPitch(delta);
        send(RaceGateConfigPacket.ADJUST_PITCH, delta);
    }

    private void updateOffset(int value) {
        // Offset is clamped to 0..12, and the clamped value is sent, as with size.
        offset = Math.max(0, Math.min(12, value));
        RaceGateBlockEntity be = be();
        if (be != null) be.setOffset(offset);
        send(RaceGateConfigPacket.SET_OFFSET, offset);
    }

    private void updateColor() {
        // If the current colour is not in PALETTE, idx stays 0 and the next colour is PALETTE[1].
        // From the last entry the modulo wraps back to PALETTE[0].
        int idx = 0;
        for (int i = 0; i < RaceGateBlockEntity.PALETTE.length; i++) {
            if (RaceGateBlockEntity.PALETTE[i] == color) { idx = i; break; }
        }
        color = RaceGateBlockEntity.PALETTE[(idx + 1) % RaceGateBlockEntity.PALETTE.length];
        RaceGateBlockEntity be = be();
        if (be != null) be.cycleColor();
        // The server gets only the cycle action with value 0 and works out the next colour itself.
        send(RaceGateConfigPacket.CYCLE_COLOR, 0);
    }

    private void flipNormal() {
        // Flipping turns yaw by 180 and negates pitch: yaw 270 with pitch 30 becomes yaw 90 with
        // pitch -30.
        yaw = Math.floorMod(yaw + 180, 360);
        pitch = -pitch;
        RaceGateBlockEntity be = be();
        if (be != null) be.flipNormal();
        send(RaceGateConfigPacket.FLIP_NORMAL, 0);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        GuiPanels.panel(g, left, top, PANEL_W, PANEL_H);
        // OR-ing with 0xFF000000 sets full alpha, so the colour swatch is opaque whatever alpha
        // bits the palette value carries.
        GuiPanels.inset(g, left + 12, top + 26, PANEL_W - 24, 14, 0xFF000000 | color);
        for (StepperRow row : rows) row.drawPlate(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.centeredText(this.font, this.title, left + PANEL_W / 2, top + 10, 0xFFE0E0E8);
        for (StepperRow row : rows) row.drawText(g, this.font);

        // Hint lines start 58 px above the panel bottom and step 10 px, above the Done button at
        // 30 px from the bottom.
        int hintY = top + PANEL_H - 58;
        for (FormattedCharSequence line : this.font.split(
                Component.translatable("screen.fpv.race_gate_hint"), PANEL_W - 24)) {
            g.centeredText(this.font, line, left + PANEL_W / 2, hintY, 0xFF9EA2B0);
            hintY += 10;
        }
    }

    @Override
    public void onClose() {
        // Closing clears the current screen instead of going back to an earlier one.
        minecraft.gui.setScreen(null);
    }
}
