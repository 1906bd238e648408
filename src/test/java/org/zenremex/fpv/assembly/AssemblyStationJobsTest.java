/*
 * Drives the assembly station's menu on a live server the way a player's clicks would. Each test
 * places the station at POS next to the player, uses it with an empty hand to open the menu, and
 * moves items in by putting them in inventory slot 9 and shift-clicking them. Tests then read
 * slots, diagnostics and button results on the server menu, and they compare against the player's
 * client menu to show that the two stay in step. Each test owns the session that open() starts and
 * stops it in finally. The last test only loads the mod and works on a DroneAssembly directly.
 */
package org.zenremex.fpv.assembly;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.assembly.AssemblyStationMenu.*;
import static org.zenremex.fpv.component.ModComponents.*;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.component.ComponentType;
import org.zenremex.fpv.component.RadioChannel;
import org.zenremex.fpv.item.ModItems;

/** J4-J6: the assembly station's menu, its buttons, splitting, cards and the bay. */
class AssemblyStationJobsTest {
    /**
     * One block east of the player's start, on the stone floor that Host lays at y 63.
     */
    private static final BlockPos POS = new BlockPos(1, 64, 0);
    /** Menu index of the player's inventory slot 9, where the test puts what it moves in. */
    private static final int INV = SLOT_COUNT;

    /**
     * Set by open(); each test that calls open() must stop it.
     */
    private StandInLauncher.Session session;

    /** Places the station and uses it with an empty hand, as the host does on a right-click. */
    private AssemblyStationMenu open() {
        // Starting the session here hands ownership of it to the calling test.
        session = Host.start();
        session.level().setBlock(POS, ModBlocks.ASSEMBLY_STATION.get().defaultBlockState(), 3);
        // The hit is aimed at the block's centre from above, as a click on its top face would be.
        InteractionResult r = session.level().getBlockState(POS).useWithoutItem(session.level(), session.player(),
                new BlockHitResult(Vec3.atCenterOf(POS), Direction.UP, POS, false));
        // SUCCESS means the block handled the use; the menu it opened is then the player's
        // container menu.
        assertEquals(InteractionResult.SUCCESS, r);
        return assertInstanceOf(AssemblyStationMenu.class, session.player().containerMenu);
    }

    private AssemblyStationMenu clientMenu() {
        // The player's client-side copy of the menu, used to check what the server has sent.
        return assertInstanceOf(AssemblyStationMenu.class, session.player().getClientMenu());
    }

    /** Shift-clicks a stack in from the player's inventory. */
    private void shiftIn(AssemblyStationMenu menu, ItemStack stack) {
        // This overwrites whatever slot 9 held, so a leftover from an earlier shift-in is
        // replaced, not merged; tests that check leftovers read slot 9 right after the call.
        session.player().getInventory().setItem(9, stack);
        // QUICK_MOVE lets the menu choose the target slot itself, which is how routing by part
        // kind gets tested.
        menu.clicked(INV, 0, ClickType.QUICK_MOVE, session.player());
    }

    private static ItemStack of(Supplier<? extends Item> item, int count) {
        // Taking a Supplier accepts both registered holders and vanilla items wrapped in lambdas.
        return new ItemStack(item.get(), count);
    }

    private void buildQuad(AssemblyStationMenu menu, boolean avionics) {
        // These five parts are the minimal quad; the avionics add a VTX and a flight controller.
        for (ItemStack s : List.of(of(FRAME_5INCH, 1), of(MOTOR_2207_2450, 4), of(PROP_5X4X3, 4), of(BATTERY_4S_1300, 1),
                of(CAMERA_STANDARD, 1))) shiftIn(menu, s);
        if (avionics) {
            shiftIn(menu, of(VTX_25MW, 1));
            shiftIn(menu, of(FC_F411, 1));
        }
    }

    @Test
    void j4_partsBuildADroneWithDiagnosticsAndTakingItUsesThem() {
        AssemblyStationMenu menu = open();
        try {
            AssemblyStationMenu client = clientMenu();
            // A motor picked up and dropped on the frame slot is refused.
            session.player().getInventory().setItem(9, of(MOTOR_2207_2450, 1));
            menu.clicked(INV, 0, ClickType.PICKUP, session.player());
            menu.clicked(SLOT_FRAME, 0, ClickType.PICKUP, session.player());
            assertTrue(menu.slots.get(SLOT_FRAME).getItem().isEmpty());
            // Clicking the inventory slot again puts the refused motor back, so the cursor is
            // empty before the build starts.
            menu.clicked(INV, 0, ClickType.PICKUP, session.player());

            buildQuad(menu, true);
            ItemStack result = menu.slots.get(SLOT_RESULT).getItem();
            assertTrue(result.is(ModItems.MODULAR_DRONE.get()));
            // The built drone keeps its assembly in custom data under "Assembly"; loading it back
            // shows which parts went in.
            DroneAssembly built = DroneAssembly.load(result.get(DataComponents.CUSTOM_DATA).copyTag().getCompoundOrEmpty("Assembly"));
            assertTrue(built.frame.is(FRAME_5INCH.get()));
            assertTrue(built.motors[3].is(MOTOR_2207_2450.get()) && built.fc.is(FC_F411.get()));
            DroneAssemblyValidator.Metrics m = built.validate().metrics();
            assertEquals(List.of(), menu.issues());
            // The menu rounds mass to three decimals and TWR to two, so a TWR of 4.567 becomes
            // round(456.7) / 100 = 4.57.
            assertEquals(Math.round(m.massKg() * 1000) / 1000f, menu.massKg(), 1e-6);
            assertEquals(Math.round(m.twr() * 100) / 100f, menu.twr(), 1e-6);
            // Fresh parts with no condition set show as 100 percent.
            assertEquals(100, menu.conditionPercent());
            // The client menu follows the server's slots and diagnostics.
            assertTrue(client.slots.get(SLOT_RESULT).getItem().is(ModItems.MODULAR_DRONE.get()));
            assertEquals(menu.twr(), client.twr());
            assertEquals(menu.hoverThrottle(), client.hoverThrottle());

            // Taking the result uses up every input slot, as the next lines check.
            menu.clicked(SLOT_RESULT, 0, ClickType.PICKUP, session.player());
            assertTrue(menu.getCarried().is(ModItems.MODULAR_DRONE.get()));
            for (int i = 0; i < INPUT_SLOT_COUNT; i++) assertTrue(menu.slots.get(i).getItem().isEmpty(), "slot " + i);
            assertTrue(menu.slots.get(SLOT_RESULT).getItem().isEmpty());
            // The client menu also sees the emptied frame slot.
            assertTrue(client.slots.get(SLOT_FRAME).getItem().isEmpty());

            // A plane frame with its parts gives a modular plane.
            for (ItemStack s : List.of(of(PLANE_FRAME_TRAINER, 1), of(MOTOR_2814_1100, 1), of(PROP_8X6, 1),
                    of(BATTERY_6S_1100, 1), of(CAMERA_STANDARD, 1))) shiftIn(menu, s);
            assertTrue(menu.slots.get(SLOT_RESULT).getItem().is(ModItems.MODULAR_PLANE.get()));
        } finally {
            session.stop();
        }
    }

    @Test
    void j5_buttonsRepairTheMostWornPartAndCycleTheVtxChannel() {
        AssemblyStationMenu menu = open();
        try {
            ServerPlayer player = session.player();
            // With no VTX installed there is no channel to cycle, so the button reports false.
            assertFalse(menu.clickMenuButton(player, BUTTON_CHANNEL), "no VTX, no channel");
            ItemStack frame = of(FRAME_5INCH, 1);
            ComponentCondition.set(frame, 600);
            ItemStack motors = of(MOTOR_2207_2450, 4);
            ComponentCondition.set(motors, 400);
            shiftIn(menu, frame);
            shiftIn(menu, motors);
            shiftIn(menu, of(VTX_25MW, 1));
            // The motors at 400 are more worn than the frame at 600, so they become the repair
            // target, and the condition shown, 40 percent, follows them.
            assertEquals(ComponentType.MOTOR, menu.repairTargetType());
            assertEquals(40, menu.conditionPercent());

            // The copper ingots land in the repair material slot.
            shiftIn(menu, of(() -> Items.COPPER_INGOT, 3));
            assertTrue(menu.canRepair());
            assertTrue(menu.clickMenuButton(player, BUTTON_REPAIR));
            // The four motors sit in four separate slots, so one repair raises only the first,
            // from 400 to 650, and uses one ingot, leaving 2 of 3.
            assertEquals(650, ComponentCondition.get(menu.slots.get(SLOT_MOTOR_FIRST).getItem()));
            assertEquals(400, ComponentCondition.get(menu.slots.get(SLOT_MOTOR_FIRST + 1).getItem()));
            assertEquals(2, menu.slots.get(SLOT_REPAIR_MATERIAL).getItem().getCount());

            int before = menu.channel();
            assertTrue(menu.clickMenuButton(player, BUTTON_CHANNEL));
            // The new channel is the one RadioChannel.next gives after the old one.
            assertEquals(RadioChannel.next(before), menu.channel());
            assertEquals(menu.channel(), clientMenu().channel(), "the client sees the new channel");
        } finally {
            session.stop();
        }
    }

    @Test
    void j6_aBuiltDroneSplitsAndCardsConvertBothWaysAndFillABay() {
        AssemblyStationMenu menu = open();
        try {
            // Card to drone and back.
            ItemStack card = DronePresets.cards().get(0);
            shiftIn(menu, card.copy());
            // A card placed in the input slot shows a built drone in the output slot before
            // anything is taken.
            assertTrue(menu.slots.get(SLOT_CARD_OUT).getItem().is(ModItems.MODULAR_DRONE.get()));
            menu.clicked(SLOT_CARD_OUT, 0, ClickType.PICKUP, session.player());
            assertTrue(menu.getCarried().is(ModItems.MODULAR_DRONE.get()));
            assertTrue(menu.slots.get(SLOT_CARD_IN).getItem().isEmpty(), "the card is used");
            // Dropping the carried drone into the card input turns it back into a card that
            // carries the same Assembly data.
            menu.clicked(SLOT_CARD_IN, 0, ClickType.PICKUP, session.player());
            ItemStack back = menu.slots.get(SLOT_CARD_OUT).getItem();
            assertTrue(DroneCardItem.isCard(back));
            assertEquals(DroneCardItem.data(card).get("Assembly"), DroneCardItem.data(back).get("Assembly"));
            // Lifts the drone back out of the card input, which leaves that slot free for the wing
            // card later.
            menu.clicked(SLOT_CARD_IN, 0, ClickType.PICKUP, session.player());

            // The carrier preset splits into its parts, its bay cards included.
            ItemStack carrier = DronePresets.all().get(19);
            shiftIn(menu, carrier);
            // Splitting uses up the drone that was in slot 9.
            assertTrue(session.player().getInventory().getItem(9).isEmpty(), "the drone is used up");
            assertTrue(menu.slots.get(SLOT_FRAME).getItem().is(PLANE_FRAME_CARRIER.get()));
            assertTrue(menu.slots.get(SLOT_MOTOR_FIRST).getItem().is(MOTOR_4250_650.get()));
            assertFalse(menu.slots.get(SLOT_FC).getItem().isEmpty());
            // The carrier's bay cards come back as stacks of four and two.
            assertEquals(4, menu.slots.get(SLOT_BAY_FIRST).getItem().getCount());
            assertEquals(2, menu.slots.get(SLOT_BAY_FIRST + 1).getItem().getCount());
            assertTrue(clientMenu().slots.get(SLOT_FRAME).getItem().is(PLANE_FRAME_CARRIER.get()));
            // A quad card goes into the carrier's bay; a wing card does not.
            shiftIn(menu, DronePresets.cards().get(0));
            assertTrue(DroneCardItem.isCard(menu.slots.get(SLOT_BAY_FIRST + 2).getItem()));
            shiftIn(menu, DronePresets.cards().get(11));
            // The carrier's bay refuses the wing card, so it ends up in the card input instead.
            assertTrue(menu.slots.get(SLOT_BAY_FIRST + 3).getItem().isEmpty());
            assertTrue(DroneCardItem.isWing(menu.slots.get(SLOT_CARD_IN).getItem()));
        } finally {
            session.stop();
        }
    }

    @Test
    void onlyMissingAvionicsStillBuildAndSlotsTakeOnlyWhatFits() {
        AssemblyStationMenu menu = open();
        try {
            // No motors and no battery yet.
            for (ItemStack s : List.of(of(FRAME_5INCH, 1), of(PROP_5X4X3, 4), of(CAMERA_STANDARD, 1))) shiftIn(menu, s);
            shiftIn(menu, of(MOTOR_2207_2450, 5));
            // Only four of the five motors are taken; the fifth stays in slot 9.
            assertEquals(1, session.player().getInventory().getItem(9).getCount(), "a quad frame takes four motors");
            assertTrue(menu.slots.get(SLOT_MOTOR_FIRST + 4).getItem().isEmpty());
            // Without a battery there is no result, and NO_BATTERY is listed.
            assertTrue(menu.slots.get(SLOT_RESULT).getItem().isEmpty());
            assertTrue(menu.issues().contains(DroneAssemblyValidator.IssueCode.NO_BATTERY));

            shiftIn(menu, of(BATTERY_4S_1300, 1));
            // Missing avionics do not block the build; they show up only as issues.
            assertTrue(menu.slots.get(SLOT_RESULT).getItem().is(ModItems.MODULAR_DRONE.get()), "avionics may be missing");
            assertTrue(menu.issues().containsAll(List.of(DroneAssemblyValidator.IssueCode.NO_FC, DroneAssemblyValidator.IssueCode.NO_VTX)));

            // A built drone dropped on the result slot is not split over installed parts.
            session.player().getInventory().setItem(9, DronePresets.all().get(0));
            menu.clicked(INV, 0, ClickType.PICKUP, session.player());
            menu.clicked(SLOT_RESULT, 0, ClickType.PICKUP, session.player());
            // The click is refused, so the cursor still holds the named preset.
            assertNotNull(menu.getCarried().get(DataComponents.CUSTOM_NAME), "still the preset on the cursor");
            // The installed camera stays in its slot.
            assertEquals(1, menu.slots.get(SLOT_CAMERA).getItem().getCount());
        } finally {
            session.stop();
        }
    }

    @Test
    void repairNeedsTheWornPartsOwnMaterial() {
        AssemblyStationMenu menu = open();
        try {
            ItemStack frame = of(FRAME_5INCH, 1);
            ComponentCondition.set(frame, 500);
            shiftIn(menu, frame);
            shiftIn(menu, of(() -> Items.COPPER_INGOT, 1));
            assertFalse(menu.canRepair());
            // Copper mends motors, not frames, so the repair fails and nothing changes.
            assertFalse(menu.clickMenuButton(session.player(), BUTTON_REPAIR), "copper mends motors, not frames");
            assertEquals(500, ComponentCondition.get(menu.slots.get(SLOT_FRAME).getItem()));
            assertEquals(1, menu.slots.get(SLOT_REPAIR_MATERIAL).getItem().getCount());

            // Lifting the copper and dropping it in slot 9 frees the material slot for iron.
            menu.clicked(SLOT_REPAIR_MATERIAL, 0, ClickType.PICKUP, session.player());
            menu.clicked(INV, 0, ClickType.PICKUP, session.player());
            shiftIn(menu, of(() -> Items.IRON_INGOT, 1));
            assertTrue(menu.clickMenuButton(session.player(), BUTTON_REPAIR));
            // Iron raises the frame by 250, from 500 to 750, and its single ingot is used up.
            assertEquals(750, ComponentCondition.get(menu.slots.get(SLOT_FRAME).getItem()));
            assertTrue(menu.slots.get(SLOT_REPAIR_MATERIAL).getItem().isEmpty());

            assertEquals(Items.IRON_NUGGET, repairMaterialFor(ComponentType.PROPELLER));
            assertEquals(Items.REDSTONE, repairMaterialFor(ComponentType.BATTERY));
            // A VTX has no repair material, so the lookup returns null.
            assertNull(repairMaterialFor(ComponentType.VTX));
        } finally {
            session.stop();
        }
    }

    @Test
    void theBayKindFollowsTheFrameAndModule() {
        // No server is needed here; DroneAssembly is checked on plain stacks.
        Host.mod();
        ItemStack quad = DronePresets.cards().get(0);
        // Cards 8, 11 and 19 are the octo, wing and carrier cards used in the checks below.
        ItemStack octo = DronePresets.cards().get(8);
        ItemStack wing = DronePresets.cards().get(11);
        ItemStack carrierCard = DronePresets.cards().get(19);
        DroneAssembly a = new DroneAssembly();
        a.frame = of(PLANE_FRAME_SCOUT, 1);
        // A scout frame without a targeting module has no bay and accepts nothing.
        assertEquals(DroneAssembly.BayKind.NONE, a.bayKind(), "a spotter without targeting has no bay");
        assertFalse(a.bayAccepts(quad));
        a.module = of(MODULE_TARGETING, 1);
        // Adding the targeting module turns the bay into a strike bay.
        assertEquals(DroneAssembly.BayKind.STRIKE, a.bayKind());
        assertTrue(a.bayAccepts(octo) && a.bayAccepts(wing));
        assertFalse(a.bayAccepts(carrierCard), "a strike bay takes no card with a bay");
        a.frame = of(PLANE_FRAME_CARRIER, 1);
        assertEquals(DroneAssembly.BayKind.CARRIER, a.bayKind());
        assertTrue(a.bayAccepts(quad));
        // A carrier bay takes the quad card but refuses the octo and wing cards.
        assertFalse(a.bayAccepts(octo) || a.bayAccepts(wing), "carriers take rotor cards up to 7 inches");
        // A blank card with no assembly data is refused.
        assertFalse(a.bayAccepts(of(ModItems.DRONE_CARD, 1)), "a blank card");
    }
}
