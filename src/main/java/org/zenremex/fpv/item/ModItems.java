/*
 * Declares every item of the mod as a deferred holder in one register under the "fpv" namespace.
 * The holders are created when the class initialises, but each factory lambda runs only once ITEMS
 * has been registered on the mod event bus. Until then, calling get on any holder fails. Drone and
 * plane items receive ModEntities holders as suppliers and resolve them later. Spawn eggs, by
 * contrast, call get on their entity holder inside the factory. Warhead items are created in a
 * static block from the WarheadType enum rather than as named fields.
 */
package org.zenremex.fpv.item;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.DroneCardItem;
import org.zenremex.fpv.assembly.ModularDroneItem;
import org.zenremex.fpv.assembly.ModularPlaneItem;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.warhead.WarheadItem;
import org.zenremex.fpv.warhead.WarheadType;

/** Item registrations: the drone and plane items, ordnance, warheads, the RC transmitters, FPV goggles and spawn eggs. */
public class ModItems {
    /**
     * Every registerItem call below goes through this register, so each item id lives in the "fpv"
     * namespace.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("fpv");

    /**
     * Plain drones pass false for usesNbt, so only a Battery key in the stack data reaches the
     * spawned entity.
     */
    public static final DeferredHolder<Item, Item> CINEWHOOP = ITEMS.registerItem("cinewhoop",
            p -> new DroneItem(p, ModEntities.CINEWHOOP, false));
    public static final DeferredHolder<Item, Item> RACING_DRONE = ITEMS.registerItem("racing_drone",
            p -> new DroneItem(p, ModEntities.RACING, false));
    public static final DeferredHolder<Item, Item> TINY_WHOOP = ITEMS.registerItem("tiny_whoop",
            p -> new DroneItem(p, ModEntities.TINY_WHOOP, false));
    public static final DeferredHolder<Item, Item> REMOTE_RACING_DRONE = ITEMS.registerItem("remote_racing_drone",
            p -> new DroneItem(p, ModEntities.REMOTE_RACING, false));
    /**
     * DroneItem.isArmed compares stacks against this holder, so a kamikaze drone always counts as
     * armed.
     */
    public static final DeferredHolder<Item, Item> KAMIKAZE_DRONE = ITEMS.registerItem("kamikaze_drone",
            p -> new DroneItem(p, ModEntities.KAMIKAZE, false));
    /** Modular drone built from assembled components. */
    public static final DeferredHolder<Item, Item> MODULAR_DRONE =
            ITEMS.registerItem("modular_drone", ModularDroneItem::new);

    /**
     * Both ordnance items place parts piles when used on a block, rather than acting on their own.
     */
    public static final DeferredHolder<Item, Item> DROP_CHARGE = ITEMS.registerItem("drop_charge", DropChargeItem::new);
    public static final DeferredHolder<Item, Item> MINI_ROCKET = ITEMS.registerItem("mini_rocket", MiniRocketItem::new);

    /** Modular fixed-wing airframe. */
    public static final DeferredHolder<Item, Item> MODULAR_PLANE =
            ITEMS.registerItem("modular_plane", ModularPlaneItem::new);
    public static final DeferredHolder<Item, Item> DRONE_CARD =
            ITEMS.registerItem("drone_card", DroneCardItem::new);

    /** Ready-built plane items, one per plane entity type. */
    public static final DeferredHolder<Item, Item> PLANE = ITEMS.registerItem("plane",
            p -> new PlaneItem(p, ModEntities.PLANE));
    /**
     * Each plane item is given its own entity holder, so adding a plane variant takes both an
     * entity registration and a line here.
     */
    public static final DeferredHolder<Item, Item> PLANE_SCOUT = ITEMS.registerItem("plane_scout",
            p -> new PlaneItem(p, ModEntities.PLANE_SCOUT));
    public static final DeferredHolder<Item, Item> PLANE_KAMIKAZE = ITEMS.registerItem("plane_kamikaze",
            p -> new PlaneItem(p, ModEntities.PLANE_KAMIKAZE));
    public static final DeferredHolder<Item, Item> PLANE_DELTA = ITEMS.registerItem("plane_delta",
            p -> new PlaneItem(p, ModEntities.PLANE_DELTA));
    public static final DeferredHolder<Item, Item> PLANE_GLIDER = ITEMS.registerItem("plane_glider",
            p -> new PlaneItem(p, ModEntities.PLANE_GLIDER));
    public static final DeferredHolder<Item, Item> PLANE_CARGO = ITEMS.registerItem("plane_cargo",
            p -> new PlaneItem(p, ModEntities.PLANE_CARGO));
    public static final DeferredHolder<Item, Item> PLANE_CARRIER = ITEMS.registerItem("plane_carrier",
            p -> new PlaneItem(p, ModEntities.PLANE_CARRIER));
    public static final DeferredHolder<Item, Item> PLANE_LOITER = ITEMS.registerItem("plane_loiter",
            p -> new PlaneItem(p, ModEntities.PLANE_LOITER));
    public static final DeferredHolder<Item, Item> PLANE_LONGRANGE = ITEMS.registerItem("plane_longrange",
            p -> new PlaneItem(p, ModEntities.PLANE_LONGRANGE));
    public static final DeferredHolder<Item, Item> PLANE_INTERCEPTOR = ITEMS.registerItem("plane_interceptor",
            p -> new PlaneItem(p, ModEntities.PLANE_INTERCEPTOR));

    /** A loose warhead item per loadable warhead tier. */
    public static final Map<WarheadType, DeferredHolder<Item, Item>> WARHEADS = new EnumMap<>(WarheadType.class);
    static {
        // Static blocks run in source order, so the warhead holders are created after the planes
        // and before the transmitters, in enum order.
        for (WarheadType t : WarheadType.values()) {
            // Types that are not loadable get no item and no map entry, so WARHEADS.get returns
            // null for them.
            if (!t.loadable()) continue;
            // Each pass of the enhanced for loop has its own t, so every factory lambda captures
            // its own warhead type.
            WARHEADS.put(t, ITEMS.registerItem(t.itemName(), p -> new WarheadItem(p, t)));
        }
    }

    /**
     * Both transmitters share one class and differ only in the boolean passed to it.
     */
    public static final DeferredHolder<Item, Item> RC_TRANSMITTER = ITEMS.registerItem("rc_transmitter",
            p -> new RcTransmitterItem(p, false));
    public static final DeferredHolder<Item, Item> RC_TRANSMITTER_LR = ITEMS.registerItem("rc_transmitter_lr",
            p -> new RcTransmitterItem(p, true));
    public static final DeferredHolder<Item, Item> FPV_GOGGLES = ITEMS.registerItem("fpv_goggles", FpvGogglesItem::new);

    /**
     * The factory calls get on the entity holder, so that entity type must already be bound when
     * this item is built.
     */
    public static final DeferredHolder<Item, Item> HOSTILE_DRONE_SPAWN_EGG = ITEMS.registerItem("hostile_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.HOSTILE_DRONE.get())));
    public static final DeferredHolder<Item, Item> PATROL_DRONE_SPAWN_EGG = ITEMS.registerItem("patrol_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.PATROL_DRONE.get())));
    public static final DeferredHolder<Item, Item> INTERCEPTOR_DRONE_SPAWN_EGG = ITEMS.registerItem("interceptor_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.INTERCEPTOR_DRONE.get())));
    public static final DeferredHolder<Item, Item> BOMBER_DRONE_SPAWN_EGG = ITEMS.registerItem("bomber_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.BOMBER_DRONE.get())));
    public static final DeferredHolder<Item, Item> ROCKET_DRONE_SPAWN_EGG = ITEMS.registerItem("rocket_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.ROCKET_DRONE.get())));
    public static final DeferredHolder<Item, Item> SCOUT_DRONE_SPAWN_EGG = ITEMS.registerItem("scout_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.SCOUT_DRONE.get())));
    public static final DeferredHolder<Item, Item> JAMMER_DRONE_SPAWN_EGG = ITEMS.registerItem("jammer_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.JAMMER_DRONE.get())));
    public static final DeferredHolder<Item, Item> VILLAGE_DRONE_SPAWN_EGG = ITEMS.registerItem("village_drone_spawn_egg",
            p -> new SpawnEggItem(p.spawnEgg(ModEntities.VILLAGE_DRONE.get())));
}
