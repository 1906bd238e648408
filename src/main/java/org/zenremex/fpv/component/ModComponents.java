/*
 * Registers the drone and plane component items in the fpv namespace and keeps a reverse index
 * from each stats object to its registered holder. Each constant below calls component(), which
 * queues a registration whose factory gets the item properties plus a ComponentCatalog stats
 * object, and records the holder under that stats instance. itemFor lets code that holds only a
 * ComponentStats find the matching item. Static fields initialise in declaration order, so the
 * register and the index must come before the first component() call.
 */
package org.zenremex.fpv.component;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModComponents {
    /**
     * Holders handed out by this register resolve to items only after it has been attached to a
     * mod event bus and registration has run, so reading a holder's value during class
     * initialisation would fail.
     */
    public static final DeferredRegister.Items COMPONENTS = DeferredRegister.createItems("fpv");
    /**
     * Keyed by reference identity, not equals: itemFor finds a holder only for the exact instance
     * passed to component(), here a ComponentCatalog constant, and an equal-valued but separate
     * instance yields null. It must stay above the constants, which call component() during static
     * initialisation; a still-null map would throw NullPointerException.
     */
    private static final Map<ComponentStats, DeferredHolder<Item, Item>> BY_STATS = new IdentityHashMap<>();

    /**
     * The name becomes the registry path under fpv, and the factory decides which item class is
     * built from the properties the register supplies.
     */
    private static DeferredHolder<Item, Item> component(String name, ComponentStats stats,
            BiFunction<Item.Properties, ComponentStats, Item> factory) {
        // The factory is not run here: registerItem keeps the lambda, which captures stats, and
        // calls it later during registration, so when this method returns only the holder exists,
        // not the item.
        DeferredHolder<Item, Item> registered = COMPONENTS.registerItem(name, p -> factory.apply(p, stats));
        // This put is what fills the reverse index; if the same stats instance were passed twice,
        // the later holder would replace the earlier one and itemFor would return only that one.
        BY_STATS.put(stats, registered);
        return registered;
    }

    /** The registered item carrying these stats, or null if none does. */
    public static Supplier<? extends Item> itemFor(ComponentStats stats) {
        // As a static method, calling this first initialises the class, which runs every
        // component() call below, so the map is complete before the lookup; null stats returns
        // null without touching the map. The holder's get() works only once registration has run.
        return stats == null ? null : BY_STATS.get(stats);
    }

    /**
     * The string is the registry id, so changing it changes the item's id, while the field name
     * can differ freely.
     */
    public static final DeferredHolder<Item, Item> FRAME_5INCH = component("frame_5inch",
            ComponentCatalog.FRAME_5INCH, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_7INCH = component("frame_7inch",
            ComponentCatalog.FRAME_7INCH, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_TINY_WHOOP = component("frame_tiny_whoop",
            ComponentCatalog.FRAME_TINY_WHOOP, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_CINEWHOOP = component("frame_cinewhoop",
            ComponentCatalog.FRAME_CINEWHOOP, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_INTERCEPTOR = component("frame_interceptor",
            ComponentCatalog.FRAME_INTERCEPTOR, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_HEXA_6INCH = component("frame_hexa_6inch",
            ComponentCatalog.FRAME_HEXA_6INCH, FrameItem::new);
    public static final DeferredHolder<Item, Item> FRAME_OCTO_8INCH = component("frame_octo_8inch",
            ComponentCatalog.FRAME_OCTO_8INCH, FrameItem::new);

    /**
     * Fixed-wing frames get their own item class, PlaneFrameItem, while their stats still come
     * from the same catalog.
     */
    public static final DeferredHolder<Item, Item> PLANE_FRAME_TRAINER = component("plane_frame_trainer",
            ComponentCatalog.PLANE_FRAME_TRAINER, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_DELTA = component("plane_frame_delta",
            ComponentCatalog.PLANE_FRAME_DELTA, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_GLIDER = component("plane_frame_glider",
            ComponentCatalog.PLANE_FRAME_GLIDER, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_STRIKE = component("plane_frame_strike",
            ComponentCatalog.PLANE_FRAME_STRIKE, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_CARGO = component("plane_frame_cargo",
            ComponentCatalog.PLANE_FRAME_CARGO, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_WING = component("plane_frame_wing",
            ComponentCatalog.PLANE_FRAME_WING, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_SCOUT = component("plane_frame_scout",
            ComponentCatalog.PLANE_FRAME_SCOUT, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_KAMIKAZE = component("plane_frame_kamikaze",
            ComponentCatalog.PLANE_FRAME_KAMIKAZE, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_CARRIER = component("plane_frame_carrier",
            ComponentCatalog.PLANE_FRAME_CARRIER, PlaneFrameItem::new);
    public static final DeferredHolder<Item, Item> PLANE_FRAME_LOITER = component("plane_frame_loiter",
            ComponentCatalog.PLANE_FRAME_LOITER, PlaneFrameItem::new);

    /**
     * Registry ids add a kv suffix that the field names drop, for example motor_2207_2450kv for
     * MOTOR_2207_2450.
     */
    public static final DeferredHolder<Item, Item> MOTOR_2207_2450 = component("motor_2207_2450kv",
            ComponentCatalog.MOTOR_2207_2450, MotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_2306_1700 = component("motor_2306_1700kv",
            ComponentCatalog.MOTOR_2306_1700, MotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_1103_8000 = component("motor_1103_8000kv",
            ComponentCatalog.MOTOR_1103_8000, MotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_1404_4500 = component("motor_1404_4500kv",
            ComponentCatalog.MOTOR_1404_4500, MotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_2806_1300 = component("motor_2806_1300kv",
            ComponentCatalog.MOTOR_2806_1300, MotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_3115_900 = component("motor_3115_900kv",
            ComponentCatalog.MOTOR_3115_900, MotorItem::new);

    /**
     * Plane motors are built as PlaneMotorItem, which extends MotorItem without overrides, so an
     * instanceof MotorItem check also accepts them and getPower and getKv read their stats the
     * same way.
     */
    public static final DeferredHolder<Item, Item> MOTOR_2814_1100 = component("motor_2814_1100kv",
            ComponentCatalog.MOTOR_2814_1100, PlaneMotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_3548_900 = component("motor_3548_900kv",
            ComponentCatalog.MOTOR_3548_900, PlaneMotorItem::new);
    public static final DeferredHolder<Item, Item> MOTOR_4250_650 = component("motor_4250_650kv",
            ComponentCatalog.MOTOR_4250_650, PlaneMotorItem::new);

    /**
     * Any numeric rating comes from the stats object, not from the id string.
     */
    public static final DeferredHolder<Item, Item> BATTERY_1S_300 = component("battery_1s_300",
            ComponentCatalog.BATTERY_1S_300, BatteryItem::new);
    public static final DeferredHolder<Item, Item> BATTERY_4S_1300 = component("battery_4s_1300",
            ComponentCatalog.BATTERY_4S_1300, BatteryItem::new);
    public static final DeferredHolder<Item, Item> BATTERY_6S_1100 = component("battery_6s_1100",
            ComponentCatalog.BATTERY_6S_1100, BatteryItem::new);
    public static final DeferredHolder<Item, Item> BATTERY_4S_650 = component("battery_4s_650",
            ComponentCatalog.BATTERY_4S_650, BatteryItem::new);
    public static final DeferredHolder<Item, Item> BATTERY_6S_5000 = component("battery_6s_5000",
            ComponentCatalog.BATTERY_6S_5000, BatteryItem::new);

    /**
     * Quad props use PropellerItem, whose thrust factor is derived from each stats object's
     * efficiency, diameter and pitch.
     */
    public static final DeferredHolder<Item, Item> PROP_5X4X3 = component("prop_5x4x3", ComponentCatalog.PROP_5X4X3,
            PropellerItem::new);
    public static final DeferredHolder<Item, Item> PROP_5X4X2 = component("prop_5x4x2", ComponentCatalog.PROP_5X4X2,
            PropellerItem::new);
    public static final DeferredHolder<Item, Item> PROP_3X2X3 = component("prop_3x2x3", ComponentCatalog.PROP_3X2X3,
            PropellerItem::new);
    public static final DeferredHolder<Item, Item> PROP_65MM = component("prop_65mm", ComponentCatalog.PROP_65MM,
            PropellerItem::new);

    /**
     * PlanePropellerItem is a PropellerItem subclass with no overrides, so these use the same
     * thrust formula and also pass instanceof PropellerItem checks.
     */
    public static final DeferredHolder<Item, Item> PROP_8X6 = component("prop_8x6", ComponentCatalog.PROP_8X6,
            PlanePropellerItem::new);
    public static final DeferredHolder<Item, Item> PROP_10X5 = component("prop_10x5", ComponentCatalog.PROP_10X5,
            PlanePropellerItem::new);
    public static final DeferredHolder<Item, Item> PROP_12X6 = component("prop_12x6", ComponentCatalog.PROP_12X6,
            PlanePropellerItem::new);

    /**
     * Transmitters, like the flight controllers below, use the plain ComponentItem, so their item
     * class alone does not tell them apart from each other or from the controllers; the stats
     * object does.
     */
    public static final DeferredHolder<Item, Item> VTX_25MW = component("vtx_25mw", ComponentCatalog.VTX_25MW,
            ComponentItem::new);
    public static final DeferredHolder<Item, Item> VTX_200MW = component("vtx_200mw", ComponentCatalog.VTX_200MW,
            ComponentItem::new);
    public static final DeferredHolder<Item, Item> VTX_800MW = component("vtx_800mw", ComponentCatalog.VTX_800MW,
            ComponentItem::new);

    public static final DeferredHolder<Item, Item> CAMERA_STANDARD = component("camera_standard",
            ComponentCatalog.CAMERA_STANDARD, CameraItem::new);
    public static final DeferredHolder<Item, Item> CAMERA_WIDE = component("camera_wide", ComponentCatalog.CAMERA_WIDE,
            CameraItem::new);

    public static final DeferredHolder<Item, Item> FC_F411 = component("fc_f411", ComponentCatalog.FC_F411,
            ComponentItem::new);
    public static final DeferredHolder<Item, Item> FC_H7 = component("fc_h7", ComponentCatalog.FC_H7,
            ComponentItem::new);

    // Installable slot modules.
    public static final DeferredHolder<Item, Item> MODULE_PAYLOAD_BAY = component("module_payload_bay",
            ComponentCatalog.MODULE_PAYLOAD_BAY,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));
    /**
     * Each module factory resolves its ModuleType by looking up the stats instance in
     * ComponentCatalog.MODULE_TYPES when the register builds the item, so a new module needs a
     * matching entry there as well as its stats constant.
     */
    public static final DeferredHolder<Item, Item> MODULE_WARHEAD = component("module_warhead",
            ComponentCatalog.MODULE_WARHEAD,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> MODULE_DART_GUN = component("module_dart_gun",
            ComponentCatalog.MODULE_DART_GUN,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> MODULE_STORAGE = component("module_storage",
            ComponentCatalog.MODULE_STORAGE,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> MODULE_TARGETING = component("module_targeting",
            ComponentCatalog.MODULE_TARGETING,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> MODULE_ROCKET_POD = component("module_rocket_pod",
            ComponentCatalog.MODULE_ROCKET_POD,
            (p, s) -> new ModuleItem(p, s, ComponentCatalog.MODULE_TYPES.get(s)));

    // Firmware chips.
    public static final DeferredHolder<Item, Item> FIRMWARE_COMPANION = component("firmware_companion",
            ComponentCatalog.FIRMWARE_COMPANION,
            (p, s) -> new FirmwareItem(p, s, ComponentCatalog.FIRMWARE_TYPES.get(s)));
    /**
     * Firmware chips follow the same pattern with ComponentCatalog.FIRMWARE_TYPES, passing the
     * looked-up value to FirmwareItem alongside the stats, so adding a chip means adding both its
     * stats and its map entry.
     */
    public static final DeferredHolder<Item, Item> FIRMWARE_SCOUT = component("firmware_scout",
            ComponentCatalog.FIRMWARE_SCOUT,
            (p, s) -> new FirmwareItem(p, s, ComponentCatalog.FIRMWARE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> FIRMWARE_GUARDIAN = component("firmware_guardian",
            ComponentCatalog.FIRMWARE_GUARDIAN,
            (p, s) -> new FirmwareItem(p, s, ComponentCatalog.FIRMWARE_TYPES.get(s)));
    public static final DeferredHolder<Item, Item> FIRMWARE_TRADER = component("firmware_trader",
            ComponentCatalog.FIRMWARE_TRADER,
            (p, s) -> new FirmwareItem(p, s, ComponentCatalog.FIRMWARE_TYPES.get(s)));
}
