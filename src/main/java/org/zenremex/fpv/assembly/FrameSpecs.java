/*
 * Builds a fixed set of frame geometries once, at class load, and indexes them by the exact
 * ComponentStats objects from ComponentCatalog. Four-motor frames go through quad(), single-motor
 * fixed-wing frames through plane(), and frames with other motor counts or a special role call the
 * FrameSpec constructor directly. byItem unwraps a ComponentItem to its stats and hands them to
 * byStats, which looks them up in BY_STATS. Since static initializers run in textual order, every
 * constant exists before the static block registers it.
 */
package org.zenremex.fpv.assembly;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;

import org.zenremex.fpv.component.ComponentCatalog;
import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentStats;

/**
 * Registry mapping each frame's {@link ComponentStats} identity to its
 * mounting geometry. Coordinates are given in Blockbench pixels and converted
 * via {@link MountPoint#fromBlockbench}.
 */
public final class FrameSpecs {
    /**
     * Motor x values 13.5 and 2.5 are 8 ± 5.5, so the pair is symmetric about the model's centre
     * column. The rotor tuning repeats the values of FrameTuning.DEFAULT.
     */
    public static final FrameSpec FRAME_5INCH = quad(
            MountPoint.fromBlockbench(13.5f, 8.5f, 2.5f),
            MountPoint.fromBlockbench(2.5f, 8.5f, 2.5f),
            MountPoint.fromBlockbench(13.5f, 8.5f, 13.5f),
            MountPoint.fromBlockbench(2.5f, 8.5f, 13.5f),
            MountPoint.fromBlockbench(8, 9.6f, 8),
            MountPoint.fromBlockbench(8, 8.65f, 4.3f),
            MountPoint.fromBlockbench(8, 7.25f, 8),
            0.49f,
            FrameTuning.rotor(1.0f, 1.0f, 1.0f, 1.0f, 2.5f));

    /**
     * The front pair sits at 8 ± 7.3 in x but the rear pair at 8 ± 6.6, so this quad is wider at
     * the low-z end than at the high-z end.
     */
    public static final FrameSpec FRAME_7INCH = quad(
            MountPoint.fromBlockbench(15.3f, 8.5f, 0.75f),
            MountPoint.fromBlockbench(0.7f, 8.5f, 0.75f),
            MountPoint.fromBlockbench(14.6f, 8.5f, 15.15f),
            MountPoint.fromBlockbench(1.4f, 8.5f, 15.15f),
            MountPoint.fromBlockbench(8, 9.6f, 8),
            MountPoint.fromBlockbench(8, 8.7f, 3.2f),
            MountPoint.fromBlockbench(8, 7.2f, 8),
            0.66f,
            FrameTuning.rotor(0.85f, 0.9f, 0.75f, 1.1f, 4.0f));

    /**
     * Of all frames here, this one has the smallest lift capacity (0.2) and the largest drag
     * factor (2.4), and its motors sit lowest at y 8.0.
     */
    public static final FrameSpec FRAME_TINY_WHOOP = quad(
            MountPoint.fromBlockbench(11.5f, 8.0f, 4.5f),
            MountPoint.fromBlockbench(4.5f, 8.0f, 4.5f),
            MountPoint.fromBlockbench(11.5f, 8.0f, 11.5f),
            MountPoint.fromBlockbench(4.5f, 8.0f, 11.5f),
            MountPoint.fromBlockbench(8, 9.35f, 8),
            MountPoint.fromBlockbench(8, 8.4f, 5.6f),
            MountPoint.fromBlockbench(8, 7.3f, 8),
            0.31f,
            FrameTuning.rotor(1.35f, 1.3f, 2.4f, 0.5f, 0.2f));

    public static final FrameSpec FRAME_CINEWHOOP = quad(
            MountPoint.fromBlockbench(12.5f, 8.5f, 3.5f),
            MountPoint.fromBlockbench(3.5f, 8.5f, 3.5f),
            MountPoint.fromBlockbench(12.5f, 8.5f, 12.5f),
            MountPoint.fromBlockbench(3.5f, 8.5f, 12.5f),
            MountPoint.fromBlockbench(8, 9.5f, 8),
            MountPoint.fromBlockbench(8, 8.7f, 5.0f),
            MountPoint.fromBlockbench(8, 7.2f, 8),
            0.4f,
            FrameTuning.rotor(0.8f, 0.85f, 2.0f, 1.25f, 1.5f));

    /**
     * Built directly so it can pass FrameRole.INTERCEPTOR, which makes isTailsitter() true. Unlike
     * the quads, which keep y fixed and spread motors in x and z, all four motors share z 12.9 and
     * form a cross at 8 ± 6.3 in x or y.
     */
    public static final FrameSpec FRAME_INTERCEPTOR = new FrameSpec(
            4,
            List.of(
                    MountPoint.fromBlockbench(14.3f, 8f, 12.9f),
                    MountPoint.fromBlockbench(8f, 14.3f, 12.9f),
                    MountPoint.fromBlockbench(1.7f, 8f, 12.9f),
                    MountPoint.fromBlockbench(8f, 1.7f, 12.9f)
            ),
            MountPoint.fromBlockbench(8f, 10.4f, 8.2f),
            MountPoint.fromBlockbench(8f, 8.2f, 2.6f),
            MountPoint.fromBlockbench(8f, 8f, 4.4f),
            0.4f,
            FrameKind.MULTIROTOR,
            FrameTuning.rotor(1.45f, 1.35f, 0.62f, 0.6f, 1.6f),
            FrameRole.INTERCEPTOR
    );

    /**
     * Six motors with kind MULTIROTOR, so isHeavyLift() is true. The list length must equal 6 or
     * the record constructor throws. The eight-argument constructor sets the role to STANDARD.
     */
    public static final FrameSpec FRAME_HEXA_6INCH = new FrameSpec(
            6,
            List.of(
                    MountPoint.fromBlockbench(14.4f, 8.5f, 1.85f),
                    MountPoint.fromBlockbench(1.6f, 8.5f, 1.85f),
                    MountPoint.fromBlockbench(15.5f, 8.5f, 8),
                    MountPoint.fromBlockbench(0.5f, 8.5f, 8),
                    MountPoint.fromBlockbench(14.4f, 8.5f, 14.15f),
                    MountPoint.fromBlockbench(1.6f, 8.5f, 14.15f)
            ),
            MountPoint.fromBlockbench(8, 9.6f, 8),
            MountPoint.fromBlockbench(8, 8.7f, 3.3f),
            MountPoint.fromBlockbench(8, 7.15f, 8),
            0.6f,
            FrameKind.MULTIROTOR,
            FrameTuning.rotor(0.9f, 0.95f, 1.1f, 1.2f, 6.0f));

    /**
     * Eight motors: the six-motor layout plus a pair on the x = 8 line at z 15.55 and 0.45. As a
     * multirotor with at least six motors, it also counts as heavy lift.
     */
    public static final FrameSpec FRAME_OCTO_8INCH = new FrameSpec(
            8,
            List.of(
                    MountPoint.fromBlockbench(13.35f, 8.5f, 2.65f),
                    MountPoint.fromBlockbench(2.65f, 8.5f, 2.65f),
                    MountPoint.fromBlockbench(15.55f, 8.5f, 8),
                    MountPoint.fromBlockbench(0.45f, 8.5f, 8),
                    MountPoint.fromBlockbench(13.35f, 8.5f, 13.35f),
                    MountPoint.fromBlockbench(2.65f, 8.5f, 13.35f),
                    MountPoint.fromBlockbench(8, 8.5f, 15.55f),
                    MountPoint.fromBlockbench(8, 8.5f, 0.45f)
            ),
            MountPoint.fromBlockbench(8, 9.65f, 8),
            MountPoint.fromBlockbench(8, 8.7f, 3.4f),
            MountPoint.fromBlockbench(8, 7.1f, 8),
            0.78f,
            FrameKind.MULTIROTOR,
            FrameTuning.rotor(0.72f, 0.8f, 1.25f, 1.4f, 10.0f));

    /**
     * Convenience overload for planes without a special role: it passes FrameRole.STANDARD to the
     * full version.
     */
    private static FrameSpec plane(MountPoint motor, MountPoint battery,
                                   MountPoint camera, MountPoint module, float armLength,
                                   FrameTuning tuning) {
        return plane(motor, battery, camera, module, armLength, tuning, FrameRole.STANDARD);
    }

    private static FrameSpec plane(MountPoint motor, MountPoint battery,
                                   MountPoint camera, MountPoint module, float armLength,
                                   FrameTuning tuning, FrameRole role) {
        // A fixed-wing frame always gets exactly one motor, so motorCount 1 matches the
        // one-element list and isFixedWing() returns true.
        return new FrameSpec(1, List.of(motor), battery, camera, module, armLength, FrameKind.FIXED_WING, tuning, role);
    }

    /**
     * The last four wing() arguments fill only wing fields: here wing area 6.5, lift coefficient
     * 0.13, stall speed 5.0 and max speed 70.0.
     */
    public static final FrameSpec PLANE_TRAINER = plane(
            MountPoint.fromBlockbench(8f, 8f, 11.0f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.0f),
            MountPoint.fromBlockbench(8f, 8.63f, 4.0f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.4f),
            0.8f,
            FrameTuning.wing(1.0f, 1.0f, 1.0f, 1.0f, 2.0f, 6.5f, 0.13f, 5.0f, 70.0f));

    public static final FrameSpec PLANE_DELTA = plane(
            MountPoint.fromBlockbench(8f, 8f, 11.9f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.4f),
            MountPoint.fromBlockbench(8f, 8.75f, 3.8f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.6f),
            0.85f,
            FrameTuning.wing(1.3f, 1.2f, 0.85f, 1.0f, 3.0f, 5.0f, 0.09f, 9.0f, 110.0f));

    /**
     * The motor sits at z 1.75, the low-z end, as with PLANE_WING (2.5). The other planes put it
     * between z 10.6 and 13.6.
     */
    public static final FrameSpec PLANE_GLIDER = plane(
            MountPoint.fromBlockbench(8f, 8f, 1.75f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.2f),
            MountPoint.fromBlockbench(8f, 8.8f, 3.6f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.4f),
            1.05f,
            FrameTuning.wing(0.7f, 0.85f, 0.6f, 0.6f, 1.0f, 9.5f, 0.20f, 3.0f, 55.0f));

    /**
     * Carries the KAMIKAZE role, the same as PLANE_KAMIKAZE, even though it has its own geometry
     * and tuning.
     */
    public static final FrameSpec PLANE_STRIKE = plane(
            MountPoint.fromBlockbench(8f, 8f, 13.6f),
            MountPoint.fromBlockbench(8f, 8.7f, 8.0f),
            MountPoint.fromBlockbench(8f, 9.05f, 3.2f),
            MountPoint.fromBlockbench(8f, 7.0f, 9.0f),
            0.95f,
            FrameTuning.wing(0.75f, 0.8f, 0.95f, 1.2f, 8.0f, 8.0f, 0.12f, 6.5f, 95.0f),
            FrameRole.KAMIKAZE);

    public static final FrameSpec PLANE_CARGO = plane(
            MountPoint.fromBlockbench(8f, 8f, 10.6f),
            MountPoint.fromBlockbench(8f, 8.8f, 7.0f),
            MountPoint.fromBlockbench(8f, 8.9f, 3.2f),
            MountPoint.fromBlockbench(8f, 6.9f, 8.2f),
            1.1f,
            FrameTuning.wing(0.6f, 0.75f, 1.25f, 1.4f, 12.0f, 11.0f, 0.14f, 6.0f, 60.0f));

    public static final FrameSpec PLANE_WING = plane(
            MountPoint.fromBlockbench(8f, 8f, 2.5f),
            MountPoint.fromBlockbench(8f, 8.7f, 8.0f),
            MountPoint.fromBlockbench(8f, 8.5f, 4.4f),
            MountPoint.fromBlockbench(8f, 7.0f, 9.2f),
            0.75f,
            FrameTuning.wing(1.5f, 1.35f, 0.7f, 0.7f, 3.5f, 4.2f, 0.10f, 8.0f, 130.0f));

    /**
     * Motor, camera and module mounts match PLANE_TRAINER; only the battery z (7.2 against 7.0),
     * arm length and tuning differ. Registered under the catalog's PLANE_FRAME_SCOUT key.
     */
    public static final FrameSpec PLANE_SPOTTER = plane(
            MountPoint.fromBlockbench(8f, 8f, 11.0f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.2f),
            MountPoint.fromBlockbench(8f, 8.63f, 4.0f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.4f),
            1.15f,
            FrameTuning.wing(0.6f, 0.75f, 0.55f, 0.75f, 1.5f, 12.0f, 0.24f, 2.6f, 45.0f),
            FrameRole.SPOTTER);

    public static final FrameSpec PLANE_KAMIKAZE = plane(
            MountPoint.fromBlockbench(8f, 8f, 11.0f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.6f),
            MountPoint.fromBlockbench(8f, 8.63f, 4.0f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.8f),
            0.80f,
            FrameTuning.wing(1.15f, 1.20f, 0.80f, 0.55f, 4.0f, 4.6f, 0.11f, 7.5f, 130.0f),
            FrameRole.KAMIKAZE);

    /**
     * Has the largest lift capacity (20.0) and wing area (15.0) in the registry, but one of the
     * lowest max speeds at 55.0.
     */
    public static final FrameSpec PLANE_CARRIER = plane(
            MountPoint.fromBlockbench(8f, 8f, 11.3f),
            MountPoint.fromBlockbench(8f, 8.8f, 7.0f),
            MountPoint.fromBlockbench(8f, 9.2f, 2.8f),
            MountPoint.fromBlockbench(8f, 6.9f, 8.2f),
            1.30f,
            FrameTuning.wing(0.45f, 0.65f, 1.45f, 1.60f, 20.0f, 15.0f, 0.17f, 5.0f, 55.0f),
            FrameRole.CARRIER);

    /**
     * The only plane whose motor is raised to y 9.8; every other plane mounts it at y 8.
     */
    public static final FrameSpec PLANE_LOITER = plane(
            MountPoint.fromBlockbench(8f, 9.8f, 12.4f),
            MountPoint.fromBlockbench(8f, 8.7f, 7.4f),
            MountPoint.fromBlockbench(8f, 8.9f, 3.4f),
            MountPoint.fromBlockbench(8f, 7.0f, 8.8f),
            1.05f,
            FrameTuning.wing(0.65f, 0.75f, 0.95f, 1.15f, 16.0f, 8.0f, 0.13f, 6.2f, 90.0f),
            FrameRole.LOITER);

    /**
     * Motors enter the list in parameter order fr, fl, rr, rl, so each index matches one named
     * corner. The eight-argument constructor leaves the role STANDARD.
     */
    private static FrameSpec quad(MountPoint fr, MountPoint fl, MountPoint rr, MountPoint rl,
                                  MountPoint battery, MountPoint camera, MountPoint module,
                                  float armLength, FrameTuning tuning) {
        return new FrameSpec(4, List.of(fr, fl, rr, rl), battery, camera, module, armLength, FrameKind.MULTIROTOR, tuning);
    }

    /**
     * Keys are compared by reference, not by equals(), so only the exact instances held in
     * ComponentCatalog match. An equal-looking copy of a stats object returns null.
     */
    private static final Map<ComponentStats, FrameSpec> BY_STATS = new IdentityHashMap<>();

    static {
        // Each put links a catalog stats object to its geometry. A frame added to ComponentCatalog
        // but left out here makes byStats return null for it.
        BY_STATS.put(ComponentCatalog.FRAME_5INCH, FRAME_5INCH);
        BY_STATS.put(ComponentCatalog.FRAME_7INCH, FRAME_7INCH);
        BY_STATS.put(ComponentCatalog.FRAME_TINY_WHOOP, FRAME_TINY_WHOOP);
        BY_STATS.put(ComponentCatalog.FRAME_CINEWHOOP, FRAME_CINEWHOOP);
        BY_STATS.put(ComponentCatalog.FRAME_INTERCEPTOR, FRAME_INTERCEPTOR);

        BY_STATS.put(ComponentCatalog.FRAME_HEXA_6INCH, FRAME_HEXA_6INCH);
        BY_STATS.put(ComponentCatalog.FRAME_OCTO_8INCH, FRAME_OCTO_8INCH);

        BY_STATS.put(ComponentCatalog.PLANE_FRAME_TRAINER, PLANE_TRAINER);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_DELTA, PLANE_DELTA);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_GLIDER, PLANE_GLIDER);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_STRIKE, PLANE_STRIKE);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_CARGO, PLANE_CARGO);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_WING, PLANE_WING);
        // The catalog names this frame SCOUT, while the geometry constant is named SPOTTER and has
        // FrameRole.SPOTTER.
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_SCOUT, PLANE_SPOTTER);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_KAMIKAZE, PLANE_KAMIKAZE);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_CARRIER, PLANE_CARRIER);
        BY_STATS.put(ComponentCatalog.PLANE_FRAME_LOITER, PLANE_LOITER);
    }

    public static FrameSpec byStats(ComponentStats stats) {
        // Checks for null first and returns null, as it also does for any stats that are not
        // registered, so callers must handle a missing spec.
        return stats == null ? null : BY_STATS.get(stats);
    }

    public static FrameSpec byItem(Item item) {
        // A null item or an item that is not a ComponentItem fails the instanceof test and yields
        // null without calling getStats().
        return item instanceof ComponentItem componentItem ? byStats(componentItem.getStats()) : null;
    }

    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private FrameSpecs() {
    }
}
