package org.zenremex.fpv.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Materializes {@link DronePresetSpecs} into item stacks: assembled drone / plane items carrying a full
 * {@link DroneAssembly}, and card variants.
 */
public final class DronePresets {

	private DronePresets() {
	}

	/** One assembled item per preset. Bay cards are attached so a preset can ship pre-racked. */
	public static List<ItemStack> all() {
		List<ItemStack> out = new ArrayList<>();
		// Items come out in DronePresetSpecs.ALL order, with each bay pre-loaded.
		for (DronePresetSpecs.Build build : DronePresetSpecs.ALL) out.add(item(build));
		return out;
	}

	/** One card per preset, named for the build. */
	public static List<ItemStack> cards() {
		// Each card is a stack of one. Bay counts apply only to cards placed in a preset's bay.
		List<ItemStack> out = new ArrayList<>();
		for (DronePresetSpecs.Build build : DronePresetSpecs.ALL) {
			// The card is assembled without the preset's bay.
			ItemStack card = DroneCardItem.of(assemble(build), build.warhead());
			card.set(DataComponents.CUSTOM_NAME, name(build));
			out.add(card);
		}
		return out;
	}

	/**
	 * Stock avionics are fitted before motors and props. Motors and props fill only the first
	 * motorCount() slots.
	 */
	private static DroneAssembly assemble(DronePresetSpecs.Build build) {
		DroneAssembly assembly = new DroneAssembly();
		assembly.frame = stack(build.frame());
		assembly.battery = stack(build.battery());
		assembly.camera = stack(build.camera());
		assembly.module = stack(build.module());
		assembly.fitStockAvionics();
		for (int i = 0; i < build.motorCount(); i++) {
			assembly.motors[i] = stack(build.motor());
			assembly.props[i] = stack(build.prop());
		}
		return assembly;
	}

	private static ItemStack item(DronePresetSpecs.Build build) {
		DroneAssembly assembly = assemble(build);
		// Pre-load the bay (up to 4 slots) with the preset's cards.
		List<DronePresetSpecs.Card> bay = build.bay();
		// Only the first four bay cards are loaded; any further ones are dropped. The card's count
		// becomes the stack size.
		for (int i = 0; i < bay.size() && i < DroneAssembly.BAY_SIZE; i++) {
			DronePresetSpecs.Card card = bay.get(i);
			ItemStack stack = DroneCardItem.of(assemble(card.build()), card.build().warhead());
			stack.setCount(card.count());
			assembly.bay[i] = stack;
		}
		WarheadType warhead = build.warhead();
		// A frame with no spec is not a wing, so it becomes the drone item.
		ItemStack stack = new ItemStack(build.wing() ? ModItems.MODULAR_PLANE.get() : ModItems.MODULAR_DRONE.get());
		// Both the "Assembly" and "Warhead" keys go into the item's custom data.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.put("Assembly", assembly.save());
			// A warheaded build carries its warhead type on the item.
			if (warhead != null) tag.putString("Warhead", warhead.id());
		});
		stack.set(DataComponents.CUSTOM_NAME, name(build));
		return stack;
	}

	/**
	 * For example, id "freestyle_5" gives key "preset.fpv.freestyle_5", shown in aqua.
	 */
	private static Component name(DronePresetSpecs.Build build) {
		return Component.translatable("preset.fpv." + build.id()).withStyle(ChatFormatting.AQUA);
	}

	private static ItemStack stack(ComponentStats stats) {
		Supplier<? extends Item> item = ModComponents.itemFor(stats);
		// Stats with no registered item give an empty stack, never null.
		return item == null ? ItemStack.EMPTY : new ItemStack(item.get());
	}
}
