/*
 * Checks the cargo plane's bay menu and the carrier plane's hardpoint menu in a live session. Each
 * plane is placed from its item, a client-side copy is added by hand, and sneak-using the plane
 * opens both the server menu and the matching client screen. Slot clicks then move stacks between
 * the player's inventory and the plane, and the test follows the plane's mass, the carrier's 16 kg
 * load limit and the text the screen draws. Screen text is read through the GUI extractor after
 * one server tick.
 */
package org.zenremex.fpv.menu;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.client.ui.screen.CargoBayScreen;
import org.zenremex.fpv.client.ui.screen.CarrierScreen;
import org.zenremex.fpv.entity.CargoPlaneEntity;
import org.zenremex.fpv.entity.CarrierPlaneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.item.ModItems;

/** J17: the cargo bay and the carrier's hardpoints, opened by sneak-using the plane. */
class PlaneBayMenusTest {
    /**
     * Places the plane item on the floor, gives the client level its copy (there is no entity
     * tracking) and sneak-uses the plane.
     */
    static <T extends Entity> T placeAndOpen(StandInLauncher.Session s, ItemStack item, EntityType<T> type, Class<T> cls) {
        ServerPlayer p = s.player();
        BlockPos floor = new BlockPos(0, 63, 0);
        // The plane is placed through the item's useOn with a hit on the top face of the block
        // below, as a click on the floor would do.
        item.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // Takes the first entity of the requested class within 4 blocks of the player; get(0)
        // throws if the placement put nothing there.
        T plane = s.level().getEntitiesOfClass(cls, p.getBoundingBox().inflate(4)).get(0);
        // The client copy takes the server entity's id and position, so client code that looks the
        // plane up by id finds it.
        T copy = type.create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        copy.setId(plane.getId());
        copy.setPos(plane.position());
        Minecraft.getInstance().level.addFreshEntity(copy);
        // Sneak is held only around the interaction, so the clicks that follow run without it.
        p.setShiftKeyDown(true);
        p.interactOn(plane, InteractionHand.MAIN_HAND, plane.position());
        p.setShiftKeyDown(false);
        return plane;
    }

    static String shown(StandInLauncher.Session s) {
        // Draws the open screen into a fresh extractor sized to the GUI and joins every string it
        // produced, one per line.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.getInstance().guiWidth(), Minecraft.getInstance().guiHeight());
        Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0);
        return String.join("\n", g.strings());
    }

    @Test
    void j17_cargoBayAndCarrierHardpoints() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            CargoPlaneEntity cargo = placeAndOpen(s, new ItemStack(ModItems.PLANE_CARGO.get()), ModEntities.PLANE_CARGO.get(), CargoPlaneEntity.class);
            CargoBayMenu bay = assertInstanceOf(CargoBayMenu.class, p.containerMenu);
            assertInstanceOf(CargoBayScreen.class, Minecraft.getInstance().gui.screen());
            p.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 40));
            // Menu slot 42 is the hotbar slot just filled. Quick-moving 40 ingots fills the bay 16
            // at a time: 16 in slot 0, 16 in slot 1 and 8 in slot 2.
            bay.clicked(42, 0, ClickType.QUICK_MOVE, p);
            assertEquals(16, cargo.bay().getItem(0).getCount(), "16 to a bay slot");
            assertEquals(8, cargo.bay().getItem(2).getCount());
            // Forty ingots weigh 20 kg, which is 0.5 kg each, and the empty plane counts as 34 kg.
            assertEquals(20f, cargo.cargoMass());
            assertEquals(34f + 20f, cargo.totalMass(), "the cargo weighs on the plane");
            // One tick lets the screen pick up the new mass before its text is read.
            s.tick(1);
            assertTrue(shown(s).contains("Cargo: 20.0 kg"), shown(s));
            // Quick-moving bay slot 0 takes its 16 ingots back out: 24 ingots remain, which is 12
            // kg above the empty plane.
            bay.clicked(0, 0, ClickType.QUICK_MOVE, p);
            assertEquals(12f, cargo.totalMass() - 34f, "taking cargo out lightens it");
            p.closeContainer();

            CarrierPlaneEntity carrier = placeAndOpen(s, new ItemStack(ModItems.PLANE_CARRIER.get()), ModEntities.PLANE_CARRIER.get(), CarrierPlaneEntity.class);
            CarrierMenu hardpoints = assertInstanceOf(CarrierMenu.class, p.containerMenu);
            assertInstanceOf(CarrierScreen.class, Minecraft.getInstance().gui.screen());
            p.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 4));
            // On the carrier, menu slots 33, 34 and 35 are hotbar slots 0, 1 and 2. Four ingots
            // are no payload: neither a quick-move nor a pick-up-and-place onto hardpoint 0 is
            // accepted. The last two clicks then put the ingots back into slot 33.
            hardpoints.clicked(33, 0, ClickType.QUICK_MOVE, p);
            hardpoints.clicked(33, 0, ClickType.PICKUP, p);
            hardpoints.clicked(0, 0, ClickType.PICKUP, p);
            assertTrue(carrier.hardpoints().isEmpty(), "no payload, no place on a hardpoint");
            hardpoints.clicked(0, 0, ClickType.PICKUP, p);
            hardpoints.clicked(33, 0, ClickType.PICKUP, p);

            // Four drop charges wait in hotbar slot 2 while single kamikaze drones are refilled
            // into slot 1 and quick-moved in six times.
            p.getInventory().setItem(2, new ItemStack(ModItems.DROP_CHARGE.get(), 4));
            for (int i = 0; i < 6; i++) {
                p.getInventory().setItem(1, new ItemStack(ModItems.KAMIKAZE_DRONE.get(), 1));
                hardpoints.clicked(34, 0, ClickType.QUICK_MOVE, p);
            }
            // Six drones at 2.4 kg each make 14.4 kg.
            assertEquals(14.4f, carrier.loadedMass(), 1e-4, "six drones of 2.4");
            p.getInventory().setItem(1, new ItemStack(ModItems.KAMIKAZE_DRONE.get(), 1));
            // A seventh drone would bring the load to 16.8 kg, past the 16 kg limit, so the mass
            // stays unchanged.
            hardpoints.clicked(34, 0, ClickType.QUICK_MOVE, p);
            assertEquals(14.4f, carrier.loadedMass(), 1e-4, "a seventh would merge in past 16 kg");
            // A quick-move of the charges is refused as well, and all four stay in the inventory.
            hardpoints.clicked(35, 0, ClickType.QUICK_MOVE, p);
            assertEquals(4, p.getInventory().getItem(2).getCount(), "drop charges too heavy for the rest");
            assertEquals(14.4f, carrier.loadedMass(), 1e-4);
            // Picking up the charges and clicking hardpoint 0 swaps them with what is there.
            // Taking four drones off removes 9.6 kg and leaves 4.8 kg, so reaching 9.6 kg means
            // the four charges add 4.8 kg.
            hardpoints.clicked(35, 0, ClickType.PICKUP, p);
            hardpoints.clicked(0, 0, ClickType.PICKUP, p);
            assertTrue(carrier.hardpoints().getItem(0).is(ModItems.DROP_CHARGE.get()), "swapped in for the four drones it replaces");
            assertEquals(9.6f, carrier.loadedMass(), 1e-4);
            // One tick lets the carrier screen refresh its load line before it is read.
            s.tick(1);
            assertTrue(shown(s).contains("Load: 9.6 / 16 kg"), shown(s));
        } finally {
            s.stop();
        }
    }
}
