/*
 * Holds the parts fitted to one drone as mutable item stacks, one field or array slot per role,
 * and converts them to and from an NBT compound that stores each part's registry id and wear
 * condition. Fit checks go through isCompatible, which feeds the frame's size and family into
 * ComponentFit. Validation and every derived flight stat go through parts(), which snapshots stats
 * and condition ratios into an AssemblyParts that does the math. The frame spec, looked up from
 * the frame item, supplies motor count, role and tuning. Callers change the public fields
 * directly, so each getter recomputes from the current stacks.
 */
package org.zenremex.fpv.assembly;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.zenremex.fpv.component.ComponentCatalog;
import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.component.ComponentType;
import org.zenremex.fpv.component.FirmwareItem;
import org.zenremex.fpv.component.FirmwareType;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.component.ModuleItem;
import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.component.PlaneFrameItem;
import org.zenremex.fpv.component.PlaneMotorItem;
import org.zenremex.fpv.component.PlanePropellerItem;
import org.zenremex.fpv.component.RadioChannel;
import org.zenremex.fpv.data.DroneData;
import org.zenremex.fpv.item.ModItems;

/**
 * In-memory assembly. Every component slot accepts a component item;
 * compatibility is size-tiered against the installed frame. Stats derive from
 * the installed parts' {@link ComponentItem} stats.
 */
public class DroneAssembly {
    /**
     * Motor and prop arrays always have this many slots; frames with fewer motors leave the upper
     * slots empty, and frameComponentsCompatible fails if anything sits past the frame's motor
     * count.
     */
    public static final int MAX_MOTORS = 8;
    public static final int BAY_SIZE = 4;

    private static final float THRUST_N_PER_POWER = 6.6f;
    private static final float ROTOR_THRUST_N_PER_POWER = 11f;

    public ItemStack frame = ItemStack.EMPTY;
    public ItemStack battery = ItemStack.EMPTY;
    public ItemStack camera = ItemStack.EMPTY;
    public ItemStack module = ItemStack.EMPTY;
    public ItemStack firmware = ItemStack.EMPTY;
    /** Video transmitter. */
    public ItemStack vtx = ItemStack.EMPTY;
    /** Flight controller. */
    public ItemStack fc = ItemStack.EMPTY;
    /** Video channel. */
    public int channel = 1;
    public final ItemStack[] motors = new ItemStack[MAX_MOTORS];
    public final ItemStack[] props = new ItemStack[MAX_MOTORS];
    /** Drone cards carried in the bay. */
    public final ItemStack[] bay = new ItemStack[BAY_SIZE];

    /**
     * New arrays hold nulls, so every slot is set to EMPTY here; the rest of the class calls
     * isEmpty on slots without null checks.
     */
    public DroneAssembly() {
        java.util.Arrays.fill(motors, ItemStack.EMPTY);
        java.util.Arrays.fill(props, ItemStack.EMPTY);
        java.util.Arrays.fill(bay, ItemStack.EMPTY);
    }

    /** Serialize installed items (by registry id) with their condition. */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        putStack(t, "Frame", frame);
        putStack(t, "Battery", battery);
        putStack(t, "Camera", camera);
        // Frame, battery and camera are written even when empty, as the air id with full
        // condition, which readStack turns back into an empty stack; the optional slots are left
        // out when empty, and load skips absent keys.
        if (!module.isEmpty()) putStack(t, "Module", module);
        if (!firmware.isEmpty()) putStack(t, "Firmware", firmware);
        if (!vtx.isEmpty()) putStack(t, "Vtx", vtx);
        if (!fc.isEmpty()) putStack(t, "Fc", fc);
        // Channel is always written, which is what marks a compound as coming from this method
        // when load decides whether to fit stock avionics.
        t.putInt("Channel", channel);
        for (int i = 0; i < MAX_MOTORS; i++) {
            if (!motors[i].isEmpty()) putStack(t, "Motor" + i, motors[i]);
            if (!props[i].isEmpty()) putStack(t, "Prop" + i, props[i]);
        }
        for (int i = 0; i < BAY_SIZE; i++) {
            if (!bay[i].isEmpty()) {
                CompoundTag st = new CompoundTag();
                // A bay entry keeps only the count as a byte and the stack's custom data, not the
                // item id; load always rebuilds it as a drone card.
                st.putByte("Count", (byte) bay[i].getCount());
                CustomData cd = bay[i].get(DataComponents.CUSTOM_DATA);
                if (cd != null) st.put("Data", cd.copyTag()); // per-stack payload
                t.put("Bay" + i, st);
            }
        }
        return t;
    }

    /** Fills empty FC/VTX slots with the stock avionics for the frame's size. */
    public void fitStockAvionics() {
        // When the frame is not a component item, stock parts are chosen for a size of 5.
        float size = frame.getItem() instanceof ComponentItem ci ? ci.getStats().frameSize() : 5f;
        if (fc.isEmpty()) fc = stock(ComponentCatalog.stockFc(size));
        if (vtx.isEmpty()) vtx = stock(ComponentCatalog.stockVtx(size));
    }

    private static ItemStack stock(ComponentStats stats) {
        // Stats with no registered item give an empty stack, leaving that slot empty.
        java.util.function.Supplier<? extends net.minecraft.world.item.Item> item = ModComponents.itemFor(stats);
        return item == null ? ItemStack.EMPTY : new ItemStack(item.get());
    }

    private static void putStack(CompoundTag t, String key, ItemStack s) {
        CompoundTag c = new CompoundTag();
        c.putString("Id", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
        ComponentCondition.write(c, ComponentCondition.get(s)); // wear survives save/load
        t.put(key, c);
    }

    public static DroneAssembly load(CompoundTag t) {
        DroneAssembly a = new DroneAssembly();
        a.frame = readStack(t, "Frame");
        a.battery = readStack(t, "Battery");
        a.camera = readStack(t, "Camera");
        if (t.contains("Module")) a.module = readStack(t, "Module");
        if (t.contains("Firmware")) a.firmware = readStack(t, "Firmware");
        if (t.contains("Vtx")) a.vtx = readStack(t, "Vtx");
        if (t.contains("Fc")) a.fc = readStack(t, "Fc");
        // Saves without a Channel tag get the stock avionics set; save()
        // always writes it.
        if (!t.contains("Channel") && !a.frame.isEmpty() && !a.isBareFrame()) {
            a.fitStockAvionics();
        }
        // A missing Channel tag passes 0 to RadioChannel.clamp, which decides the resulting
        // channel.
        a.channel = RadioChannel.clamp(t.getIntOr("Channel", 0));
        for (int i = 0; i < MAX_MOTORS; i++) {
            if (t.contains("Motor" + i)) a.motors[i] = readStack(t, "Motor" + i);
            if (t.contains("Prop" + i)) a.props[i] = readStack(t, "Prop" + i);
        }
        for (int i = 0; i < BAY_SIZE; i++) {
            CompoundTag st = t.getCompound("Bay" + i).orElse(null);
            if (st != null) {
                // Count is at least 1, so a missing or zero byte still restores one card.
                ItemStack s = new ItemStack(ModItems.DRONE_CARD.get(), Math.max(1, st.getByteOr("Count", (byte) 0)));
                if (st.contains("Data")) {
                    CustomData.set(DataComponents.CUSTOM_DATA, s, st.getCompoundOrEmpty("Data"));
                }
                a.bay[i] = s;
            }
        }
        return a;
    }

    private static ItemStack readStack(CompoundTag t, String key) {
        if (!t.contains(key)) return ItemStack.EMPTY;
        // getCompound gives null when the key holds a plain string, which selects the bare-id
        // form; such stacks get no condition tag and so read as full health.
        CompoundTag c = t.getCompound(key).orElse(null);
        // Either a bare id string or a compound with id and condition.
        Identifier id = Identifier.tryParse(c == null ? t.getStringOr(key, "") : c.getStringOr("Id", ""));
        // An unparsable id, or any id the registry resolves to air, gives an empty stack.
        Item item = id != null ? BuiltInRegistries.ITEM.getValue(id) : Items.AIR;
        if (item == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        if (c != null) ComponentCondition.set(stack, ComponentCondition.read(c));
        return stack;
    }

    /** Installed frame's spec, or null if absent/unknown. */
    public FrameSpec frameSpec() {
        return frame.isEmpty() ? null : FrameSpecs.byItem(frame.getItem());
    }

    public boolean isComplete() {
        return validate().isComplete();
    }

    /** Frame-only assembly: a frame installed and no other slot filled. */
    public boolean isBareFrame() {
        if (frame.isEmpty()) return false;
        if (!battery.isEmpty() || !camera.isEmpty() || !module.isEmpty()
                || !firmware.isEmpty() || !vtx.isEmpty() || !fc.isEmpty()) return false;
        for (int i = 0; i < MAX_MOTORS; i++) {
            if (!motors[i].isEmpty() || !props[i].isEmpty()) return false;
        }
        for (int i = 0; i < BAY_SIZE; i++) {
            if (!bay[i].isEmpty()) return false;
        }
        return true;
    }

    public DroneAssemblyValidator.ValidationResult validate() {
        FrameSpec spec = frameSpec();
        // Fit is reduced to one flag before validation, so the validator learns only pass or fail,
        // not which part failed.
        return parts().validate(spec, frameComponentsCompatible(spec));
    }

    private boolean frameComponentsCompatible(FrameSpec spec) {
        // With no spec, n is 0 and ok starts false, so the result is false whatever is installed.
        int n = spec != null ? spec.motorCount() : 0;
        boolean ok = spec != null
                && compatibleIfPresent(battery)
                && compatibleIfPresent(camera)
                && compatibleIfPresent(module)
                && compatibleIfPresent(firmware)
                && compatibleIfPresent(vtx)
                && compatibleIfPresent(fc);
        for (int i = 0; i < MAX_MOTORS; i++) {
            // The &= keeps any earlier failure; e.g. on a four-motor frame, compatible parts in
            // slots 0 to 3 pass, and any motor or prop in slot 4 or above fails the whole check.
            if (i < n) ok &= compatibleIfPresent(motors[i]) && compatibleIfPresent(props[i]);
            else if (!motors[i].isEmpty() || !props[i].isEmpty()) ok = false;
        }
        return ok;
    }

    private boolean compatibleIfPresent(ItemStack component) {
        return component.isEmpty() || isCompatible(frame, component);
    }

    /** Frame-family/size gate for fitting {@code other} to {@code frame}. */
    public static boolean isCompatible(ItemStack frame, ItemStack other) {
        // Either stack empty, a frame without FRAME-type stats, or a part that is not a component
        // item all give false.
        if (frame.isEmpty() || other.isEmpty()) return false;
        ComponentStats fs = stats(frame, ComponentType.FRAME);
        if (fs == null || !(other.getItem() instanceof ComponentItem ci)) return false;
        ComponentStats os = ci.getStats();
        float size = fs.frameSize();
        boolean plane = isPlaneFrame(frame);
        // Plane motors/props fit only plane frames, and other motors/props
        // only non-plane frames.
        boolean planePart = other.getItem() instanceof PlaneMotorItem || other.getItem() instanceof PlanePropellerItem;
        // A plane motor checked against a multirotor frame, for example, returns false here before
        // any size tier runs.
        if (planePart != plane && (os.type() == ComponentType.MOTOR || os.type() == ComponentType.PROPELLER)) return false;
        return switch (os.type()) {
            case FRAME -> true;
            case MOTOR -> ComponentFit.motor(size, plane, os);
            case PROPELLER -> ComponentFit.propeller(size, plane, os);
            case BATTERY -> ComponentFit.battery(size, plane, os);
            case CAMERA -> ComponentFit.camera(size, os);
            // Module and firmware fits also require the matching item class; a MODULE-typed
            // component that is not a ModuleItem fails.
            case MODULE -> other.getItem() instanceof ModuleItem mi && ComponentFit.module(size, plane, mi.getModuleType());
            case FIRMWARE -> other.getItem() instanceof FirmwareItem fw && ComponentFit.firmware(size, fw.getFirmwareType());
            // Remaining types, such as VTX and flight controller, fit any frame.
            default -> true;
        };
    }

    public static boolean isPlaneFrame(ItemStack frame) {
        return frame.getItem() instanceof PlaneFrameItem;
    }

    /** Battery fit for the frame's size and family (5" rotor size when no frame stats). */
    private static boolean compatibleBattery(ItemStack frame, ComponentStats b) {
        ComponentStats f = stats(frame, ComponentType.FRAME);
        float size = f != null ? f.frameSize() : 5f;
        return ComponentFit.battery(size, isPlaneFrame(frame), b);
    }

    // ---- bay -----------------------------------------------------------------
    public enum BayKind { NONE, STRIKE, CARRIER }

    /** What this airframe can carry in its bay. */
    public BayKind bayKind() {
        FrameSpec spec = frameSpec();
        if (spec == null) return BayKind.NONE;
        // The carrier role alone grants a carrier bay; any other role gets none unless it is a
        // spotter with a targeting module.
        if (spec.role() == FrameRole.CARRIER) return BayKind.CARRIER;
        // Spotters need a targeting module to use the bay.
        if (spec.role() == FrameRole.SPOTTER && moduleType() == ModuleType.TARGETING) {
            return BayKind.STRIKE;
        }
        return BayKind.NONE;
    }

    /** Whether {@code card} fits this airframe's bay. */
    public boolean bayAccepts(ItemStack card) {
        if (!DroneCardItem.isCard(card)) return false;
        return switch (bayKind()) {
            case NONE -> false;
            // Strike bays take only cards without a bay of their own.
            case STRIKE -> !DroneCardItem.hasBay(card);
            // Carriers take non-wing cards up to 7" frames.
            case CARRIER -> !DroneCardItem.isWing(card) && DroneCardItem.frameSize(card) <= 7f;
        };
    }

    public boolean bayEmpty() {
        for (ItemStack s : bay) if (!s.isEmpty()) return false;
        return true;
    }

    public int bayCount() {
        int n = 0;
        // Sums stack counts, so a slot holding several cards counts each card.
        for (ItemStack s : bay) n += s.getCount();
        return n;
    }

    /** Airframe handling character. */
    public FrameTuning tuning() {
        FrameSpec spec = frameSpec();
        return spec != null ? spec.tuning() : FrameTuning.DEFAULT;
    }

    /** Airframe kind; multirotor when no frame spec. */
    public FrameKind frameKind() {
        FrameSpec spec = frameSpec();
        return spec != null ? spec.kind() : FrameKind.MULTIROTOR;
    }

    public ModuleType moduleType() {
        return module.getItem() instanceof ModuleItem mi ? mi.getModuleType() : null;
    }

    public FirmwareType firmwareType() {
        return firmware.getItem() instanceof FirmwareItem fw ? fw.getFirmwareType() : null;
    }

    /** Most worn installed part (lowest condition below full). */
    public record RepairTarget(ComponentType type, int index, ItemStack stack, int condition) {}

    public RepairTarget repairTarget() {
        RepairTarget worst = null;
        // Strict less-than in damagedBefore keeps the first part visited on ties, so the frame
        // wins over an equally worn battery and motor i over prop i; VTX and FC are not scanned.
        worst = damagedBefore(worst, ComponentType.FRAME, -1, frame);
        worst = damagedBefore(worst, ComponentType.BATTERY, -1, battery);
        worst = damagedBefore(worst, ComponentType.CAMERA, -1, camera);
        worst = damagedBefore(worst, ComponentType.MODULE, -1, module);
        worst = damagedBefore(worst, ComponentType.FIRMWARE, -1, firmware);
        for (int i = 0; i < MAX_MOTORS; i++) {
            worst = damagedBefore(worst, ComponentType.MOTOR, i, motors[i]);
            worst = damagedBefore(worst, ComponentType.PROPELLER, i, props[i]);
        }
        return worst;
    }

    /** Worst installed-part condition, or full when nothing is worn. */
    public int minimumCondition() {
        RepairTarget worst = repairTarget();
        // Null from repairTarget means every scanned part is empty or at full condition, giving
        // MAX.
        return worst == null ? ComponentCondition.MAX : worst.condition();
    }

    private static RepairTarget damagedBefore(
            RepairTarget worst, ComponentType type, int index, ItemStack part) {
        if (part.isEmpty()) return worst;
        int c = ComponentCondition.get(part);
        // Parts at full condition are never chosen, so worst stays null when nothing scanned is
        // worn.
        if (c < ComponentCondition.MAX && (worst == null || c < worst.condition())) {
            return new RepairTarget(type, index, part, c);
        }
        return worst;
    }

    /** Stats of the installed part of the given type, or null if empty/wrong type. */
    private static ComponentStats stats(ItemStack stack, ComponentType type) {
        // A component item of the wrong type for its slot gives null, so parts() treats it like an
        // empty slot.
        if (stack.isEmpty() || !(stack.getItem() instanceof ComponentItem ci) || ci.getComponentType() != type) return null;
        return ci.getStats();
    }

    // ---- derived stats -------------------------------------------------------
    // Each getter below builds a fresh parts() snapshot; the math itself lives
    // in AssemblyParts.

    /** Snapshot of the installed parts and their conditions. */
    public AssemblyParts parts() {
        // ComponentCondition.ratio reports 1 for an empty stack, so an empty motor or prop slot
        // has null stats with ratio 1; module, firmware, VTX and FC pass stats without a
        // condition.
        ComponentStats[] ms = new ComponentStats[MAX_MOTORS];
        ComponentStats[] ps = new ComponentStats[MAX_MOTORS];
        float[] mc = new float[MAX_MOTORS];
        float[] pc = new float[MAX_MOTORS];
        for (int i = 0; i < MAX_MOTORS; i++) {
            ms[i] = stats(motors[i], ComponentType.MOTOR);
            ps[i] = stats(props[i], ComponentType.PROPELLER);
            mc[i] = ComponentCondition.ratio(motors[i]);
            pc[i] = ComponentCondition.ratio(props[i]);
        }
        return new AssemblyParts(
                stats(frame, ComponentType.FRAME), ComponentCondition.ratio(frame),
                stats(battery, ComponentType.BATTERY), ComponentCondition.ratio(battery),
                stats(camera, ComponentType.CAMERA), ComponentCondition.ratio(camera),
                stats(module, ComponentType.MODULE),
                stats(firmware, ComponentType.FIRMWARE),
                stats(vtx, ComponentType.VTX),
                stats(fc, ComponentType.FLIGHT_CONTROLLER),
                ms, mc, ps, pc, isPlaneFrame(frame));
    }

    public float vtxRangeMultiplier() {
        return parts().vtxRangeMultiplier();
    }

    public boolean hasOsd() {
        return parts().hasOsd();
    }

    public float frameSizeInches() {
        return parts().frameSize();
    }

    public float propPitchSpeed() {
        return parts().propPitchSpeed();
    }

    public float propDiameterInches() {
        return parts().propDiameterInches();
    }

    public float totalMassKg() {
        return parts().totalMassKg();
    }

    public float motorThrustFactor(int i) {
        return parts().motorThrustFactor(i);
    }

    public float slotEfficiency(int i) {
        return parts().slotEfficiency(i);
    }

    public float stressFactor() {
        FrameSpec spec = frameSpec();
        // With no frame spec, a motor count of 0 is passed.
        return parts().stressFactor(spec != null ? spec.motorCount() : 0);
    }

    /** Total installed max motor thrust in Newtons; 1 when no frame spec. */
    public float totalThrustN() {
        FrameSpec spec = frameSpec();
        // No spec returns 1 at once, without building a parts snapshot.
        return spec == null ? 1f : parts().totalThrustN(spec.motorCount());
    }

    public float[] computeTrim() {
        // frameSpec may be null here and is passed on unchecked.
        return parts().computeTrim(frameSpec());
    }

    /** Build the flight parameter set from this assembly. */
    public DroneData buildDroneData() {
        return parts().buildDroneData(frameSpec());
    }

}
