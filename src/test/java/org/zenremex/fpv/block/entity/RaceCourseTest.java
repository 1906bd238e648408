/*
 * Builds race courses the way a player places them, marks the route with client-side clicks, and
 * flies a ridden racing drone by sending one DronePosePacket per tick. It then checks the start
 * block entity, the gate settings, ClientRaceState and the ghost packets sent. straightCourse lays
 * out a start, two gates and a finish along +Z; the lap test builds its own loop that ends on the
 * start. RaceMarkingClient is used through static calls, so each test cancels marking in finally
 * before stopping the session.
 */
package org.zenremex.fpv.block.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher.Session;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.client.ClientRaceState;
import org.zenremex.fpv.client.RaceMarkingClient;
import org.zenremex.fpv.client.ui.screen.RaceStartScreen;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.network.DronePosePacket;
import org.zenremex.fpv.network.GhostDataPacket;
import org.zenremex.fpv.network.RaceGateConfigPacket;
import org.zenremex.fpv.network.RaceStartConfigPacket;
import org.zenremex.fpv.race.GhostSavedData;

/** J25-J26: race start, gates and finish placed, configured, marked and flown by a piloted drone. */
class RaceCourseTest {
    /**
     * Every course's start; mark always begins marking from here.
     */
    static final BlockPos START = new BlockPos(0, 64, 0);

    /** The player places the block on a stone block below pos, looking north, so it faces south. */
    static BlockPos place(Session s, Block block, BlockPos pos) {
        // Stone under pos gives the placement a block to click, and the use must return SUCCESS.
        s.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        s.player().setYRot(180);
        ItemStack stack = new ItemStack(block);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false);
        assertEquals(InteractionResult.SUCCESS, stack.getItem().useOn(
                new UseOnContext(s.level(), s.player(), InteractionHand.MAIN_HAND, stack, hit)));
        return pos;
    }

    /** The client's click on a block (marking runs on the client). */
    static void click(Session s, BlockPos pos) {
        // The state comes from the server level, but the use runs with the client's level and
        // player.
        s.level().getBlockState(pos).useWithoutItem(s.client().level(), s.client(),
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    static void mark(Session s, BlockPos... clicks) {
        // Clicks are passed on in order, repeats included, after marking begins from START.
        RaceMarkingClient.startMarking(START);
        for (BlockPos pos : clicks) click(s, pos);
    }

    static DroneEntity mountDrone(Session s, Vec3 at) {
        // Created from the racing entity type and added straight to the level; riding is asserted
        // and one tick runs before the drone is returned.
        DroneEntity drone = ModEntities.RACING.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
        drone.setPos(at.x, at.y, at.z);
        s.level().addFreshEntity(drone);
        assertTrue(s.player().startRiding(drone));
        s.tick(1);
        return drone;
    }

    /** The client flies the drone through the points at one block a tick, sending its pose each tick. */
    static void fly(Session s, DroneEntity drone, Vec3... points) {
        for (Vec3 to : points) {
            Vec3 from = drone.position();
            // One step per started block of distance. From (0.5, 66, -4) to (0.5, 66, 10) is 14
            // blocks, so 14 ticks; a distance of 10.02 takes 11 slightly shorter steps; a distance
            // of zero sends nothing.
            int steps = (int) Math.ceil(from.distanceTo(to));
            for (int i = 1; i <= steps; i++) {
                // Steps start at i = 1, so the drone's current position is not resent and the last
                // step lands exactly on to.
                Vec3 q = from.add(to.subtract(from).scale(i / (double) steps));
                // Only the position is set; every other field of the pose is zero.
                ClientPacketDistributor.sendToServer(new DronePosePacket(drone.getId(), q.x, q.y, q.z,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0));
                s.tick(1);
            }
        }
    }

    /**
     * The start block entity at START, cast without a check.
     */
    static RaceStartBlockEntity start(Session s) {
        return (RaceStartBlockEntity) s.level().getBlockEntity(START);
    }

    /** Start, two gates and a finish in a straight line along +Z, marked by the client. */
    static BlockPos[] straightCourse(Session s) {
        // The player stands behind the start at z -4.5. The start is placed first, then the gates
        // and the finish, eight blocks apart.
        s.player().setPos(0.5, 64, -4.5);
        place(s, ModBlocks.RACE_START.get(), START);
        BlockPos gate1 = place(s, ModBlocks.RACE_GATE.get(), new BlockPos(0, 64, 8));
        BlockPos gate2 = place(s, ModBlocks.RACE_GATE.get(), new BlockPos(0, 64, 16));
        BlockPos finish = place(s, ModBlocks.RACE_FINISH.get(), new BlockPos(0, 64, 24));
        // The frame size is set to 4 before marking. gate1 is clicked twice on purpose, and j25
        // checks that the repeat counts once.
        ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(START, RaceStartConfigPacket.SET_SIZE, 4));
        mark(s, gate1, gate1, gate2, finish);
        return new BlockPos[] {gate1, gate2, finish};
    }

    @Test
    void j25_aMarkedRouteFlownThroughStartGatesAndFinishIsTimed() {
        Session s = Host.start();
        try {
            BlockPos[] course = straightCourse(s);
            // Two laps are requested and read back by getLaps, yet a course with a finish still
            // runs one lap.
            ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(START, 2, false));
            s.player().setPos(0.5, 64, 14.5); // config packets reach 8 blocks
            // Turns the second gate's yaw by 180, which must read back as 180.
            ClientPacketDistributor.sendToServer(new RaceGateConfigPacket(course[1], RaceGateConfigPacket.ADJUST_YAW, 180));
            RaceStartBlockEntity start = start(s);
            assertEquals(Direction.SOUTH, s.level().getBlockState(START).getValue(org.zenremex.fpv.block.RaceStartBlock.FACING));
            assertEquals(4, start.getSize());
            assertEquals(2, start.getLaps());
            assertEquals(180, ((RaceGateBlockEntity) s.level().getBlockEntity(course[1])).getYaw());
            assertEquals(2, start.getRouteSize(), "the gate clicked twice in a row counts once");
            assertEquals(course[2], start.getFinishPos());
            assertEquals(2, ((RaceGateBlockEntity) s.level().getBlockEntity(course[1])).getRouteIndex());

            DroneEntity drone = mountDrone(s, new Vec3(0.5, 66, -4));
            // From z -4 to 10 the drone crosses the start at z 0 and gate1 at z 8, so the race is
            // running with one of two gates hit.
            fly(s, drone, new Vec3(0.5, 66, 10));
            assertTrue(ClientRaceState.active());
            assertEquals(1, ClientRaceState.gatesHit());
            assertEquals(2, ClientRaceState.gatesTotal());
            // The finish frame is centred like the start frame (y 65..69 for size 4), so a pass
            // low in it counts.
            fly(s, drone, new Vec3(0.5, 65.3, 20), new Vec3(0.5, 65.3, 28));
            assertFalse(ClientRaceState.active());
            List<RaceStartBlockEntity.Result> board = start.getResults();
            assertEquals(1, board.size());
            assertEquals("Dev", board.get(0).player());
            assertEquals(1, board.get(0).laps(), "a straight race is one lap whatever the lap setting");
            assertEquals(board.get(0).timeTicks(), ClientRaceState.finishTicks());
            assertEquals(26, board.get(0).timeTicks(), "from the start crossing to the finish crossing");
        } finally {
            RaceMarkingClient.cancel();
            s.stop();
        }
    }

    @Test
    void j26_aRecordRunIsSavedAndSentAtTheNextStart() {
        Session s = Host.start();
        try {
            straightCourse(s);
            DroneEntity drone = mountDrone(s, new Vec3(0.5, 66, -4));
            // Clearing the log first means ghostsSent sees only this test's packets, with index 0
            // from the first start crossing.
            NetworkRegistry.clearLog();
            fly(s, drone, new Vec3(0.5, 66, 28));
            RaceStartBlockEntity.Result result = start(s).getResults().get(0);
            assertEquals(result.timeTicks(), GhostSavedData.get(s.level()).overallBest(result.courseKey()).timeTicks());
            assertNull(ghostsSent().get(0).personal(), "no ghost before the first record");

            // The way back runs at y 70, above the 65..69 frame given for size 4, then drops to y
            // 66 behind the start and crosses it again, which must send the second ghost packet.
            fly(s, drone, new Vec3(0.5, 70, 28), new Vec3(0.5, 70, -4), new Vec3(0.5, 66, -4), new Vec3(0.5, 66, 2));
            GhostDataPacket next = ghostsSent().get(1);
            assertTrue(next.personalIsOverall());
            assertEquals(result.timeTicks(), next.personal().timeTicks());
            // The ghost holds one frame more than the run's tick count, for example 27 frames for
            // a 26-tick run.
            assertEquals(result.timeTicks() + 1, next.personal().frameCount());
            // With the personal best also the overall best, the overall ghost stays null.
            assertNull(next.overall());
        } finally {
            RaceMarkingClient.cancel();
            s.stop();
        }
    }

    @Test
    void aLapCourseCountsGatesOnlyInOrderAndKeepsEachPlayersBestLap() {
        Session s = Host.start();
        try {
            s.player().setPos(0.5, 64, -4.5);
            place(s, ModBlocks.RACE_START.get(), START);
            BlockPos gateA = place(s, ModBlocks.RACE_GATE.get(), new BlockPos(0, 64, 8));
            BlockPos gateB = place(s, ModBlocks.RACE_GATE.get(), new BlockPos(10, 64, 4));
            ClientPacketDistributor.sendToServer(new RaceStartConfigPacket(START, 2, false));
            // A marked route that ends on the start makes a lap course with no finish position.
            mark(s, gateA, gateB, START);
            assertNull(start(s).getFinishPos(), "a route ended on the start is a lap course");

            DroneEntity drone = mountDrone(s, new Vec3(0.5, 66, -4));
            Vec3[] loop = {new Vec3(0.5, 66, 12), new Vec3(10.5, 66, 12), new Vec3(10.5, 66, -4),
                    new Vec3(0.5, 66, -4), new Vec3(0.5, 66, 2)};
            // Crossing the start and then passing gate B first must not count as a gate hit,
            // although the run is active.
            fly(s, drone, new Vec3(0.5, 66, 2), new Vec3(10.5, 66, 2), new Vec3(10.5, 66, 12));
            assertTrue(ClientRaceState.active());
            assertEquals(0, ClientRaceState.gatesHit(), "gate B before gate A does not count");
            // Going back through the start before gate A is done must reset the run to zero hits.
            fly(s, drone, new Vec3(0.5, 66, 12), new Vec3(0.5, 66, -4), new Vec3(0.5, 66, 2));
            assertEquals(0, ClientRaceState.gatesHit(), "back through the start with a gate missed restarts the run");
            // Each loop passes gate A at z 8, then gate B at x 10 z 4 heading south, then the
            // start at z 0. One loop makes lap 2, and a second ends the two-lap race.
            fly(s, drone, loop);
            assertEquals(2, ClientRaceState.lap());
            fly(s, drone, loop);
            assertFalse(ClientRaceState.active());
            RaceStartBlockEntity.Result best = start(s).getResults().get(0);
            assertEquals(2, best.laps());

            // A slower run by the same player leaves the one best entry and the ghost as they were.
            fly(s, drone, new Vec3(0.5, 66, -4), new Vec3(0.5, 66, 2));
            // The slower run crosses the start and flies one loop, then detours out to z 20 before
            // finishing the second loop.
            fly(s, drone, loop);
            fly(s, drone, new Vec3(0.5, 66, 12), new Vec3(10.5, 66, 20), new Vec3(10.5, 66, 12), loop[2], loop[3], loop[4]);
            assertTrue(ClientRaceState.finishTicks() > best.timeTicks());
            // The result board must still hold only the earlier best, and the saved ghost's time
            // must be unchanged.
            assertEquals(List.of(best), start(s).getResults());
            assertEquals(best.timeTicks(), GhostSavedData.get(s.level()).overallBest(best.courseKey()).timeTicks());
        } finally {
            RaceMarkingClient.cancel();
            s.stop();
        }
    }

    @Test
    void theStartScreensDoneButtonClosesItAndKeepsTheCourse() {
        Session s = Host.start();
        try {
            BlockPos[] course = straightCourse(s);
            // One straight race first, so there is a result to keep.
            fly(s, mountDrone(s, new Vec3(0.5, 66, -4)), new Vec3(0.5, 66, 28));
            List<RaceStartBlockEntity.Result> results = start(s).getResults();
            s.player().stopRiding();
            // After dismounting, the client's click on the start must open its RaceStartScreen.
            click(s, START);
            Screen screen = Minecraft.getInstance().gui.screen();
            assertInstanceOf(RaceStartScreen.class, screen);
            // Every child is cast to Button, so a child of any other kind would throw; the Done
            // button is found by its gui.done translation key.
            Button done = screen.children().stream().map(Button.class::cast)
                    .filter(b -> b.getMessage().getContents() instanceof TranslatableContents t
                            && t.getKey().equals("gui.done")).findFirst().orElseThrow();
            // A left click 10 pixels inside the button's top-left corner must close the screen and
            // leave the route, the finish and the result board as they were.
            screen.mouseClicked(new MouseButtonEvent(done.getX() + 10, done.getY() + 10, 0), false);
            assertNull(Minecraft.getInstance().gui.screen());
            assertEquals(2, start(s).getRouteSize());
            assertEquals(course[2], start(s).getFinishPos());
            assertEquals(1, results.size());
            assertEquals(results, start(s).getResults());
        } finally {
            RaceMarkingClient.cancel();
            s.stop();
        }
    }

    /**
     * Delivered GhostDataPacket payloads from the network log, in the log's order.
     */
    static List<GhostDataPacket> ghostsSent() {
        return NetworkRegistry.sent().stream().filter(p -> p.delivered() && p.payload() instanceof GhostDataPacket)
                .map(p -> (GhostDataPacket) p.payload()).toList();
    }
}
