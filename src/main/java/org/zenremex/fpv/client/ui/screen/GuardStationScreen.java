/*
 * Container screen for the guard station menu. It draws a panel with two inset areas and the first
 * four menu slots, each with a charge bar 20 px below it. It also wraps a hint under the top area.
 * The background reads slots from the menu's list by index, so the station slots must be the first
 * entries. Each bar reads its stack's charge from BatteryCharge, and a negative value means no
 * fill is drawn.
 */
package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.menu.GuardStationMenu;

/** Shows each slot with a battery charge bar beneath it. */
public class GuardStationScreen extends AbstractContainerScreen<GuardStationMenu> {
    /**
     * Only menu slots 0 to SLOTS-1 get a plate and a bar; later entries of menu.slots are left to
     * the base screen.
     */
    private static final int SLOTS = 4;

    public GuardStationScreen(GuardStationMenu menu, Inventory inv, Component title) {
        // The 176 by 178 size becomes imageWidth and imageHeight, which the panel and both insets
        // are sized from.
        super(menu, inv, title, 176, 178);
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = 8;
        this.titleLabelY = 7;
        this.inventoryLabelX = 8;
        // At y 85 the inventory label sits between the top inset (y 20 to 80) and the lower one
        // starting at y 94.
        this.inventoryLabelY = 85;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = this.leftPos;
        int y = this.topPos;
        GuiPanels.panel(g, x, y, this.imageWidth, this.imageHeight);
        GuiPanels.inset(g, x + 6, y + 20, this.imageWidth - 12, 60, 0xFF2A2A33);
        GuiPanels.inset(g, x + 6, y + 94, this.imageWidth - 12, 78, 0xFF2A2A33);

        for (int i = 0; i < SLOTS; i++) {
            Slot slot = this.menu.slots.get(i);
            GuiPanels.slot(g, x + slot.x, y + slot.y);
            drawBar(g, x + slot.x, y + slot.y + 20, slot.getItem());
        }
    }

    /**
     * Draws a dark 18x6 frame and a 16x4 track, then fills round(16 * charge) px, never less than
     * 1. A charge of 0.5 gives 8 px in amber, and 0.02 rounds to 0 but is raised to 1 px. Green is
     * used from 0.85 up, red below 0.25, and amber otherwise.
     */
    private void drawBar(GuiGraphicsExtractor g, int x, int y, ItemStack stack) {
        g.fill(x - 1, y - 1, x + 17, y + 5, 0xFF14141A);
        g.fill(x, y, x + 16, y + 4, 0xFF2F2F38);
        float charge = BatteryCharge.get(stack);
        // A negative charge returns after the empty track is drawn, so the bar shows with no fill.
        if (charge < 0f) return;
        int w = Math.max(1, Math.round(16f * charge));
        int color = charge >= 0.85f ? 0xFF66CC66 : charge < 0.25f ? 0xFFCC5544 : 0xFFFFB733;
        g.fill(x, y, x + w, y + 4, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Hint lines start at y 58 inside the top inset, wrap at imageWidth - 24 = 152 px, and
        // step 10 px down.
        int y = 58;
        for (FormattedCharSequence line : this.font.split(Component.translatable("screen.fpv.guard_station.hint"),
                this.imageWidth - 24)) {
            g.text(this.font, line, 8, y, 0xFF9EA2B0, false);
            y += 10;
        }
    }
}
