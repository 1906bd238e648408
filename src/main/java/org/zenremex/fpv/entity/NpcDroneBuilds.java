/*
 * Assembles a randomized drone for a given role. roll draws a chassis uniformly from the role's
 * set through pick and chooses the role's module, then fills the frame, battery, camera and module
 * slots and calls fitStockAvionics. It then fills as many motor and prop slots as the frame's spec
 * asks for. Items are resolved from their suppliers only inside stack, which turns air into an
 * empty stack.
 */
package org.zenremex.fpv.entity;

import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.component.ModComponents;

/**
 * Rolls random NPC drone configurations.
 * <p>
 * Each role picks a chassis (frame, motor, prop and battery) from a role-specific set,
 * plus a module matching the role, and fits a random camera and stock avionics.
 */
public final class NpcDroneBuilds {

    private NpcDroneBuilds() {}

    /** Which loadout flavor to assemble. */
    public enum Role {
        KAMIKAZE, PATROL, INTERCEPTOR, BOMBER, ROCKET, SCOUT, JAMMER
    }

    /**
     * The fields hold suppliers rather than items, so these constants can be built without
     * resolving any item; get() runs only when a drone is rolled.
     */
    private record Chassis(Supplier<Item> frame, Supplier<Item> motor, Supplier<Item> prop, Supplier<Item> battery) {}

    private static final Chassis FIVE =
            new Chassis(ModComponents.FRAME_5INCH, ModComponents.MOTOR_2207_2450, ModComponents.PROP_5X4X3, ModComponents.BATTERY_4S_1300);
    private static final Chassis FIVE_LIGHT =
            new Chassis(ModComponents.FRAME_5INCH, ModComponents.MOTOR_2306_1700, ModComponents.PROP_5X4X2, ModComponents.BATTERY_4S_650);
    private static final Chassis SEVEN =
            new Chassis(ModComponents.FRAME_7INCH, ModComponents.MOTOR_2806_1300, ModComponents.PROP_5X4X3, ModComponents.BATTERY_6S_1100);
    private static final Chassis CINE =
            new Chassis(ModComponents.FRAME_CINEWHOOP, ModComponents.MOTOR_1404_4500, ModComponents.PROP_3X2X3, ModComponents.BATTERY_4S_650);
    private static final Chassis HEXA =
            new Chassis(ModComponents.FRAME_HEXA_6INCH, ModComponents.MOTOR_2806_1300, ModComponents.PROP_5X4X3, ModComponents.BATTERY_6S_1100);
    private static final Chassis OCTO =
            new Chassis(ModComponents.FRAME_OCTO_8INCH, ModComponents.MOTOR_3115_900, ModComponents.PROP_8X6, ModComponents.BATTERY_6S_5000);

    public static DroneAssembly roll(RandomSource rnd, Role role) {
        // Each listed chassis is equally likely; a KAMIKAZE roll, for example, gets FIVE,
        // FIVE_LIGHT or CINE with one chance in three each. Both switches must cover every Role,
        // so a new role needs a case here and in the module switch.
        Chassis c = switch (role) {
            case KAMIKAZE -> pick(rnd, FIVE, FIVE_LIGHT, CINE);
            case PATROL -> pick(rnd, FIVE, SEVEN, HEXA);
            case INTERCEPTOR -> pick(rnd, FIVE_LIGHT, FIVE);
            case BOMBER -> pick(rnd, OCTO, HEXA);
            case ROCKET -> pick(rnd, SEVEN, HEXA);
            case SCOUT -> pick(rnd, FIVE_LIGHT, CINE);
            case JAMMER -> pick(rnd, SEVEN, HEXA);
        };

        Supplier<Item> module = switch (role) {
            case KAMIKAZE -> ModComponents.MODULE_WARHEAD;
            case BOMBER -> ModComponents.MODULE_PAYLOAD_BAY;
            case ROCKET -> ModComponents.MODULE_ROCKET_POD;
            case SCOUT -> ModComponents.MODULE_TARGETING;
            // DART_GUN is listed twice, which gives it two chances in four (50%) against 25% each
            // for the payload bay and the storage module.
            case PATROL -> pick(rnd, ModComponents.MODULE_DART_GUN, ModComponents.MODULE_DART_GUN,
                    ModComponents.MODULE_PAYLOAD_BAY, ModComponents.MODULE_STORAGE);
            case INTERCEPTOR -> ModComponents.MODULE_WARHEAD;
            case JAMMER -> ModComponents.MODULE_STORAGE;
        };

        DroneAssembly a = new DroneAssembly();
        a.frame = stack(c.frame());
        a.battery = stack(c.battery());
        // The standard and wide cameras have even odds.
        a.camera = stack(rnd.nextBoolean() ? ModComponents.CAMERA_STANDARD : ModComponents.CAMERA_WIDE);
        a.module = stack(module);
        a.fitStockAvionics();
        // The spec is read after the frame is set, because the motor count comes from that frame.
        // When frameSpec() returns null, the loop falls back to four motors.
        FrameSpec spec = a.frameSpec();
        int motors = spec != null ? spec.motorCount() : 4;
        // The motors and props arrays must have at least motorCount slots, or this loop throws.
        // Every slot gets the same motor and prop item.
        for (int i = 0; i < motors; i++) {
            a.motors[i] = stack(c.motor());
            a.props[i] = stack(c.prop());
        }
        return a;
    }

    @SafeVarargs
    private static <T> T pick(RandomSource rnd, T... options) {
        // options must be non-empty, because nextInt(0) throws.
        return options[rnd.nextInt(options.length)];
    }

    private static ItemStack stack(Supplier<Item> holder) {
        Item item = holder.get();
        // Air stands for an absent item and becomes ItemStack.EMPTY rather than a stack of air;
        // any other item yields a stack of one.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
