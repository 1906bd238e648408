package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.entity.OperatorDummyEntity;

/**
 * The operator dummy's in-world body, rendered as the pilot's own player: same
 * skin (slim/classic arms resolved from the tab list by UUID), same
 * {@link PlayerModel} rig, with the head gear worn on the head and the radio
 * held in front. Block light never drops below 4.
 */
public class OperatorDummyRenderer extends EntityRenderer<OperatorDummyEntity, OperatorDummyRenderer.State> {

    public static class State extends EntityRenderState {
        OperatorDummyEntity entity;
    }

    private final PlayerModel model;
    private final PlayerModel slimModel;

    public OperatorDummyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER), false);
        this.slimModel = new PlayerModel(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(OperatorDummyEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.entity = entity;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        SubmitBuffers buffer = new SubmitBuffers(collector);
        render(state.entity, state.partialTick, poseStack, buffer, state.lightCoords);
        buffer.flush();
        super.submit(state, poseStack, collector, camera);
    }

    private void render(OperatorDummyEntity entity, float partialTick, PoseStack poseStack, SubmitBuffers buffer, int packedLight) {
        PlayerInfo info = resolvePilot(entity);
        // With no tab-list entry, the classic rig and the default skin are used.
        boolean slim = info != null && info.getSkin().model() == PlayerModelType.SLIM;
        Identifier skin = info != null ? info.getSkin().body().texturePath() : DefaultPlayerSkin.getDefaultTexture();
        // Picked on every render, since the pilot's tab-list entry can change while the dummy
        // exists.
        PlayerModel m = slim ? slimModel : model;

        // Face the entity's yaw, then flip into y-down model space and lift
        // the model so its feet rest at the origin.
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // Flipping both X and Y equals a 180° turn about Z. This puts the rig into its y-down
        // space without mirroring it, so face winding is preserved.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // The rig's feet are 24 pixels (1.5 blocks) below its root. The extra 0.001 keeps the
        // soles just above the ground plane.
        poseStack.translate(0.0F, -1.501F, 0.0F);

        // Both models are shared by every dummy this renderer draws, so the full pose is set again
        // on each render.
        pose(m);
        VertexConsumer vc = buffer.getBuffer(RenderTypes.entityTranslucent(skin));
        // An opaque white tint, so the skin's own colors show unchanged.
        m.renderToBuffer(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Drawn before popPose so the gear follows the flipped model space and the head's
        // rotation.
        renderHeadGear(entity, m, poseStack, buffer, packedLight);
        poseStack.popPose();

        // Drawn after popPose, in plain entity space, so it applies its own yaw rather than the
        // model flip.
        renderRadio(entity, partialTick, poseStack, buffer, packedLight);
    }

    /** The dummy's head gear, worn on the model's head. */
    private static void renderHeadGear(OperatorDummyEntity entity, PlayerModel m, PoseStack poseStack,
                                       SubmitBuffers buffer, int packedLight) {
        ItemStack gear = entity.getHeadGear();
        if (gear.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        m.head.translateAndRotate(poseStack);
        // Centered on the head, then turned and scaled as a worn head item.
        poseStack.translate(0.0F, -0.25F, 0.0F);
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
        // The negative Y and Z together form a 180° turn about X. This undoes the model-space flip
        // for the item without mirroring it.
        poseStack.scale(0.625F, -0.625F, -0.625F);
        buffer.item(gear, ItemDisplayContext.HEAD, poseStack, packedLight, entity.level());
        poseStack.popPose();
    }

    /** The dummy's radio, held tilted in front of the chest. */
    private static void renderRadio(OperatorDummyEntity entity, float partialTick, PoseStack poseStack,
                                    SubmitBuffers buffer, int packedLight) {
        ItemStack radio = entity.getRadio();
        if (radio.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // Face the entity's yaw, then move to chest height in front of the body.
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // 1.12 blocks up, and 0.34 toward the front (negative z after the yaw turn).
        poseStack.translate(0.0F, 1.12F, -0.34F);
        poseStack.rotate(Axis.XP.rotationDegrees(-55.0F));
        // Turn the item around 180° about Y.
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(0.9F, 0.9F, 0.9F);
        buffer.item(radio, ItemDisplayContext.FIXED, poseStack, packedLight, entity.level());
        poseStack.popPose();
    }

    /** A fixed stance: head tilted slightly down, both arms raised forward. */
    private static void pose(PlayerModel m) {
        m.resetPose();
        // Every part is forced visible so the whole body draws, whatever state an earlier render
        // left on the shared model.
        m.allParts().forEach(p -> p.visible = true);
        // Head pitched 0.25 rad (about 14°) down. Arms raised -1.1 rad (about 63°), each angled
        // 0.25 rad inward.
        m.head.setRotation(0.25F, 0.0F, 0.0F);
        m.body.setRotation(0.0F, 0.0F, 0.0F);
        m.rightArm.setRotation(-1.1F, -0.25F, 0.0F);
        m.leftArm.setRotation(-1.1F, 0.25F, 0.0F);
        m.rightLeg.setRotation(0.0F, 0.0F, 0.0F);
        m.leftLeg.setRotation(0.0F, 0.0F, 0.0F);
    }

    /** Skin/slim lookup by pilot uuid; null when the pilot isn't in the local
     *  tab list (renders the default skin then). */
    private static PlayerInfo resolvePilot(OperatorDummyEntity entity) {
        UUID id = entity.getPilotId();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // No pilot id or no connection yields null, which means the default skin.
        return id != null && conn != null ? conn.getPlayerInfo(id) : null;
    }

    /** Block light floor of 4. */
    @Override
    protected int getBlockLightLevel(OperatorDummyEntity entity, BlockPos pos) {
        // Light levels run 0–15, so the dummy never renders darker than level 4 from block light.
        return Math.max(super.getBlockLightLevel(entity, pos), 4);
    }
}
