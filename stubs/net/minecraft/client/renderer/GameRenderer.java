// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Owns the main camera; nothing is drawn. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
