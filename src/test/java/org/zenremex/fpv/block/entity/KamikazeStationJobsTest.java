/*
 * Tests the kamikaze station's launch cycle: a charging station beside it holds the drones,
 * empty-hand uses on the station trigger it, and the test checks messages, the player's vehicle
 * and the container's count. The run goes from missing goggles, to an empty container, to a first
 * launch, then to a relaunch once the first drone is discarded.
 */
package org.zenremex.fpv.block.entity;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.entity.PilotJobsTest.said;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.entity.KamikazeDroneEntity;
import org.zenremex.fpv.item.ModItems;

/** J13: the kamikaze station flies the armed drones of a neighbouring container, one after another. */
class KamikazeStationJobsTest {
    /**
     * The station's fixed spot; the container goes on its east side.
     */
    static final BlockPos STATION = new BlockPos(0, 64, 2);

    /**
     * An empty-hand use of the station by the default player, hitting the block centre from above.
     */
    static void useStation(StandInLauncher.Session s) {
        s.level().getBlockState(STATION).useWithoutItem(s.level(), s.player(),
                new BlockHitResult(Vec3.atCenterOf(STATION), Direction.UP, STATION, false));
    }

    @Test
    void j13_theStationPutsThePilotOnEachArmedDroneInTurn() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            s.level().setBlock(STATION, ModBlocks.KAMIKAZE_STATION.get().defaultBlockState(), 3);
            // The charging station's block entity is the neighbouring container the station takes
            // drones from.
            s.level().setBlock(STATION.relative(Direction.EAST), ModBlocks.CHARGING_STATION.get().defaultBlockState(), 3);
            ChargingStationBlockEntity magazine = (ChargingStationBlockEntity) s.level().getBlockEntity(STATION.relative(Direction.EAST));

            useStation(s);
            assertTrue(said(player, "msg.fpv.need_goggles"));
            // Goggles in the head slot get past the first refusal; with nothing loaded, the
            // station then reports that it is empty.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            useStation(s);
            assertTrue(said(player, "msg.fpv.station_empty"));

            // Two kamikaze drones in container slot 3: one use mounts the player on the first and
            // leaves one in the slot.
            magazine.setItem(3, new ItemStack(ModItems.KAMIKAZE_DRONE.get(), 2));
            useStation(s);
            KamikazeDroneEntity first = assertInstanceOf(KamikazeDroneEntity.class, player.getVehicle());
            assertEquals(1, magazine.getItem(3).getCount());

            // Discarding the ridden drone dismounts the player at once. Thirty-one ticks later the
            // station must have put the player on a different drone and used the last one from the
            // slot.
            first.discard();
            assertNull(player.getVehicle(), "crashed");
            s.tick(31);
            KamikazeDroneEntity next = assertInstanceOf(KamikazeDroneEntity.class, player.getVehicle(), "relaunched");
            assertNotSame(first, next);
            assertTrue(magazine.getItem(3).isEmpty());
        } finally {
            s.stop();
        }
    }
}
