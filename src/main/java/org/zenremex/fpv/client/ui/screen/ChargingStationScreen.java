/*
 * Draws the charging station screen: six dock slots above the player inventory, each with a small
 * charge bar to its right, and a hint line. Charge comes from BatteryCharge.get for whatever stack
 * sits in each slot, read every frame, so the bars follow items and charge as they change.
 */
package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.menu.ChargingStationMenu;

public class ChargingStationScreen extends AbstractContainerScreen<ChargingStationMenu> {
    /**
     * Only the first six menu slots get a frame and a bar.
     */
    private static final int SLOTS = 6;

    public ChargingStationScreen(ChargingStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 178);
    }

    @Override
    protected void init() {
        super.init();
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

        GuiPanels.inset(g, x + 6, y + 20, imageWidth - 12, 60, 0xFF2A2A33);   // dock slots area
        GuiPanels.inset(g, x + 6, y + 94, imageWidth - 12, 78, 0xFF2A2A33);   // player inventory

        for (int i = 0; i < SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            GuiPanels.slot(g, x + slot.x, y + slot.y);
            // The bar starts 20 pixels right of the slot and 5 down, which centres its 6-pixel
            // height on the 16-pixel item.
            drawBar(g, x + slot.x + 20, y + slot.y + 5, slot.getItem());
        }
    }

    /** Tiny charge bar beside each slot; stays dark when there is no charge to show. */
    private void drawBar(GuiGraphicsExtractor g, int x, int y, ItemStack stack) {
        g.fill(x - 1, y - 1, x + 19, y + 7, 0xFF14141A);
        g.fill(x, y, x + 18, y + 6, 0xFF2F2F38);
        float charge = BatteryCharge.get(stack);
        if (charge < 0) return; // no charge to show
        // Any non-negative charge shows at least one pixel: 0.01 rounds to 0 and is raised to 1,
        // while 0.5 gives 9 of 18.
        int w = Math.max(1, Math.round(18 * charge));
        // Green from 0.999 up so float error still counts as full, red below 0.25, amber in
        // between.
        int color = charge >= 0.999f ? 0xFF66CC66 : charge < 0.25f ? 0xFFCC5544 : 0xFFFFB733;
        g.fill(x, y, x + w, y + 6, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The hint sits at y 20, inside the dock area's inset.
        g.text(font, Component.translatable("screen.fpv.charging_station.hint"),
            8, 20, 0xFF9EA2B0, false);
    }
}
