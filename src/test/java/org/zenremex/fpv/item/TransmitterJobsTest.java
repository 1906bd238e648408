/*
 * Exercises the RC transmitter inside a live server session. Sneak-use binds whatever aircraft the
 * player's view hits, attacking that drone with the transmitter toggles the binding, and plain use
 * takes control when near the drone but refuses from 300 blocks away. The helpers aim the player
 * and call the item's use callback directly, and the binding is read back from the item stack
 * through RcLink.
 */
package org.zenremex.fpv.item;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.entity.PilotJobsTest.place;
import static org.zenremex.fpv.entity.PilotJobsTest.said;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.entity.DroneEntity;

/** J11: the transmitter binds the aircraft in sight, a hit toggles it, use takes control in range. */
class TransmitterJobsTest {
    /**
     * Turns the player towards the middle of the target's bounding box as seen from eye height.
     * Yaw is atan2(-dx, dz) in degrees, so a target straight along +Z gives yaw 0. Pitch is
     * negated because a positive pitch looks down, so a target 1 block up and 1 ahead gives -45.
     */
    static void lookAt(ServerPlayer player, Entity target) {
        Vec3 d = target.position().add(0, target.getBbHeight() / 2, 0).subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }

    static void use(ServerPlayer player) {
        // Calls Item.use directly with the main-hand stack and ignores its result; effects are
        // checked afterwards through chat messages and entity state.
        player.getItemInHand(InteractionHand.MAIN_HAND).getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
    }

    @Test
    void j11_sneakUseBindsAHitTogglesAndUseFliesInRangeOnly() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = place(s, new ItemStack(ModItems.RACING_DRONE.get()), DroneEntity.class);
            ItemStack tx = new ItemStack(ModItems.RC_TRANSMITTER.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, tx);

            // Sneaking selects the bind action, and a pitch of -60 points upward into open sky, so
            // the first attempt finds no target.
            player.setShiftKeyDown(true);
            player.setXRot(-60f);
            use(player);
            assertTrue(said(player, "msg.fpv.tx_bind_no_target"), "looking at the sky");
            lookAt(player, drone);
            use(player);
            // Binding stores the drone's UUID on the transmitter stack itself.
            assertEquals(drone.getUUID(), RcLink.boundId(tx));
            player.attack(drone);
            assertNull(RcLink.boundId(tx), "a hit with the transmitter unlinks");
            assertFalse(drone.isRemoved(), "and never hurts the drone");
            // A second hit binds the same drone again, so the attack toggles the link rather than
            // only clearing it.
            player.attack(drone);
            assertEquals(drone.getUUID(), RcLink.boundId(tx));
            player.setShiftKeyDown(false);

            // Far out along x, use must refuse with a range message and leave the drone without
            // any pilot.
            player.setPos(300, 64, 0.5);
            use(player);
            assertTrue(said(player, "msg.fpv.tx_out_of_range"));
            assertFalse(drone.hasAnyPilot());

            player.setPos(0.5, 64, 0.5);
            // Back at the start and wearing goggles, use links in FPV mode: the player becomes the
            // drone's remote pilot and the drone itself becomes the server-side camera.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            use(player);
            assertTrue(said(player, "msg.fpv.tx_link_fpv"));
            assertTrue(drone.isRemotePilot(player));
            assertSame(drone, player.getCamera(), "FPV through the drone's camera");
        } finally {
            s.stop();
        }
    }
}
