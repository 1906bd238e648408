// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted around drawing a player from its render state; cancelling the pre event hides the player. */
public abstract class RenderPlayerEvent<S extends AvatarRenderState> extends Event {
    private final S renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    protected RenderPlayerEvent(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public S getRenderState() {
        return renderState;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public static class Pre<S extends AvatarRenderState> extends RenderPlayerEvent<S> implements ICancellableEvent {
        public Pre(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, poseStack, submitNodeCollector);
        }
    }

    public static class Post<S extends AvatarRenderState> extends RenderPlayerEvent<S> {
        public Post(S renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
            super(renderState, poseStack, submitNodeCollector);
        }
    }
}
