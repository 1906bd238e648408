/*
 * Immutable stat block shared by all part kinds: one flat record carries every type's fields. Each
 * static factory sets the type tag, name, weight and only its own kind's fields, filling the rest
 * with 0 or false. Reading another kind's field, such as motorKv on a battery, therefore returns 0
 * rather than failing, so callers branch on type first, as ComponentItem does.
 */
package org.zenremex.fpv.component;

public record ComponentStats(
        ComponentType type,
        String name,
        float weight,
        float frameSize,
        float frameDurability,
        float motorKv,
        float motorPower,
        float motorDiameter,
        int batteryCells,
        int batteryCapacity,
        float batteryMaxDischarge,
        float propDiameter,
        float propPitch,
        int propBlades,
        float propEfficiency,
        int vtxPowerMw,
        float vtxRangeMultiplier,
        float cameraFov,
        float cameraTiltAngle,
        boolean fcHasOsd,
        boolean fcHasBlackbox
) {
    /**
     * Arguments come as size, durability, weight, while the record stores weight before frameSize,
     * so this factory's order differs from the canonical constructor's.
     */
    public static ComponentStats frame(String name, float size, float durability, float weight) {
        return new ComponentStats(ComponentType.FRAME, name, weight, size, durability,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    public static ComponentStats motor(String name, float kv, float power, float diameter, float weight) {
        return new ComponentStats(ComponentType.MOTOR, name, weight, 0, 0, kv, power, diameter,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    public static ComponentStats battery(String name, int cells, int capacity, float maxDischarge, float weight) {
        return new ComponentStats(ComponentType.BATTERY, name, weight, 0, 0, 0, 0, 0,
                cells, capacity, maxDischarge, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    /**
     * Blades is an int count; diameter, pitch and blades together feed the single prop_size
     * tooltip line.
     */
    public static ComponentStats propeller(String name, float diameter, float pitch, int blades, float efficiency, float weight) {
        return new ComponentStats(ComponentType.PROPELLER, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, diameter, pitch, blades, efficiency, 0, 0, 0, 0, false, false);
    }

    public static ComponentStats vtx(String name, int powerMw, float rangeMultiplier, float weight) {
        return new ComponentStats(ComponentType.VTX, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, powerMw, rangeMultiplier, 0, 0, false, false);
    }

    public static ComponentStats camera(String name, float fov, float tiltAngle, float weight) {
        return new ComponentStats(ComponentType.CAMERA, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, fov, tiltAngle, false, false);
    }

    /**
     * Flight controllers carry just two flags, and both are false in every other factory.
     */
    public static ComponentStats fc(String name, boolean hasOsd, boolean hasBlackbox, float weight) {
        return new ComponentStats(ComponentType.FLIGHT_CONTROLLER, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, hasOsd, hasBlackbox);
    }

    public static ComponentStats module(String name, float weight) {
        return new ComponentStats(ComponentType.MODULE, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }

    /**
     * Identical to module apart from the type tag, so the two differ only in how ComponentItem
     * labels them.
     */
    public static ComponentStats firmware(String name, float weight) {
        return new ComponentStats(ComponentType.FIRMWARE, name, weight, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, false);
    }
}
