package org.zenremex.fpv.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.zenremex.fpv.assembly.ModularDroneItem;
import org.zenremex.fpv.component.BatteryItem;

/**
 * Unified charge access for anything that holds a battery — the standalone Battery item stores
 * {@code Charge}; a drone/ModularDrone stores {@code Battery.currentCapacity/capacity} inline.
 * Normalizes both to a 0..1 fraction.
 */
public final class BatteryCharge {
    private BatteryCharge() {}

    public static boolean isChargeable(ItemStack stack) {
        return stack.getItem() instanceof BatteryItem || stack.getItem() instanceof DroneItem
                || stack.getItem() instanceof ModularDroneItem;
    }

    /** Charge fraction 0..1, or -1 if the stack has no battery. */
    public static float get(ItemStack stack) {
        // Any item other than a Battery, drone or modular drone reports -1, so a negative result
        // means the stack holds no charge at all.
        if (!isChargeable(stack)) return -1;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = cd == null ? null : cd.copyTag();
        if (stack.getItem() instanceof BatteryItem) {
            // A Battery with no Charge tag yet reads as full.
            return tag != null && tag.contains("Charge")
                    ? clamp(tag.getFloatOr("Charge", 0f)) : 1f;
        }
        if (tag != null && tag.contains("Battery")) {
            CompoundTag bat = tag.getCompoundOrEmpty("Battery");
            float cap = bat.getFloatOr("capacity", 0f);
            // With no usable capacity a fraction has no scale and the division would be by zero,
            // so this counts as full.
            if (cap <= 0f) return 1f;
            return clamp(bat.getFloatOr("currentCapacity", 0f) / cap);
        }
        return 1f; // no battery installed yet → treat as full
    }

    /** Add {@code delta} (fraction) to charge, clamped. Returns true if the stack changed. */
    public static boolean add(ItemStack stack, float delta) {
        float cur = get(stack);
        // Nothing is added for a stack with no battery (-1) or one already full.
        if (cur < 0 || cur >= 1f) return false;
        float next = clamp(cur + delta);
        // Only increases are written. A zero or negative delta leaves the stack untouched and
        // returns false.
        if (next <= cur) return false;
        set(stack, next);
        return true;
    }

    /** Set the charge to {@code fraction}, creating a battery component if the drone is empty. */
    public static void set(ItemStack stack, float fraction) {
        float f = clamp(fraction);
        if (stack.getItem() instanceof BatteryItem b) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
                t.putFloat("Charge", f);
                t.putInt("Capacity", b.getCapacity());
            });
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
            CompoundTag bat = t.getCompoundOrEmpty("Battery");
            float cap = bat.getFloatOr("capacity", 0f);
            if (cap <= 0f) {
                cap = 1300f; // empty drone → give it a default capacity so the value has a scale
                bat.putFloat("capacity", cap);
            }
            // Stored in absolute units. For example, capacity 1300 at fraction 0.5 gives
            // currentCapacity 650 and voltage 2.1.
            bat.putFloat("currentCapacity", cap * f);
            // Voltage scales with charge (4.2 at full).
            bat.putFloat("voltage", 4.2f * f);
            t.put("Battery", bat);
        });
    }

    /**
     * Bounds to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static float clamp(float v) { return v < 0 ? 0 : Math.min(v, 1f); }
}
