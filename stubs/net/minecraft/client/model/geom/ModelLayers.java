// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** The vanilla model layers the mod bakes. */
public final class ModelLayers {
    public static final ModelLayerLocation PLAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "player"), "main");
    public static final ModelLayerLocation PLAYER_SLIM =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "player_slim"), "main");

    private ModelLayers() {
    }
}
