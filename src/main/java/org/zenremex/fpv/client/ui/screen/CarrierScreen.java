/*
 * Draws the carrier plane's cargo screen: a standard panel with six tray slots above the player
 * inventory. A fill bar and a text label both show the menu's loaded mass against
 * CarrierPlaneEntity.MAX_PAYLOAD_MASS.
 */
package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.zenremex.fpv.entity.CarrierPlaneEntity;
import org.zenremex.fpv.menu.CarrierMenu;

public class CarrierScreen extends AbstractContainerScreen<CarrierMenu> {
    /**
     * Only the first six menu slots are framed here; the rest get no slot art.
     */
    private static final int SLOTS = 6;

    public CarrierScreen(CarrierMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 182);
    }

    @Override
    protected void init() {
        super.init();
        // The label positions are set after super.init(), overriding its defaults.
        titleLabelX = 8;
        titleLabelY = 7;
        inventoryLabelX = 8;
        inventoryLabelY = 85;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        GuiPanels.panel(g, x, y, imageWidth, imageHeight);

        // tray area + inventory area
        GuiPanels.inset(g, x + 6, y + 30, imageWidth - 12, 50, 0xFF2A2A33);   // tray slots
        GuiPanels.inset(g, x + 6, y + 94, imageWidth - 12, 78, 0xFF2A2A33);   // player inventory

        for (int i = 0; i < SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            GuiPanels.slot(g, x + slot.x, y + slot.y);
        }

        // loaded-mass bar out of 16: green, orange above 60%, red above 85%
        float load = menu.loadedMass();
        // Clamped to 1, so an overloaded carrier fills the bar without running past it.
        float pct = Math.min(1f, load / CarrierPlaneEntity.MAX_PAYLOAD_MASS);
        int bx = x + 10, by = y + 22, bw = imageWidth - 20;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 7, 0xFF14141A);
        g.fill(bx, by, bx + bw, by + 6, 0xFF2F2F38);
        // On the 156-pixel bar, 50% fills 78 pixels green, 70% turns orange and 90% red. The
        // thresholds are strict, so exactly 60% stays green.
        int color = pct > 0.85f ? 0xFFCC5544 : pct > 0.6f ? 0xFFFFB733 : 0xFF66CC66;
        g.fill(bx, by, bx + Math.round(bw * pct), by + 6, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Loaded mass is shown with one decimal and the maximum with none.
        g.text(font, Component.translatable("screen.fpv.carrier.load",
                String.format("%.1f", menu.loadedMass()), String.format("%.0f", CarrierPlaneEntity.MAX_PAYLOAD_MASS)),
            8, 20, 0xFF9EA2B0, false);
    }
}
