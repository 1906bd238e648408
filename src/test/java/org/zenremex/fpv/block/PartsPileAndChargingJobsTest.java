/*
 * Tests parts piles and the charging station by replaying the host's right-click sequence in use
 * against fixed spots on a floor block. Each test assigns the session field from Host.start() and
 * stops it in finally; use, count and pile all read that field, so they work only inside a test.
 * The pile tests check what the held stack loses, what the pile block entity holds and what drops
 * when the block breaks. The charging test moves stacks with ChargingStationMenu clicks and
 * follows the battery's charge, the block's CHARGING state and its light over ticks.
 */
package org.zenremex.fpv.block;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.entity.PartsPileBlockEntity;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.ChargingStationMenu;

/** J7 parts piles and J8 the charging station. */
class PartsPileAndChargingJobsTest {
    /**
     * The block whose top face the tests click to start a pile; a pile needs something sturdy
     * below it.
     */
    private static final BlockPos FLOOR = new BlockPos(2, 63, 0);
    /**
     * Where a pile started on FLOOR appears: (2, 64, 0).
     */
    private static final BlockPos PILE = FLOOR.above();

    private StandInLauncher.Session session;

    /**
     * The host's right-click on a block face with what the player holds: the block's item use,
     * then (for TRY_WITH_EMPTY_HAND) its empty-hand use, and on PASS the item's own useOn.
     */
    private InteractionResult use(ItemStack held, BlockPos pos, Direction face) {
        ServerPlayer player = session.player();
        ServerLevel level = session.level();
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit point is the centre of the clicked face, that is, the block centre moved half a
        // block along the face normal. For FLOOR (2, 63, 0) with UP that is (2.5, 64.0, 0.5); for
        // (8, 63, 0) with EAST it is (9.0, 63.5, 0.5).
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        BlockState state = level.getBlockState(pos);
        // A held item first goes to the block's useItemOn. TRY_WITH_EMPTY_HAND falls back to the
        // empty-hand use, and any result other than PASS ends the click. PASS lets the item's own
        // useOn run, and its result is what the click returns.
        if (!held.isEmpty()) {
            InteractionResult r = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND) r = state.useWithoutItem(level, player, hit);
            if (r != InteractionResult.PASS) return r;
            return held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        // An empty hand skips both item steps.
        return state.useWithoutItem(level, player, hit);
    }

    /**
     * Sums the counts of every inventory slot holding the item, across the whole container size,
     * so split stacks are counted together.
     */
    private int count(Item item) {
        int n = 0;
        for (int i = 0; i < session.player().getInventory().getContainerSize(); i++) {
            ItemStack s = session.player().getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private PartsPileBlockEntity pile(BlockPos pos) {
        // Fails the test unless pos holds a parts pile block entity, then returns it typed.
        return assertInstanceOf(PartsPileBlockEntity.class, session.level().getBlockEntity(pos));
    }

    @Test
    void j7_partsMakeAndExtendAPileThatHandsThemBackAndDropsTheRest() {
        session = Host.start();
        try {
            ItemStack motors = new ItemStack(ModComponents.MOTOR_2207_2450.get(), 4);
            // Four motors on FLOOR's top face: the new pile at PILE takes one, leaving 3, and
            // using the stack on the pile then takes the other 3.
            assertEquals(InteractionResult.SUCCESS, use(motors, FLOOR, Direction.UP));
            assertTrue(session.level().getBlockState(PILE).is(ModBlocks.PARTS_PILE.get()));
            assertEquals(3, motors.getCount(), "a new pile takes one");
            assertEquals(InteractionResult.SUCCESS, use(motors, PILE, Direction.UP));
            assertTrue(motors.isEmpty());
            ItemStack props = new ItemStack(ModComponents.PROP_5X4X3.get(), 2);
            // Two props start a second section, so the pile holds 4 motors plus 2 props, 6 in all.
            use(props, PILE, Direction.UP);
            assertEquals(2, pile(PILE).sections().size());
            assertEquals(6, pile(PILE).count());

            // An empty hand takes the top section back.
            assertEquals(InteractionResult.SUCCESS, use(ItemStack.EMPTY, PILE, Direction.UP));
            // The top section was the props, so both are back in the inventory and the pile is
            // down to the 4 motors.
            assertEquals(2, count(ModComponents.PROP_5X4X3.get()));
            assertEquals(4, pile(PILE).count());

            // Breaking the block with drops must leave the 4 motors as a single item entity within
            // a block of the pile.
            session.level().destroyBlock(PILE, true);
            List<ItemEntity> dropped = session.level().getEntitiesOfClass(ItemEntity.class, new AABB(PILE).inflate(1));
            assertEquals(1, dropped.size());
            assertTrue(dropped.get(0).getItem().is(ModComponents.MOTOR_2207_2450.get()));
            assertEquals(4, dropped.get(0).getItem().getCount());
        } finally {
            session.stop();
        }
    }

    @Test
    void aFullPileGrowsUpwardsOnlyOnAPileAndOtherItemsTakeFromIt() {
        session = Host.start();
        try {
            ItemStack charges = new ItemStack(ModItems.DROP_CHARGE.get(), 16);
            // The first use starts a pile with one charge and the second fills it, with charges
            // still left in hand.
            use(charges, FLOOR, Direction.UP);
            use(charges, PILE, Direction.UP);
            assertFalse(pile(PILE).accepts(charges), "the pile is full");
            assertTrue(charges.getCount() > 0);
            // left is the count before the use on the full pile's top; that use starts a new pile
            // above with one charge and leaves left - 1.
            int left = charges.getCount();
            assertEquals(InteractionResult.SUCCESS, use(charges, PILE, Direction.UP));
            assertEquals(1, pile(PILE.above()).count(), "a new pile on the full one");
            assertEquals(left - 1, charges.getCount());
            // A pile needs something sturdy below: not off the floor's edge.
            BlockPos edge = new BlockPos(8, 63, 0);
            // Clicking the east face of (8, 63, 0) aims at (9, 63, 0); the whole click must PASS
            // and leave that spot as air.
            assertEquals(InteractionResult.PASS, use(charges, edge, Direction.EAST));
            assertTrue(session.level().getBlockState(edge.relative(Direction.EAST)).isAir());

            // A non-part is refused by the pile and the hand's use takes the top back instead.
            ItemStack iron = new ItemStack(Items.IRON_INGOT);
            // The charges stack sat in the main hand until use put the iron there. Afterwards the
            // inventory holds only the one charge taken back from the top pile, and the emptied
            // pile block disappears.
            assertFalse(pile(PILE.above()).accepts(iron));
            use(iron, PILE.above(), Direction.UP);
            assertTrue(session.level().getBlockState(PILE.above()).isAir(), "the emptied pile is gone");
            assertEquals(1, count(ModItems.DROP_CHARGE.get()));

            // In creative the held stack is not used up.
            session.player().setGameMode(GameType.CREATIVE);
            // In creative a single frame starts a pile at (4, 64, 0), while the held stack keeps
            // its count of 1.
            ItemStack one = new ItemStack(ModComponents.FRAME_5INCH.get());
            use(one, FLOOR.offset(2, 0, 0), Direction.UP);
            assertEquals(1, one.getCount());
            assertEquals(1, pile(FLOOR.offset(2, 0, 0).above()).count());
        } finally {
            session.stop();
        }
    }

    @Test
    void j8_aBatteryInTheChargingStationChargesAndLightsIt() {
        session = Host.start();
        try {
            BlockPos pos = new BlockPos(1, 64, 0);
            // Placed with setBlock; an empty-hand use on it must open a ChargingStationMenu.
            session.level().setBlock(pos, ModBlocks.CHARGING_STATION.get().defaultBlockState(), 3);
            assertEquals(InteractionResult.SUCCESS, use(ItemStack.EMPTY, pos, Direction.UP));
            AbstractContainerMenu menu = assertInstanceOf(ChargingStationMenu.class, session.player().containerMenu);
            ServerPlayer player = session.player();
            player.getInventory().setItem(9, new ItemStack(Items.IRON_INGOT));
            // Quick-moving from menu slot 6 with iron in inventory slot 9 must leave the iron in
            // place. The same click must move a battery into station slot 0.
            menu.clicked(6, 0, ClickType.QUICK_MOVE, player);
            assertTrue(player.getInventory().getItem(9).is(Items.IRON_INGOT), "not chargeable");

            ItemStack battery = new ItemStack(ModComponents.BATTERY_4S_1300.get());
            // The battery starts at 0.9, so it reaches full within the test.
            BatteryCharge.set(battery, 0.9f);
            player.getInventory().setItem(9, battery);
            menu.clicked(6, 0, ClickType.QUICK_MOVE, player);
            assertTrue(menu.slots.get(0).getItem().is(ModComponents.BATTERY_4S_1300.get()));

            // After 20 ticks the station must be CHARGING, emit light 7, and show the asserted
            // gain within 1e-5.
            session.tick(20);
            assertTrue(session.level().getBlockState(pos).getValue(ChargingStationBlock.CHARGING));
            assertEquals(7, session.level().getBlockState(pos).getLightEmission());
            assertEquals(0.9f + 0.028571429f, BatteryCharge.get(menu.slots.get(0).getItem()), 1e-5);
            // If the gain kept its pace from the first 20 ticks, 100 ticks would reach about 0.9 +
            // 5 × 0.028571429 ≈ 1.043. The exact 1 asserted shows the charge stops at full, and
            // CHARGING then turns off.
            session.tick(80);
            assertEquals(1f, BatteryCharge.get(menu.slots.get(0).getItem()));
            assertFalse(session.level().getBlockState(pos).getValue(ChargingStationBlock.CHARGING), "full: no longer charging");
            // The client's copy of the menu must show the same full charge.
            assertEquals(1f, BatteryCharge.get(session.player().getClientMenu().slots.get(0).getItem()));

            // Breaking the block with drops must drop the battery it held.
            session.level().destroyBlock(pos, true);
            List<ItemEntity> dropped = session.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
            assertTrue(dropped.get(0).getItem().is(ModComponents.BATTERY_4S_1300.get()), "the battery drops");
        } finally {
            session.stop();
        }
    }
}
