// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.player.PlayerModel;

/** Bakes model layers into part trees; knows the layers the mod asks for. */
public class EntityModelSet {
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.PLAYER)) return PlayerModel.createMesh(false);
        if (layer.equals(ModelLayers.PLAYER_SLIM)) return PlayerModel.createMesh(true);
        throw new IllegalArgumentException("No model for layer " + layer);
    }
}
