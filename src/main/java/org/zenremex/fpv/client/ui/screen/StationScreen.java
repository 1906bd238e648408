/*
 * Lists the codes stored on the control station block entity at pos and lets the player fly one,
 * remove one, or add a new six-digit code. The codes are read from the client-side block entity on
 * every call to codes(), so an empty list is shown when the level or block entity is missing. init
 * lays out one row per code and records each row's top edge in rowY, and the background and text
 * passes then draw from rowY. Adding or removing a code sends a StationCodesPacket to the server
 * and also changes the local block entity at once; rebuildWidgets then redoes the layout.
 */
package org.zenremex.fpv.client.ui.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.zenremex.fpv.block.entity.ControlStationBlockEntity;
import org.zenremex.fpv.network.StartRemoteControlPacket;
import org.zenremex.fpv.network.StationCodesPacket;

/** The control station's code list: fly or remove each stored code, or add a new one. */
public class StationScreen extends Screen {

    /**
     * Panel width in GUI pixels; every x position in init and the draw passes is an offset from
     * left within this width.
     */
    private static final int PANEL_W = 232;
    private static final int ROW_H = 22;

    private final BlockPos pos;
    private EditBox codeBox;
    private int left;
    private int top;
    private int panelH;
    private int listY;
    /**
     * Top edge of each code row as laid out by init; the draw passes reuse it so panels and text
     * line up with the buttons.
     */
    private final List<Integer> rowY = new ArrayList<>();

    public StationScreen(BlockPos pos) {
        super(Component.translatable("screen.fpv.station"));
        this.pos = pos;
    }

    private List<String> codes() {
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof ControlStationBlockEntity be) {
            return be.getCodes();
        }
        return List.of();
    }

    @Override
    protected void init() {
        List<String> codes = codes();
        // At least one row is reserved so the empty-list message has space; the loop's extra ROW_H
        // when codes is empty keeps the later widgets in step with this.
        int rows = Math.max(codes.size(), 1);
        // Header 44, the list, a 12 gap, 26 for the code entry row, 12, the 20-high Done button
        // and a 12 bottom margin; with two codes that is 44+44+12+26+12+20+12 = 170.
        panelH = 44 + rows * ROW_H + 12 + 26 + 12 + 20 + 12;
        left = (this.width - PANEL_W) / 2;
        top = (this.height - panelH) / 2;
        listY = top + 44;

        rowY.clear();
        int y = listY;
        for (String code : codes) {
            rowY.add(y);
            // Each button's lambda captures its own code string, so it acts on that code rather
            // than on a row index.
            this.addRenderableWidget(Button.builder(
                    Component.translatable("screen.fpv.station_fly"),
                    b -> fly(code)).bounds(left + PANEL_W - 96, y, 60, 20).build());
            this.addRenderableWidget(Button.builder(
                    Component.literal("✕"),
                    b -> removeCode(code)).bounds(left + PANEL_W - 32, y, 20, 20).build());
            y += ROW_H;
        }
        if (codes.isEmpty()) {
            y += ROW_H;
        }

        y += 12;
        codeBox = new EditBox(this.font, left + 12, y, 144, 20, Component.empty());
        // The box takes at most six characters, and addCode accepts exactly six, so shorter input
        // is ignored.
        codeBox.setMaxLength(6);
        codeBox.setResponder(s -> {
            // Non-digits are stripped as they are typed or pasted, so "a1b2" becomes "12"; the
            // value that setValue writes back matches \d* and is left alone.
            if (!s.matches("\\d*")) codeBox.setValue(s.replaceAll("\\D", ""));
        });
        codeBox.setHint(Component.translatable("screen.fpv.station_code_hint"));
        this.addRenderableWidget(codeBox);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.fpv.station_add"),
                b -> addCode()).bounds(left + PANEL_W - 68, y, 56, 20).build());

        // Placed at top + panelH - 32, which leaves the 20-high button above the 12-pixel bottom
        // margin counted in panelH.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 56, top + panelH - 32, 120, 20).build());
    }

    private void fly(String code) {
        ClientPacketDistributor.sendToServer(new StartRemoteControlPacket(code));
        // The screen closes once the start request is sent.
        onClose();
    }

    private void addCode() {
        String code = codeBox.getValue();
        if (code.length() != 6) return;
        ClientPacketDistributor.sendToServer(new StationCodesPacket(pos, code, true));
        // The local copy is updated straight away so that the rebuild right after it already shows
        // the new row.
        if (minecraft.level.getBlockEntity(pos) instanceof ControlStationBlockEntity be) be.addCode(code);
        // rebuildWidgets clears the widgets and runs init again, so rows, rowY and panel height
        // follow the new code count.
        rebuildWidgets();
    }

    private void removeCode(String code) {
        ClientPacketDistributor.sendToServer(new StationCodesPacket(pos, code, false));
        if (minecraft.level.getBlockEntity(pos) instanceof ControlStationBlockEntity be) be.removeCode(code);
        rebuildWidgets();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter or keypad Enter in the code box adds the code
        if ((keyCode == 40 || keyCode == 88) && codeBox.isFocused()) {
            addCode();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        GuiPanels.panel(g, left, top, PANEL_W, panelH);
        List<String> codes = codes();
        int rows = Math.max(codes.size(), 1);
        // Dark backing behind the whole list, starting 6 pixels above the first row.
        GuiPanels.inset(g, left + 8, listY - 6, PANEL_W - 16, rows * ROW_H + 6, 0xFF1B1B22);
        for (int y : rowY) {
            // Each row plate is PANEL_W - 108 = 124 wide starting at left + 12, so it ends at left
            // + 136, exactly where the Fly button begins (PANEL_W - 96).
            GuiPanels.inset(g, left + 12, y, PANEL_W - 108, 20, 0xFF15151B);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        List<String> codes = codes();
        g.centeredText(this.font, this.title, left + PANEL_W / 2, top + 12, 0xFFE0E0E8);
        g.centeredText(this.font, Component.translatable("screen.fpv.station_hint"),
                left + PANEL_W / 2, top + 26, 0xFF9EA2B0);
        // The smaller of the two sizes is used because codes is read fresh each frame while rowY
        // dates from the last init, so the two can differ in length.
        for (int i = 0; i < Math.min(rowY.size(), codes.size()); i++) {
            g.text(this.font, codes.get(i), left + 20, rowY.get(i) + 6, 0xFFFFB733, false);
        }
        if (codes.isEmpty()) {
            g.centeredText(this.font, Component.translatable("screen.fpv.station_empty"),
                    left + PANEL_W / 2, listY + 6, 0xFF9EA2B0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
