// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one baked model layer. */
public record ModelLayerLocation(Identifier model, String layer) {
}
