/*
 * Draws a pile block entity as stacked trays, one group of trays per stored stack, with single
 * copies of each stack's item laid out on a grid. submit walks the sections from the bottom up,
 * adding each section's height to a running base, and passes each one to renderSection.
 * renderSection measures the item model once per Item, caching the result in BOUNDS, then chooses
 * a scale and whether to tip the part flat, and draws its trays and items. Every tray piece goes
 * through slat, which stretches one shared unit-cube black concrete model. When the block below is
 * also a non-empty pile, corner legs reach down to its top floor.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.FrameSpecs;
import org.zenremex.fpv.block.PartsPileBlock;
import org.zenremex.fpv.block.entity.PartsPileBlockEntity;
import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentType;

/**
 * Draws a parts pile: stacked trays with the stored parts laid out on them.
 */
public class PartsPileRenderer implements BlockEntityRenderer<PartsPileBlockEntity, PartsPileRenderer.State> {

	/**
	 * submit reads everything through this reference, so the block entity is queried while
	 * submitting rather than copied during extraction.
	 */
	public static class State extends BlockEntityRenderState {
		/** The block entity being drawn this frame. */
		PartsPileBlockEntity pile;
	}

	/**
	 * Lengths are in block units. The tray grid runs from SLAT to SLAT + USABLE, which is 0.03125
	 * to 0.96875, so it is centred in the block.
	 */
	private static final float USABLE = 0.9375F;
	private static final float SLAT = 0.03125F;
	/**
	 * Height of the bearer slats; the deck planks start at y + BEARER.
	 */
	private static final float BEARER = 0.028125F;
	/**
	 * Plank width. renderTray rounds USABLE / BOARD_PITCH = 9.375 to 9 boards, which gives a real
	 * pitch of about 0.104.
	 */
	private static final float BOARD = 0.06875F;
	private static final float BOARD_PITCH = 0.1F;
	/**
	 * Upper limit on lip height; renderTray also caps the lip at 45% of the layout's itemHeight.
	 */
	private static final float LIP = 0.0625F;

	private static final BlockState SLAT_STATE = Blocks.CONCRETE.pick(DyeColor.BLACK).defaultBlockState();
	private static final net.minecraft.client.renderer.block.model.BlockDisplayContext SLAT_CONTEXT =
			net.minecraft.client.renderer.block.model.BlockDisplayContext.create();
	/**
	 * Filled lazily by the first slat call and then reused for every pile.
	 */
	private static final BlockModelRenderState SLAT_MODEL = new BlockModelRenderState();

	/** Item to model bounds, shifted into the 0..1 unit cube. */
	private static final Map<Item, float[]> BOUNDS = new HashMap<>();

	public PartsPileRenderer(BlockEntityRendererProvider.Context ctx) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(PartsPileBlockEntity blockEntity, State state, float partialTick,
			net.minecraft.world.phys.Vec3 cameraPos,
			net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPos, crumblingOverlay);
		state.pile = blockEntity;
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector buffer,
			net.minecraft.client.renderer.state.level.CameraRenderState camera) {
		PartsPileBlockEntity be = state.pile;
		int light = state.lightCoords;
		int overlay = OverlayTexture.NO_OVERLAY;

		Level level = be.getLevel();
		List<ItemStack> sections = be.sections();
		float facing = be.getBlockState().getValue(PartsPileBlock.FACING).toYRot();

		// Running floor height: each section starts where the previous one ended, as reported by
		// heightOf.
		float base = 0;
		for (int i = 0; i < sections.size(); i++) {
			ItemStack section = sections.get(i);
			// All sections except the topmost are covered, so their top tray gets posts reaching
			// up to the next section.
			boolean coveredAbove = i < sections.size() - 1;
			renderSection(be, section, base, coveredAbove, facing, pose, buffer, light, overlay);
			base += PartsPileBlockEntity.heightOf(section);
		}

		if (!sections.isEmpty() && level != null
				&& level.getBlockEntity(be.getBlockPos().below()) instanceof PartsPileBlockEntity below
				&& !below.isEmpty()) {
			// The gap from the lower pile's top floor up to this block's bottom. For example,
			// topFloor 0.6 gives legs from y = -0.4 up to 0. Gaps of 0.01 or less draw nothing.
			float drop = 1f - below.topFloor();
			if (drop > 0.01F) renderLegs(pose, buffer, light, overlay, drop);
		}
	}

	/** Four corner posts reaching down to the top floor of the pile below. */
	private static void renderLegs(PoseStack pose, SubmitNodeCollector buffer, int light, int overlay, float drop) {
		float post = 0.04375F;
		// This centres each post on the outer grid lines at SLAT and SLAT + USABLE. The post set
		// is symmetric about the block centre, so quarter-turn facings need no rotation here.
		float inset = SLAT - post / 2;
		for (float x : new float[] { inset, USABLE + inset })
			for (float z : new float[] { inset, USABLE + inset })
				slat(pose, buffer, light, overlay, x, -drop, z, post, drop, post);
	}

	private static void renderSection(PartsPileBlockEntity be, ItemStack stored, float base, boolean coveredAbove,
									  float facing, PoseStack pose, SubmitNodeCollector buffer, int light, int overlay) {
		// A one-item copy, so the model resolved does not depend on the stack count.
		ItemStack one = stored.copyWithCount(1);
		ItemStackRenderState model = new ItemStackRenderState();
		Minecraft.getInstance().getItemModelResolver().updateForTopItem(
				model, one, ItemDisplayContext.NONE, be.getLevel(), null, 0);

		// Bounds are cached per Item, so the first stack measured sets the bounds for every later
		// stack of that item.
		float[] box = BOUNDS.computeIfAbsent(one.getItem(), item -> measure(model));

		PartsPileBlockEntity.Layout layout = PartsPileBlockEntity.layoutFor(stored);
		float width = box[3] - box[0];
		float height = box[4] - box[1];
		float depth = box[5] - box[2];

		// A model that is thin along z stands upright; such parts are tipped
		// 90 degrees about x so they lie flat in the tray.
		boolean tipped = depth < height * 0.55F && depth < width * 0.55F;

		// After tipping, the model's y axis lies horizontal, so the footprint is the larger of
		// width and height, and depth becomes the vertical thickness.
		float footprint = Math.max(width, tipped ? height : depth);
		float thickness = tipped ? depth : height;
		// The footprint is fitted to sizePx/16 of a block. For example, sizePx 8 and footprint 1
		// give a scale of 0.5. A near-zero footprint keeps scale 1.
		float scale = footprint < 0.0001F ? 1f : layout.sizePx() / 16f / footprint;
		// The scale then shrinks so the part fits under itemHeight. With thickness 0.4 and
		// itemHeight 0.15, the scale drops from 0.5 to 0.375.
		if (thickness * scale > layout.itemHeight()) scale = layout.itemHeight() / thickness;

		// Never larger than the part appears on an assembled drone.
		float real = worldScale(stored);
		// real is positive only for multirotor frames, so only those are capped.
		if (real > 0) scale = Math.min(scale, real);

		float cellX = USABLE / layout.cols();
		float cellZ = USABLE / layout.rows();
		float centerX = 0.5F * (box[0] + box[3]);
		float centerY = 0.5F * (box[1] + box[4]);
		float centerZ = 0.5F * (box[2] + box[5]);

		int count = stored.getCount();
		int layers = PartsPileBlockEntity.layersOf(stored);
		float step = layout.step();

		// Trays turn with the block's facing about the block centre.
		pose.pushPose();
		pose.translate(0.5F, 0F, 0.5F);
		pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(facing));
		pose.translate(-0.5F, 0F, -0.5F);
		for (int layer = 0; layer < layers; layer++) {
			float y = base + layer * step;
			// A tray carries posts when another layer of the same section, or a later section,
			// sits on it.
			renderTray(pose, buffer, light, overlay, layout, y, coveredAbove || layer < layers - 1);
		}
		pose.popPose();

		// Item i fills cell i % perLayer on layer i / perLayer, completing one layer before
		// starting the next. With cols 3, rows 2 and perLayer 6, i = 7 gives cell 1 on layer 1, so
		// x = 0.5 and z = 0.5 - 0.5 * 0.46875 ≈ 0.266.
		for (int i = 0; i < count; i++) {
			int cell = i % layout.perLayer();
			int layer = i / layout.perLayer();
			float gridX = cell % layout.cols();
			float gridZ = cell / layout.cols();
			float x = 0.5F + (gridX - 0.5F * (layout.cols() - 1)) * cellX;
			float z = 0.5F + (gridZ - 0.5F * (layout.rows() - 1)) * cellZ;
			// Yaw grows with each item and each layer, so neighbouring copies are turned
			// differently.
			float yaw = i * layout.yawStep() + layer * layout.layerYaw();
			// Items sit just above the tray floor height.
			float settle = PartsPileBlockEntity.Layout.RACK_HEIGHT + 0.002F;

			pose.pushPose();
			// Follow the block's rotation.
			pose.translate(0.5F, base + layer * step + settle, 0.5F);
			pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(facing));
			pose.translate(x - 0.5F, 0F, z - 0.5F);
			if (yaw != 0) pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(yaw));
			pose.scale(scale, scale, scale);
			if (tipped) {
				// The tip maps the model's z to -y, so the translate puts the measured max-z face
				// on the floor, with the part centred in x and in the tipped horizontal axis.
				pose.rotate(com.mojang.math.Axis.XP.rotationDegrees(90));
				pose.translate(0.5F - centerX, 0.5F - centerY, 0.5F - box[5]);
			} else {
				// Upright parts rest their measured minimum y on the floor and are centred in x
				// and z.
				pose.translate(0.5F - centerX, 0.5F - box[1], 0.5F - centerZ);
			}
			model.submit(pose, buffer, light, OverlayTexture.NO_OVERLAY, 0);
			pose.popPose();
		}
	}

	/**
	 * The scale a multirotor frame has on an assembled drone, or 0 when the
	 * stack is not such a frame.
	 */
	private static float worldScale(ItemStack stack) {
		// Returns 0 for anything that is not a frame component, for frames with no spec, and for
		// fixed-wing frames.
		if (!(stack.getItem() instanceof ComponentItem item)
				|| item.getComponentType() != ComponentType.FRAME) return 0;
		FrameSpec spec = FrameSpecs.byItem(item);
		if (spec == null || spec.isFixedWing()) return 0;
		DroneVisual v = DroneVisual.of(spec);
		return v.scale() * v.frameScale();
	}

	/**
	 * A tray: bearers and lips along the grid lines, a plank deck, and posts up
	 * to the next tray when something sits above it.
	 */
	private static void renderTray(PoseStack pose, SubmitNodeCollector buffer, int light, int overlay,
								   PartsPileBlockEntity.Layout layout, float y, boolean supportsNext) {
		float lo = SLAT;
		float deck = y + BEARER;
		float floor = y + PartsPileBlockEntity.Layout.RACK_HEIGHT;
		// Example: itemHeight 0.1 gives a lip of 0.045.
		float lip = Math.min(LIP, layout.itemHeight() * 0.45F);

		// Bearers at each column line, with a lip above the deck.
		for (int c = 0; c <= layout.cols(); c++) {
			// There are cols + 1 grid lines. For example, cols 2 gives x = 0.03125, 0.5 and
			// 0.96875, with each bearer centred on its line.
			float x = lo + USABLE * c / layout.cols();
			slat(pose, buffer, light, overlay, x - SLAT / 2, y, lo, SLAT, BEARER, USABLE);
			slat(pose, buffer, light, overlay, x - SLAT / 2, floor, lo, SLAT, lip, USABLE);
		}

		// Deck planks laid across the bearers.
		int boards = Math.round(USABLE / BOARD_PITCH);
		float pitch = USABLE / boards;
		for (int i = 0; i < boards; i++) {
			// Each board is centred in its pitch slot, leaving gaps of about 0.035.
			float z = lo + pitch * i + (pitch - BOARD) / 2;
			slat(pose, buffer, light, overlay, lo, deck, z, USABLE, 0.01875F, BOARD);
		}

		// Lips along each row line.
		for (int r = 0; r <= layout.rows(); r++) {
			float z = lo + USABLE * r / layout.rows();
			slat(pose, buffer, light, overlay, lo, floor, z - SLAT / 2, USABLE, lip, SLAT);
		}

		// Posts at every grid crossing, only under a tray that carries another.
		if (!supportsNext) return;
		float post = 0.04375F;
		float reach = layout.itemHeight() + BEARER;
		for (int c = 0; c <= layout.cols(); c++) {
			float x = lo + USABLE * c / layout.cols() - post / 2;
			for (int r = 0; r <= layout.rows(); r++) {
				float z = lo + USABLE * r / layout.rows() - post / 2;
				slat(pose, buffer, light, overlay, x, floor, z, post, reach, post);
			}
		}
	}

	/**
	 * Stretches the unit-cube slat model into a box with corner (x, y, z) and size (sx, sy, sz) in
	 * the current pose.
	 */
	private static void slat(PoseStack pose, SubmitNodeCollector buffer, int light, int overlay,
							 float x, float y, float z, float sx, float sy, float sz) {
		pose.pushPose();
		pose.translate(x, y, z);
		pose.scale(sx, sy, sz);
		if (SLAT_MODEL.isEmpty())
			Minecraft.getInstance().getBlockModelResolver().update(SLAT_MODEL, SLAT_STATE, SLAT_CONTEXT);
		SLAT_MODEL.submit(pose, buffer, light, overlay, 0);
		pose.popPose();
	}

	/** Bounds of the model, shifted from origin-centred into the 0..1 unit cube. */
	private static float[] measure(ItemStackRenderState model) {
		net.minecraft.world.phys.AABB box = model.getModelBoundingBox();
		// A model with no extent falls back to the full unit cube, which keeps width, height and
		// depth non-zero later on.
		if (box.getXsize() <= 0 && box.getYsize() <= 0 && box.getZsize() <= 0) {
			return new float[] { 0, 0, 0, 1, 1, 1 };
		}
		return new float[] {
				(float) box.minX + 0.5f, (float) box.minY + 0.5f, (float) box.minZ + 0.5f,
				(float) box.maxX + 0.5f, (float) box.maxY + 0.5f, (float) box.maxZ + 0.5f };
	}

	@Override
	public net.minecraft.world.phys.AABB getRenderBoundingBox(PartsPileBlockEntity be) {
		return be.getRenderBoundingBox();
	}
}
