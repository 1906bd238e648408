/*
 * Checks that LineOfSightSession, the client's record of the drone being piloted by line of sight,
 * yields a drone only while the server has named one and the client level holds a live entity
 * under that id. The player binds a placed drone with the RC transmitter, and the client copy is
 * then added, discarded and added again. Finally the player walks out of range, and the server's
 * -1 ends the session.
 */
package org.zenremex.fpv.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.entity.PilotJobsTest.place;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.item.ModItems;

/** J12's client end: the line-of-sight session follows the server's packets and the client level. */
class LineOfSightSessionTest {
    /** The client's copy of a server drone, as entity tracking would add it. */
    static DroneEntity clientCopy(DroneEntity server) {
        // Uses the server drone's id, so a lookup by that id resolves to this copy.
        DroneEntity copy = ModEntities.RACING.get().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
        copy.setId(server.getId());
        copy.setPos(server.position());
        Minecraft.getInstance().level.addFreshEntity(copy);
        return copy;
    }

    @Test
    void theSessionFollowsALiveDroneAndDropsARemovedUnknownOrEndedOne() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = place(s, new ItemStack(ModItems.RACING_DRONE.get()), DroneEntity.class);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            // Using the RC transmitter on the placed drone makes the player its line-of-sight
            // pilot.
            player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
            assertTrue(drone.isLineOfSightPilot());
            // The server has named the drone, but no client entity carries its id yet.
            assertNull(LineOfSightSession.drone(), "not yet in the client level");

            DroneEntity copy = clientCopy(drone);
            assertSame(copy, LineOfSightSession.drone());
            copy.discard();
            assertNull(LineOfSightSession.drone(), "removed on the client");

            // A fresh copy under the same id is picked up again, so the session survives its
            // client entity being replaced.
            DroneEntity again = clientCopy(drone);
            assertSame(again, LineOfSightSession.drone());
            // 300 blocks out is past the transmitter's range; one tick lets the server drop the
            // pilot.
            player.setPos(300, 64, 0.5);
            s.tick(1);
            assertFalse(drone.hasRemotePilot(), "beyond the transmitter's range");
            assertNull(LineOfSightSession.drone(), "the server's -1 ends it");
        } finally {
            // Cleared in finally so the next test does not start out following a drone.
            LineOfSightSession.clear();
            s.stop();
        }
    }
}
