/*
 * Draws a plane entity as an item model. submit wraps the collector in SubmitBuffers, and render
 * lifts the model to the entity's mid-height, rotates and scales it, submits the item, runs the
 * renderExtras hook, and the buffer is flushed before the base submit. During a kamikaze wing's
 * attack run the model points along its velocity; otherwise it interpolates between last tick's
 * and this tick's yaw, pitch and roll. Nothing is drawn in first person when the camera is the
 * plane or rides it. Kamikaze wings are also drawn within a large radius regardless of culling.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.zenremex.fpv.entity.KamikazeWingEntity;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.item.ModItems;

public class PlaneRenderer extends EntityRenderer<PlaneEntity, PlaneRenderer.State> {
	/** Per-frame carrier for the entity a submit-phase renderer needs. */
	public static class State extends EntityRenderState {
		PlaneEntity entity;
	}

	private static final Identifier TEXTURE =
			Identifier.fromNamespaceAndPath("fpv", "textures/entity/plane.png");

	/**
	 * A squared distance: 64 * 64 * 1024 = 4,194,304, which is a radius of 2048 blocks.
	 */
	private static final double FAR_RENDER_DISTANCE_SQR = 64 * 64 * 1024;
	private static final float MODEL_SCALE = 1.95F;

	/**
	 * One ItemStack per model Item, reused every frame; cachedStack and modelStack share it.
	 */
	private final Map<Item, ItemStack> models = new IdentityHashMap<>();

	public PlaneRenderer(EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	public boolean shouldRender(PlaneEntity entity, net.minecraft.client.renderer.culling.Frustum camera,
								double camX, double camY, double camZ, float partialTicks) {
		// Inside the radius, a kamikaze wing is drawn without the base visibility check; otherwise
		// the default check decides.
		if (entity instanceof KamikazeWingEntity) {
			double dx = entity.getX() - camX;
			double dy = entity.getY() - camY;
			double dz = entity.getZ() - camZ;
			if (dx * dx + dy * dy + dz * dz < FAR_RENDER_DISTANCE_SQR) return true;
		}
		return super.shouldRender(entity, camera, camX, camY, camZ, partialTicks);
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(PlaneEntity entity, State state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		state.entity = entity;
	}

	@Override
	public void submit(State state, PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector,
					   net.minecraft.client.renderer.state.level.CameraRenderState camera) {
		SubmitBuffers buffer = new SubmitBuffers(collector);
		render(state.entity, state.partialTick, poseStack, buffer, state.lightCoords);
		// Flushed before the base submit, so the model is handed over before anything the base
		// class adds.
		buffer.flush();
		super.submit(state, poseStack, collector, camera);
	}

	private void render(PlaneEntity entity, float partialTick, PoseStack poseStack, SubmitBuffers buffer,
						int packedLight) {
		Minecraft mc = Minecraft.getInstance();
		// Skipped in first person when viewing from the plane or from something riding it.
		if (mc.getCameraEntity() != null
				&& (mc.getCameraEntity() == entity || mc.getCameraEntity().getVehicle() == entity)
				&& mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON) {
			return;
		}

		poseStack.pushPose();
		// Rotation then happens about the middle of the bounding box, not its base.
		poseStack.translate(0F, entity.getBbHeight() / 2.0F, 0F);

		Quaternionf orientation;
		// Velocity alignment needs a squared speed above 0.0001 per tick; slower wings use the
		// interpolated angles.
		if (entity instanceof KamikazeWingEntity wing
				&& (wing.isAttackRun() && entity.getDeltaMovement().lengthSqr() > 0.0001)) {
			Vec3 velocity = entity.getDeltaMovement();
			double speed = velocity.length();
			// For example, a velocity of (0, 0, 1) gives yaw 0, and a velocity of (-1, 0, 0) gives
			// yaw 90. The clamp keeps asin in range when rounding pushes y/speed past ±1, and roll
			// is zero.
			float velocityYaw = (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z));
			float velocityPitch = (float) -Math.toDegrees(Math.asin(
					Math.max(-1.0D, Math.min(1.0D, velocity.y / speed))));
			orientation = modelQuat(velocityYaw, velocityPitch, 0F);
		} else {
			// Slerping the rotations, rather than lerping each angle, avoids flips at the
			// wrap-around.
			orientation = new Quaternionf(modelQuat(entity.yRotO, entity.xRotO, entity.getPrevRoll()))
					.slerp(modelQuat(entity.getYRot(), entity.getXRot(), entity.getRoll()), partialTick);
		}
		poseStack.rotate(orientation);
		float scale = MODEL_SCALE * entity.getModelScale();
		poseStack.scale(scale, scale, scale);

		buffer.item(modelStack(entity), poseStack, packedLight);

		renderExtras(entity, partialTick, poseStack, buffer, packedLight);

		poseStack.popPose();
	}

	/** Subclass hook for drawing extra parts in the model's pose. */
	protected void renderExtras(PlaneEntity entity, float partialTick, PoseStack poseStack,
								SubmitBuffers buffer, int packedLight) {
	}

	protected ItemStack cachedStack(Item item) {
		return models.computeIfAbsent(item, ItemStack::new);
	}

	private ItemStack modelStack(PlaneEntity entity) {
		Item item = entity.getModelItem();
		// Entities with no model item fall back to the plane item.
		if (item == null) item = ModItems.PLANE.get();
		return models.computeIfAbsent(item, ItemStack::new);
	}

	private static Quaternionf modelQuat(float yaw, float pitch, float roll) {
		// Yaw 0 turns the model 180 degrees about Y. Pitch and roll are negated and applied after
		// the yaw, about the model's own X and Z axes.
		return new Quaternionf()
				.rotateY((float) Math.toRadians(180.0F - yaw))
				.rotateX((float) Math.toRadians(-pitch))
				.rotateZ((float) Math.toRadians(-roll));
	}
}
