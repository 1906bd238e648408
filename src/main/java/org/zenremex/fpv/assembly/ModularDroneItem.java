/*
 * Rebuilds a DroneAssembly from the stack's custom data under "Assembly" and turns it into tooltip
 * lines. Those lines cover the frame, battery and camera names, the worst component condition,
 * motor count with mass and thrust, a balance warning and an incomplete-build warning. Stacks with
 * no stored assembly get no extra lines.
 */
package org.zenremex.fpv.assembly;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.item.DroneItem;

/** A drone assembled from components; its tooltip lists what it's built from and its condition. */
public class ModularDroneItem extends DroneItem {

    public ModularDroneItem(Properties props) {
        super(props, ModEntities.MODULAR, true);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("Assembly")) return;
        DroneAssembly assembly = DroneAssembly.load(data.copyTag().getCompoundOrEmpty("Assembly"));
        var spec = assembly.frameSpec();
        if (!assembly.frame.isEmpty()) {
            // §7 and §8 are Minecraft formatting codes: the frame name shows in gray, and the
            // parts fitted to it in dark gray.
            tooltip.accept(Component.literal("§7" + assembly.frame.getHoverName().getString()));
        }
        if (!assembly.battery.isEmpty()) tooltip.accept(Component.literal("§8+ " + assembly.battery.getHoverName().getString()));
        if (!assembly.camera.isEmpty()) tooltip.accept(Component.literal("§8+ " + assembly.camera.getHoverName().getString()));
        // Condition of the most worn component, divided by ten.
        tooltip.accept(Component.translatable("tooltip.fpv.assembly_condition", Math.round(assembly.minimumCondition() / 10f)));
        // spec is null when the assembly has no frame spec, so motor count, mass, thrust and trim
        // are skipped.
        if (spec != null) {
            // Mass and thrust make lopsided builds visible before flight.
            tooltip.accept(Component.literal(String.format("§8%d motors, %.0f g, %.0f N",
                    spec.motorCount(), assembly.totalMassKg() * 1000, assembly.totalThrustN())));
            float[] trim = assembly.computeTrim();
            // These are the same trim values the entity scales by throttle in flight. Any axis
            // beyond ±1 flags the build as unbalanced.
            if (Math.abs(trim[0]) > 1f || Math.abs(trim[1]) > 1f || Math.abs(trim[2]) > 1f) {
                tooltip.accept(Component.translatable("tooltip.fpv.assembly.unbalanced"));
            }
        }
        if (!assembly.isComplete()) {
            tooltip.accept(Component.translatable("tooltip.fpv.assembly_incomplete"));
        }
    }
}
