/*
 * Builds each component's stats once, as shared constants created by the ComponentStats factories.
 * It then gathers frames, motors, propellers, batteries and cameras into lists, maps the module
 * and firmware stats to their enum types, and picks a stock flight controller and VTX from a frame
 * size. Static fields initialise top to bottom, and Java rejects simple-name forward references in
 * static initialisers, so the groupings must stay below every constant they name. Because the
 * constructor is private and nothing creates an instance, the class is used only through its
 * static members.
 */
package org.zenremex.fpv.component;

import java.util.List;
import java.util.Map;

/**
 * The set of available components and their stats, with per-kind lists and lookup maps for
 * module and firmware components.
 */
public final class ComponentCatalog {
    // --- Frames ---

    public static final ComponentStats FRAME_5INCH = ComponentStats.frame("5-inch Frame", 5.0f, 0.8f, 30.0f);
    /**
     * Frame constants are a single shared instance each, so references to the same constant point
     * to the same object.
     */
    public static final ComponentStats FRAME_7INCH = ComponentStats.frame("7-inch Frame", 7.0f, 0.7f, 45.0f);
    public static final ComponentStats FRAME_TINY_WHOOP = ComponentStats.frame("Tiny Whoop Frame", 1.5f, 0.4f, 8.0f);
    public static final ComponentStats FRAME_CINEWHOOP = ComponentStats.frame("Cinewhoop Frame", 3.5f, 0.6f, 40.0f);
    public static final ComponentStats FRAME_INTERCEPTOR = ComponentStats.frame("Interceptor Frame", 5.0f, 0.65f, 34.0f);
    public static final ComponentStats FRAME_HEXA_6INCH = ComponentStats.frame("6-inch Hexa Frame", 6.0f, 0.75f, 70.0f);
    public static final ComponentStats FRAME_OCTO_8INCH = ComponentStats.frame("8-inch Octo Frame", 8.0f, 0.85f, 110.0f);
    /**
     * The PLANE_FRAME_ entries go into the same FRAMES list as the quad frames, so code that
     * iterates FRAMES sees both kinds.
     */
    public static final ComponentStats PLANE_FRAME_TRAINER = ComponentStats.frame("Trainer Airframe", 6.0f, 0.7f, 900.0f);
    public static final ComponentStats PLANE_FRAME_DELTA = ComponentStats.frame("Delta Airframe", 7.0f, 0.75f, 1100.0f);
    public static final ComponentStats PLANE_FRAME_GLIDER = ComponentStats.frame("Glider Airframe", 8.0f, 0.55f, 750.0f);
    public static final ComponentStats PLANE_FRAME_STRIKE = ComponentStats.frame("Strike Airframe", 9.0f, 0.70f, 1_600.0f);
    public static final ComponentStats PLANE_FRAME_CARGO = ComponentStats.frame("Cargo Airframe", 10.0f, 0.80f, 2_400.0f);
    public static final ComponentStats PLANE_FRAME_WING = ComponentStats.frame("Interceptor Wing", 6.0f, 0.60f, 950.0f);
    public static final ComponentStats PLANE_FRAME_SCOUT = ComponentStats.frame("Spotter Airframe", 9.0f, 0.50f, 1_400.0f);
    public static final ComponentStats PLANE_FRAME_KAMIKAZE = ComponentStats.frame("Kamikaze Airframe", 7.0f, 0.65f, 1_050.0f);
    public static final ComponentStats PLANE_FRAME_CARRIER = ComponentStats.frame("Carrier Airframe", 12.0f, 0.90f, 3_400.0f);
    public static final ComponentStats PLANE_FRAME_LOITER = ComponentStats.frame("Loitering Airframe", 11.0f, 0.80f, 2_600.0f);

    // --- Motors ---

    public static final ComponentStats MOTOR_2207_2450 = ComponentStats.motor("2207 2450KV", 2450f, 1.0f, 28f, 32f);
    /**
     * Every motor constant also appears in MOTORS, in this declaration order.
     */
    public static final ComponentStats MOTOR_2306_1700 = ComponentStats.motor("2306 1700KV", 1700f, 0.8f, 28f, 34f);
    public static final ComponentStats MOTOR_1103_8000 = ComponentStats.motor("1103 8000KV", 8000f, 0.3f, 11f, 3.5f);
    public static final ComponentStats MOTOR_1404_4500 = ComponentStats.motor("1404 4500KV", 4500f, 0.5f, 14f, 10f);
    public static final ComponentStats MOTOR_2806_1300 = ComponentStats.motor("2806 1300KV", 1300f, 1.15f, 28f, 42f);
    public static final ComponentStats MOTOR_3115_900 = ComponentStats.motor("3115 900KV", 900f, 1.35f, 31f, 68f);
    public static final ComponentStats MOTOR_2814_1100 = ComponentStats.motor("2814 1100KV", 1_100f, 2.10f, 28f, 78f);
    public static final ComponentStats MOTOR_3548_900 = ComponentStats.motor("3548 900KV", 900f, 3.40f, 35f, 165f);
    public static final ComponentStats MOTOR_4250_650 = ComponentStats.motor("4250 650KV", 650f, 5.00f, 42f, 320f);

    // --- Batteries ---

    public static final ComponentStats BATTERY_1S_300 = ComponentStats.battery("1S 300mAh", 1, 300, 25f, 10f);
    /**
     * BATTERIES keeps this declaration order, not cell count or capacity order, because List.of
     * preserves argument order.
     */
    public static final ComponentStats BATTERY_4S_1300 = ComponentStats.battery("4S 1300mAh", 4, 1300, 100f, 180f);
    public static final ComponentStats BATTERY_6S_1100 = ComponentStats.battery("6S 1100mAh", 6, 1100, 120f, 210f);
    public static final ComponentStats BATTERY_4S_650 = ComponentStats.battery("4S 650mAh", 4, 650, 75f, 95f);
    public static final ComponentStats BATTERY_6S_5000 = ComponentStats.battery("6S 5000mAh", 6, 5000, 100f, 700f);

    // --- Props ---

    public static final ComponentStats PROP_5X4X3 = ComponentStats.propeller("5x4x3", 5f, 4f, 3, 1.00f, 5f);
    /**
     * All seven propeller constants appear in PROPELLERS, in declaration order.
     */
    public static final ComponentStats PROP_5X4X2 = ComponentStats.propeller("5x4x2", 5f, 4f, 2, 0.85f, 4f);
    public static final ComponentStats PROP_3X2X3 = ComponentStats.propeller("3x2x3", 3f, 2f, 3, 0.90f, 2f);
    public static final ComponentStats PROP_65MM = ComponentStats.propeller("65mm", 2.5f, 1.5f, 4, 0.60f, 1f);
    public static final ComponentStats PROP_8X6 = ComponentStats.propeller("8x6", 8f, 6f, 2, 1.00f, 12f);
    public static final ComponentStats PROP_10X5 = ComponentStats.propeller("10x5", 10f, 5f, 2, 1.05f, 20f);
    public static final ComponentStats PROP_12X6 = ComponentStats.propeller("12x6", 12f, 6f, 2, 1.10f, 34f);

    // --- VTX ---

    public static final ComponentStats VTX_25MW = ComponentStats.vtx("25mW VTX", 25, 0.5f, 3.0f);
    /**
     * VTX constants appear in no list here; stockVtx is the only selector in this class that
     * returns them.
     */
    public static final ComponentStats VTX_200MW = ComponentStats.vtx("200mW VTX", 200, 1.0f, 5.0f);
    public static final ComponentStats VTX_800MW = ComponentStats.vtx("800mW VTX", 800, 1.5f, 7.0f);

    // --- Cameras ---

    public static final ComponentStats CAMERA_STANDARD = ComponentStats.camera("Standard Camera", 120f, 30f, 8f);
    /**
     * Both cameras are listed in CAMERAS.
     */
    public static final ComponentStats CAMERA_WIDE = ComponentStats.camera("Wide FPV Camera", 150f, 45f, 10f);

    // --- Flight Controllers ---

    public static final ComponentStats FC_F411 = ComponentStats.fc("F411 FC", true, false, 6f);
    /**
     * Flight controllers appear in no list; stockFc picks between these two.
     */
    public static final ComponentStats FC_H7 = ComponentStats.fc("H7 FC", true, true, 8f);

    // --- Modules ---

    public static final ComponentStats MODULE_PAYLOAD_BAY = ComponentStats.module("Payload Bay", 25f);

    /**
     * Module stats appear only in MODULE_TYPES. A module constant without an entry there gets null
     * from Map.get. Map.of takes at most ten key-value pairs and throws IllegalArgumentException
     * if two keys are equal, so each module's stats must stay distinct.
     */
    public static final ComponentStats MODULE_WARHEAD = ComponentStats.module("Warhead", 150f);

    public static final ComponentStats MODULE_DART_GUN = ComponentStats.module("Dart Gun", 45f);

    public static final ComponentStats MODULE_STORAGE = ComponentStats.module("Cargo Box", 60f);

    public static final ComponentStats MODULE_TARGETING = ComponentStats.module("Targeting Pod", 90f);

    public static final ComponentStats MODULE_ROCKET_POD = ComponentStats.module("Rocket Pod", 110f);

    // --- Firmware ---

    public static final ComponentStats FIRMWARE_COMPANION = ComponentStats.firmware("Companion Firmware", 4f);

    /**
     * Firmware stats appear only in FIRMWARE_TYPES. The same Map.of rules apply: a missing entry
     * gives null from get, and equal keys fail during class initialisation.
     */
    public static final ComponentStats FIRMWARE_SCOUT = ComponentStats.firmware("Scout Firmware", 6f);

    public static final ComponentStats FIRMWARE_GUARDIAN = ComponentStats.firmware("Guardian Firmware", 8f);

    public static final ComponentStats FIRMWARE_TRADER = ComponentStats.firmware("Trader Firmware", 10f);

    // --- Groupings by component kind ---

    public static final List<ComponentStats> FRAMES = List.of(
            FRAME_5INCH, FRAME_7INCH, FRAME_TINY_WHOOP, FRAME_CINEWHOOP, FRAME_INTERCEPTOR,
            FRAME_HEXA_6INCH, FRAME_OCTO_8INCH,
            PLANE_FRAME_TRAINER, PLANE_FRAME_DELTA, PLANE_FRAME_GLIDER, PLANE_FRAME_STRIKE, PLANE_FRAME_CARGO,
            PLANE_FRAME_WING, PLANE_FRAME_SCOUT, PLANE_FRAME_KAMIKAZE, PLANE_FRAME_CARRIER, PLANE_FRAME_LOITER);

    /**
     * List.of gives unmodifiable lists, so add or remove throws UnsupportedOperationException, and
     * a null element would fail class initialisation.
     */
    public static final List<ComponentStats> MOTORS = List.of(
            MOTOR_2207_2450, MOTOR_2306_1700, MOTOR_1103_8000, MOTOR_1404_4500, MOTOR_2806_1300,
            MOTOR_3115_900, MOTOR_2814_1100, MOTOR_3548_900, MOTOR_4250_650);

    /**
     * Iteration follows the argument order shown.
     */
    public static final List<ComponentStats> PROPELLERS = List.of(
            PROP_5X4X3, PROP_5X4X2, PROP_3X2X3, PROP_65MM, PROP_8X6, PROP_10X5, PROP_12X6);

    /**
     * A battery constant left out of this list would still exist but would not be reached by
     * iterating BATTERIES.
     */
    public static final List<ComponentStats> BATTERIES = List.of(
            BATTERY_1S_300, BATTERY_4S_1300, BATTERY_6S_1100, BATTERY_4S_650, BATTERY_6S_5000);

    /**
     * Holds only the two camera constants declared above.
     */
    public static final List<ComponentStats> CAMERAS = List.of(
            CAMERA_STANDARD, CAMERA_WIDE);

    /** ComponentStats to ModuleType, for module components. */
    public static final Map<ComponentStats, ModuleType> MODULE_TYPES = Map.of(
            MODULE_PAYLOAD_BAY, ModuleType.PAYLOAD_BAY,
            MODULE_WARHEAD, ModuleType.WARHEAD,
            MODULE_DART_GUN, ModuleType.DART_GUN,
            MODULE_STORAGE, ModuleType.STORAGE,
            MODULE_TARGETING, ModuleType.TARGETING,
            MODULE_ROCKET_POD, ModuleType.ROCKET_POD);

    /** ComponentStats to FirmwareType, for firmware components. */
    public static final Map<ComponentStats, FirmwareType> FIRMWARE_TYPES = Map.of(
            FIRMWARE_COMPANION, FirmwareType.COMPANION,
            FIRMWARE_SCOUT, FirmwareType.SCOUT,
            FIRMWARE_GUARDIAN, FirmwareType.GUARDIAN,
            FIRMWARE_TRADER, FirmwareType.TRADER);

    // --- Stock part selection by frame size ---

    /** The flight controller a frame of the given size uses (size 6 and up gets the H7). */
    public static ComponentStats stockFc(float frameSize) {
        // The boundary is inclusive: 5.0 gives F411 and 6.0 gives H7. NaN fails the comparison and
        // gives F411.
        return frameSize >= 6f ? FC_H7 : FC_F411;
    }

    /** The VTX for a frame of the given size: 800mW from size 6, 200mW from size 3, else 25mW. */
    public static ComponentStats stockVtx(float frameSize) {
        // Thresholds are checked from largest down: 1.5 gives 25mW, 3.0 and 5.0 give 200mW, 6.0
        // and 7.0 give 800mW. NaN fails both tests and gives 25mW.
        return frameSize >= 6f ? VTX_800MW : (frameSize >= 3f ? VTX_200MW : VTX_25MW);
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private ComponentCatalog() {
    }
}
