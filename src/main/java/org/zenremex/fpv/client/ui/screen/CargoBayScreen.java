package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.zenremex.fpv.menu.CargoBayMenu;

/** Cargo plane bay: 5x3 bay slots over the player inventory, with the loaded mass in the title row. */
public class CargoBayScreen extends AbstractContainerScreen<CargoBayMenu> {
    /**
     * The first fifteen menu slots are the bay; the rest belong to the player inventory.
     */
    private static final int SLOTS = 15;

    public CargoBayScreen(CargoBayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 186);
    }

    @Override
    protected void init() {
        super.init();
        titleLabelX = 8;
        titleLabelY = 7;
        inventoryLabelX = 8;
        inventoryLabelY = 89;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        GuiPanels.panel(g, x, y, imageWidth, imageHeight);

        // bay area + inventory area
        GuiPanels.inset(g, x + 6, y + 20, imageWidth - 12, 64, 0xFF2A2A33);   // bay slots
        GuiPanels.inset(g, x + 6, y + 98, imageWidth - 12, 78, 0xFF2A2A33);   // player inventory

        for (int i = 0; i < SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            GuiPanels.slot(g, x + slot.x, y + slot.y);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // The mass sits right-aligned on the title row.
        Component mass = Component.translatable("screen.fpv.cargo_bay.mass",
                String.format("%.1f", menu.cargoMass()));
        g.text(font, mass, imageWidth - 8 - font.width(mass), 7, 0xFF9EA2B0, false);
    }
}
