/*
 * Entry point for the pilot HUD: a user toggle controls whether anything is drawn, vanilla GUI
 * layers are suppressed while the FPV view is active, and render picks which craft's display to
 * draw. A line-of-sight drone wins over the FPV view; otherwise the FPV drone, or failing that the
 * FPV plane, gets its own OSD.
 */
package org.zenremex.fpv.client.ui.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

import org.zenremex.fpv.client.LineOfSightSession;
import org.zenremex.fpv.client.PilotView;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;

public final class FpvHud {
    private FpvHud() {
    }

    /**
     * Read only by render, so hiding the HUD does not bring back the vanilla layers that
     * hideVanillaOverlays cancels.
     */
    private static boolean visible = true;

    public static void toggle() {
        visible = !visible;
    }

    public static void hideVanillaOverlays(RenderGuiLayerEvent.Pre event) {
        if (!PilotView.isFpvActive()) {
            return;
        }
        // Only the path of the layer name is compared, so the namespace plays no part in which
        // layers survive.
        String id = event.getName().getPath();
        if (id.equals("tab_list") || id.equals("chat") || id.equals("debug_overlay")
                || id.equals("subtitle_overlay")) {
            return;
        }
        event.setCanceled(true);
    }

    public static void render(GuiGraphicsExtractor graphics, float partialTick) {
        if (!visible) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // a line-of-sight session takes priority over the FPV view and gets
        // the same OSD
        DroneEntity los = LineOfSightSession.drone();
        if (los != null) {
            DroneOsd.render(graphics, width, height, los, partialTick);
            return;
        }

        // Without an active FPV view and no line-of-sight session, nothing is drawn at all.
        if (!PilotView.isFpvActive()) {
            return;
        }
        DroneEntity drone = PilotView.currentDrone();
        if (drone != null) {
            DroneOsd.render(graphics, width, height, drone, partialTick);
            return;
        }
        PlaneEntity plane = PilotView.currentPlane();
        if (plane != null) {
            PlaneOsd.render(graphics, width, height, plane, partialTick);
        }
    }
}
