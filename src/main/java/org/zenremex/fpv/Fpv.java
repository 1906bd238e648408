/*
 * Entry point of a NeoForge mod. The loader builds it with the mod event bus, and the constructor
 * registers four config specs, attaches its deferred registers to that bus, and adds setup,
 * networking and config-loading listeners. Registry entries and the creative tab exist only after
 * the bus fires its registration events, so code that reads holders must run later, as the tab's
 * item lambda and setup do. The instance is then put on the game bus to log server start and to
 * block item pickup while a player flies a drone or plane. A nested class logs client setup on the
 * client only.
 */
package org.zenremex.fpv;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.TriState;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModDataSerializers;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.ModMenus;
import org.zenremex.fpv.network.ModNetworking;
import org.zenremex.fpv.rules.ExplosivesConfig;
import org.zenremex.fpv.sound.ModSounds;
import org.slf4j.Logger;

/**
 * The loader finds this class by the id in the annotation and calls the two-argument constructor
 * below with the mod's own event bus and container.
 */
@Mod(Fpv.MODID)
public class Fpv {
    /**
     * Used as the namespace of every deferred register here and by the event subscriber, so
     * changing it changes the id of each registered entry.
     */
    public static final String MODID = "fpv";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds the tab definition until the constructor attaches it to the mod bus; before that,
     * FPV_TAB has no value.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The builder supplier runs during registration, but the icon supplier and the displayItems
     * lambda run later, when the tab is drawn or its contents are built, so their get() calls read
     * holders that are already filled. The order of accept calls is the order items appear in the
     * tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> FPV_TAB =
        CREATIVE_TABS.register("fpv_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.fpv"))
            .icon(() -> new ItemStack(ModComponents.FRAME_5INCH.get()))
            .displayItems((parameters, output) -> {
                // Blocks
                output.accept(ModBlocks.ASSEMBLY_STATION.get());
                output.accept(ModBlocks.CONTROL_STATION.get());
                output.accept(ModBlocks.KAMIKAZE_STATION.get());
                output.accept(ModBlocks.RACE_START.get());
                output.accept(ModBlocks.RACE_FINISH.get());
                output.accept(ModBlocks.RACE_GATE.get());
                output.accept(ModBlocks.CHARGING_STATION.get());
                output.accept(ModBlocks.GUARD_STATION.get());
                output.accept(ModBlocks.DRONE_NEST.get());
                output.accept(ModBlocks.DRONE_DETECTOR.get());
                output.accept(ModBlocks.DRONE_JAMMER.get());

                // Transmitters
                output.accept(ModItems.RC_TRANSMITTER.get());
                output.accept(ModItems.RC_TRANSMITTER_LR.get());
                output.accept(ModItems.FPV_GOGGLES.get());

                // Drone Presets (pre-assembled)
                for (ItemStack preset : DronePresets.all()) {
                    output.accept(preset);
                }

                // Blueprint Cards
                for (ItemStack card : DronePresets.cards()) {
                    output.accept(card);
                }

                // Weapons
                output.accept(ModItems.DROP_CHARGE.get());
                output.accept(ModItems.MINI_ROCKET.get());

                // Warheads
                for (DeferredHolder<Item, Item> warheadHolder : ModItems.WARHEADS.values()) {
                    output.accept(warheadHolder.get());
                }

                // Drone Spawn Eggs
                output.accept(ModItems.HOSTILE_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.PATROL_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.INTERCEPTOR_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.BOMBER_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.ROCKET_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.SCOUT_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.JAMMER_DRONE_SPAWN_EGG.get());
                output.accept(ModItems.VILLAGE_DRONE_SPAWN_EGG.get());

                // Frames (FPV frames only)
                output.accept(ModComponents.FRAME_5INCH.get());
                output.accept(ModComponents.FRAME_7INCH.get());
                output.accept(ModComponents.FRAME_TINY_WHOOP.get());
                output.accept(ModComponents.FRAME_CINEWHOOP.get());
                output.accept(ModComponents.FRAME_HEXA_6INCH.get());
                output.accept(ModComponents.FRAME_OCTO_8INCH.get());
                output.accept(ModComponents.FRAME_INTERCEPTOR.get());

                // Plane frames
                output.accept(ModComponents.PLANE_FRAME_TRAINER.get());
                output.accept(ModComponents.PLANE_FRAME_DELTA.get());
                output.accept(ModComponents.PLANE_FRAME_GLIDER.get());
                output.accept(ModComponents.PLANE_FRAME_STRIKE.get());
                output.accept(ModComponents.PLANE_FRAME_CARGO.get());
                output.accept(ModComponents.PLANE_FRAME_WING.get());
                output.accept(ModComponents.PLANE_FRAME_SCOUT.get());
                output.accept(ModComponents.PLANE_FRAME_KAMIKAZE.get());
                output.accept(ModComponents.PLANE_FRAME_CARRIER.get());
                output.accept(ModComponents.PLANE_FRAME_LOITER.get());

                // Motors
                output.accept(ModComponents.MOTOR_2207_2450.get());
                output.accept(ModComponents.MOTOR_2306_1700.get());
                output.accept(ModComponents.MOTOR_1103_8000.get());
                output.accept(ModComponents.MOTOR_1404_4500.get());
                output.accept(ModComponents.MOTOR_2806_1300.get());
                output.accept(ModComponents.MOTOR_3115_900.get());
                output.accept(ModComponents.MOTOR_2814_1100.get());
                output.accept(ModComponents.MOTOR_3548_900.get());
                output.accept(ModComponents.MOTOR_4250_650.get());

                // Batteries
                output.accept(ModComponents.BATTERY_1S_300.get());
                output.accept(ModComponents.BATTERY_4S_1300.get());
                output.accept(ModComponents.BATTERY_6S_1100.get());
                output.accept(ModComponents.BATTERY_4S_650.get());
                output.accept(ModComponents.BATTERY_6S_5000.get());

                // Propellers
                output.accept(ModComponents.PROP_5X4X3.get());
                output.accept(ModComponents.PROP_5X4X2.get());
                output.accept(ModComponents.PROP_3X2X3.get());
                output.accept(ModComponents.PROP_65MM.get());
                output.accept(ModComponents.PROP_8X6.get());
                output.accept(ModComponents.PROP_10X5.get());
                output.accept(ModComponents.PROP_12X6.get());

                // VTx
                output.accept(ModComponents.VTX_25MW.get());
                output.accept(ModComponents.VTX_200MW.get());
                output.accept(ModComponents.VTX_800MW.get());

                // Cameras
                output.accept(ModComponents.CAMERA_STANDARD.get());
                output.accept(ModComponents.CAMERA_WIDE.get());

                // Flight Controllers
                output.accept(ModComponents.FC_F411.get());
                output.accept(ModComponents.FC_H7.get());

                // Modules
                output.accept(ModComponents.MODULE_PAYLOAD_BAY.get());
                output.accept(ModComponents.MODULE_WARHEAD.get());
                output.accept(ModComponents.MODULE_DART_GUN.get());
                output.accept(ModComponents.MODULE_STORAGE.get());
                output.accept(ModComponents.MODULE_TARGETING.get());
                output.accept(ModComponents.MODULE_ROCKET_POD.get());

                // Firmware
                output.accept(ModComponents.FIRMWARE_COMPANION.get());
                output.accept(ModComponents.FIRMWARE_SCOUT.get());
                output.accept(ModComponents.FIRMWARE_GUARDIAN.get());
                output.accept(ModComponents.FIRMWARE_TRADER.get());
            })
            .build());

    public Fpv(IEventBus modEventBus, ModContainer container) {
        // The CLIENT spec uses the loader's default file name; the other three get explicit names,
        // which keeps the two LOCAL specs from sharing one default file. CommonConfig must be
        // registered for LogQuieter to see its spec loaded, and the track config is SYNCED so
        // server values reach clients.
        container.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        container.registerConfig(ModConfig.Type.LOCAL, CommonConfig.SPEC, "fpv-common.toml");
        container.registerConfig(ModConfig.Type.LOCAL, ExplosivesConfig.SPEC, "fpv-explosives.toml");
        container.registerConfig(ModConfig.Type.SYNCED, TrackGenerationConfig.SPEC, "fpv-track-generation.toml");

        // A deferred register creates its entries only if attached to the mod bus; leaving one out
        // makes get() on its holders fail. Blocks and block items are separate registers, so both
        // lines are needed for placeable block items.
        ModDataSerializers.SERIALIZERS.register(modEventBus);
        ModEntities.ENTITIES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModComponents.COMPONENTS.register(modEventBus);
        ModBlocks.BLOCKS.register(modEventBus);
        ModBlocks.BLOCK_ITEMS.register(modEventBus);
        ModBlockEntities.TYPES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);

        // Without this line FPV_TAB is never created and the tab never appears.
        CREATIVE_TABS.register(modEventBus);

        modEventBus.addListener(this::commonSetup);
        // The event this listener handles is taken from the parameter type of
        // ModNetworking.register.
        modEventBus.addListener(ModNetworking::register);
        // LogQuieter.apply returns early until CommonConfig has loaded and sets a flag once it has
        // run, so calling it on each config loading event and again in commonSetup applies the
        // quiet-logger list once, as soon as the common config is available.
        modEventBus.addListener((ModConfigEvent.Loading e) -> LogQuieter.apply());

        // Registering the instance subscribes its non-static @SubscribeEvent methods,
        // onServerStarting and onItemPickup, to the game bus, separate from the mod bus listeners
        // above.
        NeoForge.EVENT_BUS.register(this);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LogQuieter.apply();
        LOGGER.info("FPV Drones mod initialized!");
    }

    /**
     * Runs on each server start, including each time a world is opened in single player, so this
     * line can log more than once per session.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("FPV Drones server starting!");
    }

    // Players riding a drone or plane, or viewing through a drone, can't pick up items.
    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Pre event) {
        // && binds tighter than ||, so sp is used only in the third test. The camera test applies
        // only to ServerPlayer instances. Example: a player standing on the ground whose camera is
        // a drone is blocked on the server; a player riding a horse with their own camera is left
        // alone.
        if (event.getPlayer().getVehicle() instanceof DroneEntity
                || event.getPlayer().getVehicle() instanceof PlaneEntity
                || event.getPlayer() instanceof ServerPlayer sp
                   && sp.getCamera() instanceof DroneEntity) {
            // Only the blocked case sets a value; other pickups keep the event's current state, so
            // other handlers' decisions are not overridden.
            event.setCanPickup(TriState.FALSE);
        }
    }

    /**
     * Subscribed automatically and only on the physical client, so setup placed here never runs on
     * a dedicated server.
     */
    @EventBusSubscriber(modid = MODID, value = Dist.CLIENT)
    public static class ClientModEvents {
        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            LOGGER.info("FPV Drones client setup!");
        }
    }
}
