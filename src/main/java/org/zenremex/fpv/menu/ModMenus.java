/*
 * Registers five menu types in the "fpv" namespace through a single deferred register. Each holder
 * resolves to its MenuType only after MENUS has been attached to the mod event bus and
 * registration has run. Every type is built with IMenuTypeExtension.create, whose factory receives
 * the window id, the player inventory and an extra buffer, so the side that opens a menu can send
 * data along with it.
 */
package org.zenremex.fpv.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.AssemblyStationMenu;

public class ModMenus {
    /**
     * Each register call's string becomes the path of the registry id. For example, "carrier"
     * gives fpv:carrier, so renaming a string changes the menu's id.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "fpv");

    public static final DeferredHolder<MenuType<?>, MenuType<CarrierMenu>> CARRIER =
            MENUS.register("carrier", () -> IMenuTypeExtension.create(CarrierMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CargoBayMenu>> CARGO_BAY =
            MENUS.register("cargo_bay", () -> IMenuTypeExtension.create(CargoBayMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ChargingStationMenu>> CHARGING_STATION =
            MENUS.register("charging_station", () -> IMenuTypeExtension.create(ChargingStationMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GuardStationMenu>> GUARD_STATION =
            MENUS.register("guard_station", () -> IMenuTypeExtension.create(GuardStationMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<AssemblyStationMenu>> ASSEMBLY_STATION =
            MENUS.register("assembly_station", () -> IMenuTypeExtension.create(AssemblyStationMenu::new));
}
