/*
 * Client-only event subscriber. When menu screens are being registered, it binds each of five menu
 * types from ModMenus to a factory for its screen class. Each factory receives the menu, the
 * player inventory and the title the client opens the menu with.
 */
package org.zenremex.fpv.client.ui.screen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.zenremex.fpv.menu.ModMenus;

@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public class ModScreens {
    @SubscribeEvent
    public static void onRegisterScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenus.ASSEMBLY_STATION.get(), (menu, inv, title) -> new AssemblyStationScreen(menu, inv, title));
        event.register(ModMenus.CHARGING_STATION.get(), (menu, inv, title) -> new ChargingStationScreen(menu, inv, title));
        event.register(ModMenus.GUARD_STATION.get(), (menu, inv, title) -> new GuardStationScreen(menu, inv, title));
        event.register(ModMenus.CARRIER.get(), (menu, inv, title) -> new CarrierScreen(menu, inv, title));
        event.register(ModMenus.CARGO_BAY.get(), (menu, inv, title) -> new CargoBayScreen(menu, inv, title));
    }
}
