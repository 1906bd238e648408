/*
 * Checks three things about the loaded mod. First, loading writes four config files, fills every
 * listed deferred register with resolvable entries, and registers the expected payload and
 * attribute counts, and a started server then ticks. Second, the creative tab shows fixed blocks
 * and tools, then the drone presets, then the cards, then the drop charge, in that order. Third, a
 * player standing on foot picks up an item entity, but the same player riding a drone does not.
 */
package org.zenremex.fpv;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModDataSerializers;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.ModMenus;
import org.zenremex.fpv.sound.ModSounds;

/** J1-J3: the mod loads in the host, its creative tab, and no pickups while flying. */
class StartTest {
    @Test
    void theModLoadsWithEveryRegistryConfigAndPayload() throws Exception {
        StandInLauncher mod = Host.mod();
        // Loading the mod writes these files under Host.CONFIG_DIR; each missing file is named in
        // the failure.
        for (String file : List.of("fpv-client.toml", "fpv-common.toml", "fpv-explosives.toml", "fpv-track-generation.toml")) {
            assertTrue(Files.exists(Host.CONFIG_DIR.resolve(file)), file);
        }
        // The common config must be readable right after loading; 512.0 is the value this run
        // expects for the radio base range.
        assertEquals(512.0, CommonConfig.RADIO_BASE_RANGE.get());
        for (DeferredRegister<?> register : List.of(ModDataSerializers.SERIALIZERS, ModEntities.ENTITIES, ModItems.ITEMS,
                ModComponents.COMPONENTS, ModBlocks.BLOCKS, ModBlocks.BLOCK_ITEMS, ModBlockEntities.TYPES, ModMenus.MENUS,
                ModSounds.SOUNDS, Fpv.CREATIVE_TABS)) {
            // Every register must hold at least one entry.
            assertFalse(register.getEntries().isEmpty());
            // Every holder must resolve to an object; its id names the failing entry.
            register.getEntries().forEach(holder -> assertNotNull(holder.get(), holder.getId().toString()));
        }
        // The holder's object must be the same one the built-in item registry returns for its id,
        // which shows that registration reached the game registry.
        assertEquals(ModItems.FPV_GOGGLES.get(), BuiltInRegistries.ITEM.getValue(ModItems.FPV_GOGGLES.getId()));
        // The count is exact, so adding or removing a network payload means this number must
        // change.
        assertEquals(24, NetworkRegistry.registrations().size());
        // The launcher's summary text must report exactly eight entity attribute registrations.
        assertTrue(mod.summary().contains("entity attributes: 8"));

        StandInLauncher.Session session = Host.start();
        // After ticking 40 times the tick count must equal the ticks asked for, so starting the
        // session adds none of its own.
        session.tick(40);
        assertEquals(40, session.server().getTickCount());
        session.stop();
    }

    @Test
    void theCreativeTabListsTheContentInOrder() {
        Host.mod();
        CreativeModeTab tab = Fpv.FPV_TAB.get();
        // The contents are built explicitly here because no client has opened the tab.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<ItemStack> items = tab.getDisplayItems();
        // The fixed head of the tab is eleven blocks, then the two transmitters, then the goggles,
        // fourteen entries in all.
        List<ItemLike> head = List.of(ModBlocks.ASSEMBLY_STATION.get(), ModBlocks.CONTROL_STATION.get(), ModBlocks.KAMIKAZE_STATION.get(),
                ModBlocks.RACE_START.get(), ModBlocks.RACE_FINISH.get(), ModBlocks.RACE_GATE.get(), ModBlocks.CHARGING_STATION.get(),
                ModBlocks.GUARD_STATION.get(), ModBlocks.DRONE_NEST.get(), ModBlocks.DRONE_DETECTOR.get(), ModBlocks.DRONE_JAMMER.get(),
                ModItems.RC_TRANSMITTER.get(), ModItems.RC_TRANSMITTER_LR.get(), ModItems.FPV_GOGGLES.get());
        // Entries are compared through asItem, so each block is matched by its block item.
        for (int i = 0; i < head.size(); i++) assertEquals(head.get(i).asItem(), items.get(i).getItem(), "entry " + i);
        List<ItemStack> presets = DronePresets.all();
        List<ItemStack> cards = DronePresets.cards();
        // The presets follow the head; ItemStack.matches also compares components, so each preset
        // must carry the same data, not only the same item.
        for (int i = 0; i < presets.size(); i++) assertTrue(ItemStack.matches(presets.get(i), items.get(head.size() + i)));
        // With 14 head entries, P presets and C cards, the cards sit at indexes 14+P to 14+P+C-1,
        // and the drop charge sits at 14+P+C; only the last card is checked.
        int afterCards = head.size() + presets.size() + cards.size();
        assertTrue(ItemStack.matches(cards.get(cards.size() - 1), items.get(afterCards - 1)));
        assertEquals(ModItems.DROP_CHARGE.get(), items.get(afterCards).getItem());
        // These two items are only required to be somewhere in the tab, not at a fixed position.
        assertTrue(items.stream().anyMatch(s -> s.is(ModItems.VILLAGE_DRONE_SPAWN_EGG.get())));
        assertTrue(items.stream().anyMatch(s -> s.is(ModComponents.PLANE_FRAME_LOITER.get())));
    }

    @Test
    void aPlayerFlyingADroneCannotPickUpItems() {
        StandInLauncher.Session session = Host.start();
        try {
            // The ingot is spawned on the player's own spot, which Host.start sets to 0.5, 64,
            // 0.5.
            ItemEntity onFoot = new ItemEntity(session.level(), 0.5, 64, 0.5, new ItemStack(Items.IRON_INGOT));
            session.level().addFreshEntity(onFoot);
            session.tick(2);
            // The item entity being removed counts as picked up.
            assertTrue(onFoot.isRemoved(), "picked up on foot");

            // A racing drone is used here, created with an item-use spawn reason.
            DroneEntity drone = ModEntities.RACING.get().create(session.level(), net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
            drone.setPos(0.5, 64, 0.5);
            session.level().addFreshEntity(drone);
            // Riding must succeed, otherwise the second half would prove nothing.
            assertTrue(session.player().startRiding(drone));
            ItemEntity flying = new ItemEntity(session.level(), 0.5, 64, 0.5, new ItemStack(Items.IRON_INGOT));
            session.level().addFreshEntity(flying);
            session.tick(2);
            // The second ingot is still in the world after the same two ticks that were enough on
            // foot.
            assertFalse(flying.isRemoved(), "no pickup while riding a drone");
            // Slot 0 still holds exactly the one ingot from the first pickup, so the second ingot
            // was not merged into the inventory.
            assertTrue(session.player().getInventory().getItem(0).is(Items.IRON_INGOT));
            assertEquals(1, session.player().getInventory().getItem(0).getCount());
        } finally {
            session.stop();
        }
    }
}
