// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer may use while it is built: the font, item models and baked model layers. */
    class Context {
        private final Minecraft minecraft;
        private final EntityModelSet modelSet = new EntityModelSet();

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public Font getFont() {
            return minecraft.font;
        }

        public ItemModelResolver getItemModelResolver() {
            return minecraft.getItemModelResolver();
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
