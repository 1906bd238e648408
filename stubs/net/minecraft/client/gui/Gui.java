// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The in-game GUI: the screen slot and the HUD. Opening a screen releases the keys and lays the
 * screen out at the GUI size; {@link #extractRenderState} draws one HUD frame, posting the
 * NeoForge GUI events around the vanilla layers.
 */
public class Gui {
    /** The vanilla HUD layers, in drawing order. */
    public static final List<String> VANILLA_LAYERS = List.of("camera_overlays", "crosshair", "hotbar",
            "jump_meter", "experience_bar", "player_health", "armor_level", "food_level", "air_level",
            "vehicle_health", "selected_item_name", "effects", "boss_overlay", "sleep_overlay", "demo_overlay",
            "scoreboard_sidebar", "overlay_message", "title", "chat", "tab_list", "subtitle_overlay",
            "debug_overlay");

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(minecraft, minecraft.guiWidth(), minecraft.guiHeight());
        }
    }

    /** One HUD frame: every layer not cancelled by its pre event is noted as drawn. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) return;
        for (String layer : VANILLA_LAYERS) {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", layer);
            RenderGuiLayerEvent.Pre pre = new RenderGuiLayerEvent.Pre(graphics, deltaTracker, id);
            if (!NeoForge.EVENT_BUS.post(pre).isCanceled()) graphics.layer(layer);
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }
}
