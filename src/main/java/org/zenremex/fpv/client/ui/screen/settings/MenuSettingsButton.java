/*
 * Adds a small square button to the title screen and the pause screen once they have finished
 * initialising. It is placed to the left of an anchor button, which is found by its message's
 * translation key. Clicking it opens FpvSettingsScreen with the menu screen passed in as its
 * owner. All other screens are ignored, and nothing is added when no anchor is found.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * A settings button on the title and pause menus.
 *
 * <p>Placed to the left of the {@code menu.singleplayer} / {@code menu.returnToGame} button,
 * which is looked up by its translation key. If that button is absent, no settings button is
 * added.</p>
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class MenuSettingsButton extends AbstractWidget {
    /**
     * Width and height of the square button in GUI pixels.
     */
    private static final int SIZE = 20;

    private final Screen owner;

    private MenuSettingsButton(int x, int y, Screen owner) {
        super(x, y, SIZE, SIZE, Component.translatable("screen.fpv.settings"));
        this.owner = owner;
        setTooltip(Tooltip.create(Component.translatable("screen.fpv.settings")));
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        String anchorKey;
        if (screen instanceof TitleScreen) {
            anchorKey = "menu.singleplayer";
        } else if (screen instanceof PauseScreen) {
            anchorKey = "menu.returnToGame";
        } else {
            return;
        }
        // Only the first matching button is used; the loop returns right after adding the settings
        // button.
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof Button button && isKey(button.getMessage(), anchorKey)) {
                // The x position is anchor x - 20 - 4, which leaves a 4-pixel gap, and the top
                // edge matches the anchor's.
                event.addListener(new MenuSettingsButton(button.getX() - SIZE - 4, button.getY(), screen));
                return;
            }
        }
    }

    private static boolean isKey(Component message, String key) {
        // Comparing the translation key instead of the shown text works in every language; buttons
        // with literal text never match.
        return message.getContents() instanceof TranslatableContents t && t.getKey().equals(key);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        Minecraft.getInstance().gui.setScreen(new FpvSettingsScreen(owner));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean hot = isHoveredOrFocused();
        // Translucent fills let the menu background show through; the hovered or focused state is
        // brighter.
        SettingsUi.rect(g, getX(), getY(), SIZE, SIZE, hot ? 0xE0262932 : 0xC0181A20);
        SettingsUi.outline(g, getX(), getY(), SIZE, SIZE, hot ? 0xFFFFB733 : 0xFF000000);
        SettingsUi.droneIcon(g, getX() + 4, getY() + 4, hot ? 0xFFFFB733 : 0xFFE8EAF0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The translated settings title is given to the narrator.
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
