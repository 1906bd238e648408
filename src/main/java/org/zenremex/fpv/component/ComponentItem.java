/*
 * Item class for drone parts: each instance wraps one ComponentStats record fixed at construction,
 * and that record drives both the stack limit and the tooltip. The stack limit is chosen from the
 * part's weight when the item is built. Using the item on a block is handed to PartsPiles.placeOn.
 * The tooltip is built top to bottom: a type label, a condition percentage read from the stack,
 * type-specific stat lines and a closing placement hint. Frames also pull assembled-behaviour
 * tuning from FrameSpecs by item, and every float passes through fmt to trim trailing zeros.
 */
package org.zenremex.fpv.component;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import org.zenremex.fpv.assembly.ComponentCondition;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.FrameSpecs;
import org.zenremex.fpv.assembly.FrameTuning;
import org.zenremex.fpv.block.PartsPiles;

public class ComponentItem extends Item {

    /**
     * Shared by every stack of this item; per-stack state such as condition is read from the
     * ItemStack instead.
     */
    private final ComponentStats stats;

    public ComponentItem(Properties props, ComponentStats stats) {
        // stackSizeFor must be static because it runs inside the super call, before this.stats is
        // assigned.
        super(props.stacksTo(stackSizeFor(stats)));
        this.stats = stats;
    }

    /**
     * Heavier parts stack in smaller piles, and each bound is inclusive: 15 g gives 64, 45 g gives
     * 32, 200 g gives 16 and 1000 g gives 4.
     */
    private static int stackSizeFor(ComponentStats stats) {
        float grams = stats.weight();
        if (grams <= 15) return 64;
        if (grams <= 60) return 32;
        if (grams <= 200) return 16;
        if (grams <= 800) return 8;
        return 4;
    }

    public ComponentStats getStats() { return stats; }

    public ComponentType getComponentType() { return stats.type(); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return PartsPiles.placeOn(ctx);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.fpv.part.type",
                Component.translatable(typeKey())));
        tooltip.accept(Component.translatable("tooltip.fpv.component_condition",
                ComponentCondition.percent(stack)));
        // This is a statement switch with no default, so a ComponentType added without a case here
        // gets only the type, condition and placement lines. VTX and camera parts show no weight
        // line.
        switch (stats.type()) {
            case FRAME -> {
                tooltip.accept(Component.translatable("tooltip.fpv.part.size", fmt(stats.frameSize())));
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
                appendFrameTuning(stack, tooltip);
            }
            case MOTOR -> {
                // KV, and for cameras FOV and tilt, are cast to int, which truncates, so 2450.7
                // shows as 2450.
                tooltip.accept(Component.translatable("tooltip.fpv.part.kv", (int) stats.motorKv()));
                tooltip.accept(Component.translatable("tooltip.fpv.part.power", fmt(stats.motorPower())));
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
            }
            case BATTERY -> {
                // Cells and capacity are already ints and go to the translation unformatted.
                tooltip.accept(Component.translatable("tooltip.fpv.part.cells", stats.batteryCells(), stats.batteryCapacity()));
                tooltip.accept(Component.translatable("tooltip.fpv.part.discharge", fmt(stats.batteryMaxDischarge())));
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
            }
            case PROPELLER -> {
                tooltip.accept(Component.translatable("tooltip.fpv.part.prop_size",
                        fmt(stats.propDiameter()), fmt(stats.propPitch()), stats.propBlades()));
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
            }
            case VTX -> {
                tooltip.accept(Component.translatable("tooltip.fpv.part.vtx_power", stats.vtxPowerMw()));
                tooltip.accept(Component.translatable("tooltip.fpv.part.vtx_range", fmt(stats.vtxRangeMultiplier())));
            }
            case CAMERA -> {
                tooltip.accept(Component.translatable("tooltip.fpv.part.fov", (int) stats.cameraFov()));
                tooltip.accept(Component.translatable("tooltip.fpv.part.tilt", (int) stats.cameraTiltAngle()));
            }
            case FLIGHT_CONTROLLER -> {
                if (stats.fcHasOsd())
                    tooltip.accept(Component.translatable("tooltip.fpv.part.osd"));
                if (stats.fcHasBlackbox())
                    tooltip.accept(Component.translatable("tooltip.fpv.part.blackbox"));
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
            }
            case MODULE, FIRMWARE ->
                tooltip.accept(Component.translatable("tooltip.fpv.part.weight", fmt(stats.weight())));
        }
        tooltip.accept(Component.translatable("tooltip.fpv.component_place"));
    }

    /** Behaviour tuning a frame contributes once assembled (wing and stall
     * lines only for fixed-wing frames, then agility and toughness). */
    private static void appendFrameTuning(ItemStack stack, Consumer<Component> tooltip) {
        FrameSpec spec = FrameSpecs.byItem(stack.getItem());
        // A frame with no FrameSpec registered for its item shows only its size and weight, with
        // no tuning lines.
        if (spec == null) return;
        FrameTuning t = spec.tuning();
        if (spec.isFixedWing()) {
            tooltip.accept(Component.translatable("tooltip.fpv.part.wing",
                    fmt(t.wingArea()), fmt(t.liftCoeff())));
            // Max speed is rounded to a whole number, so 27.6 shows as 28, while stall speed keeps
            // up to two decimals.
            tooltip.accept(Component.translatable("tooltip.fpv.part.stall",
                    fmt(t.stallSpeed()), Math.round(t.maxSpeed())));
        }
        tooltip.accept(Component.translatable("tooltip.fpv.part.agility",
                fmt(t.agility()), fmt(t.dragFactor())));
        tooltip.accept(Component.translatable("tooltip.fpv.part.toughness",
                fmt(t.toughness()), fmt(t.liftCapacityKg())));
    }

    private static String fmt(float v) {
        // Locale.ROOT keeps the decimal separator a dot, which the trimming below relies on.
        // Traces: 1.5 gives "1.50" then "1.5"; 2.0 gives "2.00", then "2.", then "2". For 10.0,
        // stripping stops at the dot, so the result is "10", not "1".
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * This is a switch expression, so it must cover every ComponentType or the code fails to
     * compile. Frame, battery, camera and module reuse the assembly screen's part labels; the
     * other types use tooltip-specific keys.
     */
    private String typeKey() {
        return switch (stats.type()) {
            case FRAME -> "screen.fpv.assembly.part.frame";
            case MOTOR -> "tooltip.fpv.part.type_motor";
            case BATTERY -> "screen.fpv.assembly.part.battery";
            case PROPELLER -> "tooltip.fpv.part.type_propeller";
            case VTX -> "tooltip.fpv.part.type_vtx";
            case CAMERA -> "screen.fpv.assembly.part.camera";
            case FLIGHT_CONTROLLER -> "tooltip.fpv.part.type_fc";
            case MODULE -> "screen.fpv.assembly.part.module";
            case FIRMWARE -> "tooltip.fpv.part.type_firmware";
        };
    }
}
