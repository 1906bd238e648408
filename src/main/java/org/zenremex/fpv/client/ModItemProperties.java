/*
 * Registers two item-model properties under the fpv namespace in a client event. The numeric frame
 * property reads the Assembly tag from an item's custom data, loads it through DroneAssembly and
 * maps the frame item to a small number. The modular plane uses its own table. Items without that
 * tag, or whose frame is in neither table, get 0. The conditional slim-frame property ignores the
 * item and depends only on the display context and the SLIM_FRAMES config value.
 */
package org.zenremex.fpv.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.item.ModItems;

@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class ModItemProperties {

	private ModItemProperties() {
	}

	@SubscribeEvent
	public static void onRegisterRangeSelect(RegisterRangeSelectItemModelPropertyEvent event) {
		// This id is the property type that item model files name to use FrameProperty.
		// MapCodec.unit means the property takes no fields.
		event.register(Identifier.fromNamespaceAndPath("fpv", "frame"), FrameProperty.CODEC);
	}

	@SubscribeEvent
	public static void onRegisterConditional(RegisterConditionalItemModelPropertyEvent event) {
		event.register(Identifier.fromNamespaceAndPath("fpv", "slim_frame"), SlimFrameProperty.CODEC);
	}

	/**
	 * Numeric frame index for {@code range_dispatch} item models: 0 for the
	 * default frame, otherwise the index of the assembled frame.
	 */
	public record FrameProperty() implements RangeSelectItemModelProperty {
		/**
		 * The record has no state, so this one instance serves every decode.
		 */
		static final MapCodec<FrameProperty> CODEC = MapCodec.unit(new FrameProperty());

		@Override
		public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
			// Plane stacks go to the plane table. Both tables reuse the same numbers for different
			// frames.
			if (stack.is(ModItems.MODULAR_PLANE.get())) return planeFrameIndex(stack);
			return frameIndex(stack);
		}

		@Override
		public MapCodec<FrameProperty> type() {
			return CODEC;
		}
	}

	/**
	 * True only for the NONE display context while the slim frames option is
	 * enabled.
	 */
	public record SlimFrameProperty() implements ConditionalItemModelProperty {
		static final MapCodec<SlimFrameProperty> CODEC = MapCodec.unit(new SlimFrameProperty());

		@Override
		public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed, ItemDisplayContext context) {
			// The config value is read on every evaluation, so the result follows the current
			// setting.
			return context == ItemDisplayContext.NONE && Config.SLIM_FRAMES.get();
		}

		@Override
		public MapCodec<SlimFrameProperty> type() {
			return CODEC;
		}
	}

	private static float planeFrameIndex(ItemStack stack) {
		Item frame = frameItem(stack);
		// frameItem returns null when the stack has no Assembly tag. Null matches none of these
		// comparisons, so such a plane gets 0.
		if (frame == ModComponents.PLANE_FRAME_DELTA.get()) return 1;
		if (frame == ModComponents.PLANE_FRAME_GLIDER.get()) return 2;
		if (frame == ModComponents.PLANE_FRAME_STRIKE.get()) return 3;
		if (frame == ModComponents.PLANE_FRAME_CARGO.get()) return 4;
		if (frame == ModComponents.PLANE_FRAME_WING.get()) return 5;
		if (frame == ModComponents.PLANE_FRAME_SCOUT.get()) return 6;
		if (frame == ModComponents.PLANE_FRAME_KAMIKAZE.get()) return 7;
		if (frame == ModComponents.PLANE_FRAME_CARRIER.get()) return 8;
		if (frame == ModComponents.PLANE_FRAME_LOITER.get()) return 9;
		return 0;
	}

	private static Item frameItem(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// Checking contains first means stacks without the tag never load an assembly.
		if (data == null || !data.contains("Assembly")) return null;
		return DroneAssembly.load(data.copyTag().getCompoundOrEmpty("Assembly")).frame.getItem();
	}

	private static float frameIndex(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null || !data.contains("Assembly")) return 0;
		Item frame = DroneAssembly.load(data.copyTag().getCompoundOrEmpty("Assembly")).frame.getItem();
		// range_dispatch chooses by these values, so renumbering the frames changes which model
		// variant is shown.
		if (frame == ModComponents.FRAME_TINY_WHOOP.get()) return 1;
		if (frame == ModComponents.FRAME_CINEWHOOP.get()) return 2;
		if (frame == ModComponents.FRAME_7INCH.get()) return 3;
		if (frame == ModComponents.FRAME_HEXA_6INCH.get()) return 4;
		if (frame == ModComponents.FRAME_OCTO_8INCH.get()) return 5;
		if (frame == ModComponents.FRAME_INTERCEPTOR.get()) return 6;
		return 0;
	}
}
