/*
 * Covers placing a drone and picking it back up, flying it from the seat with the same packets the
 * client sends, ending a session when the pilot dies, what a pilot needs to board or fly, and the
 * radio failsafe. The public helpers (place, sticks, said, stranger) are also used from other test
 * classes: place uses an item on a fixed floor block and returns the spawned drone, seated adds a
 * transmitter and goggles and boards it, sticks sends one control frame, said looks for a
 * translated message, and stranger adds a second player. Each test starts its own session and
 * stops it in finally.
 */
package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.flight.FlightMode;
import org.zenremex.fpv.flight.RadioFailsafe;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.network.*;

/** J9 place a drone and pick it back up; J10 fly it seated through the client's packets. */
public class PilotJobsTest {
    /** Uses {@code stack} on the stone floor under the player, as the host does for a right click on a block. */
    public static <T extends DroneEntity> T place(StandInLauncher.Session s, ItemStack stack, Class<T> type) {
        // The hit point is the centre of the floor block raised half a block, which is the top
        // face of (2,63,0), so the drone lands on y 64.
        ServerPlayer player = s.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = new BlockPos(2, 63, 0);
        stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        // Returns the first drone of the given type within 8 blocks of the player; if none
        // spawned, get(0) throws.
        return s.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(8)).get(0);
    }

    /** A racing drone placed and boarded by the player with transmitter and goggles. */
    static DroneEntity seated(StandInLauncher.Session s) {
        ServerPlayer player = s.player();
        DroneEntity drone = place(s, new ItemStack(ModItems.RACING_DRONE.get()), DroneEntity.class);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
        // consumesAction is true only when the interaction was accepted, so this asserts that
        // boarding succeeded.
        assertTrue(player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position()).consumesAction());
        return drone;
    }

    public static boolean said(Player p, String key) {
        // Matches only translatable messages by key, so a literal text message with the same words
        // would not count.
        return p.getReceivedMessages().stream().anyMatch(m -> m.text().getContents() instanceof TranslatableContents t && t.getKey().equals(key));
    }

    @Test
    void j9_placedDroneKeepsBatteryAndAssemblyAndComesBackToItsOwner() {
        StandInLauncher.Session s = Host.start();
        try {
            // Copies the preset so the shared preset stack is not used up by placing it.
            ItemStack stack = DronePresets.all().get(0).copy();
            CompoundTag battery = new CompoundTag();
            battery.putFloat("capacity", 1000f);
            battery.putFloat("currentCapacity", 400f);
            // Stores 400 of 1000 mAh under "Battery" in the item's custom data, which the placed
            // drone must read back as a 0.4 charge.
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put("Battery", battery));
            ModularDroneEntity drone = place(s, stack, ModularDroneEntity.class);
            // The floor block's top is at y 64, and the drone sits half a block above it.
            assertEquals(64.5, drone.getY(), 1e-6, "half a block over the full block");
            assertTrue(stack.isEmpty(), "used up");
            assertFalse(drone.getAssembly().frame.isEmpty());
            assertEquals(0.4f, drone.batteryCharge(), 1e-6);

            // The owner's hit removes the drone and puts it back into inventory slot 0 with its
            // assembly and its 400 mAh intact.
            s.player().attack(drone);
            assertTrue(drone.isRemoved());
            ItemStack back = s.player().getInventory().getItem(0);
            assertTrue(back.is(ModItems.MODULAR_DRONE.get()));
            CompoundTag tag = back.get(DataComponents.CUSTOM_DATA).copyTag();
            assertTrue(tag.contains("Assembly"));
            assertEquals(400f, tag.getCompoundOrEmpty("Battery").getFloatOr("currentCapacity", 0f));
        } finally {
            s.stop();
        }
    }

    /** Sends one stick frame from the client, as the control loop does every tick. */
    public static void sticks(DroneEntity drone, float throttle, boolean arm, int seq) {
        // Only throttle and the arm switch vary; the three other axes are zero and the last flag
        // is false, and callers pass a higher seq on every call.
        ClientPacketDistributor.sendToServer(new ControllerPacket(drone.getId(), throttle, 0f, 0f, 0f, arm, false, seq));
    }

    @Test
    void j10_seatedPilotArmsClimbsSetsModeCameraRatesAndGoesHome() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            // Records where the pilot stood before boarding, to check that dismounting returns
            // them there.
            Vec3 home = player.position();
            DroneEntity drone = seated(s);
            assertTrue(drone.hasPassenger(player));
            assertTrue(player.isInvisible());

            // Arming with the throttle at half is refused; the same request with the throttle at
            // zero is accepted.
            sticks(drone, 0.5f, true, 1);
            s.tick(1);
            assertFalse(drone.isArmed(), "no arming with the throttle up");
            sticks(drone, 0f, true, 2);
            s.tick(1);
            assertTrue(drone.isArmed());
            double ground = drone.getY();
            float charge = drone.batteryCharge();
            // Twenty ticks at full throttle, with seq going on from 3 up to 22 after the two
            // frames above.
            for (int i = 0; i < 20; i++) {
                sticks(drone, 1f, true, 3 + i);
                s.tick(1);
            }
            assertTrue(drone.getY() > ground + 1, "climbs at full throttle: " + drone.getY());
            assertTrue(drone.batteryCharge() < charge, "drains the pack");

            // One cycle from the default mode lands on angle mode.
            ClientPacketDistributor.sendToServer(new CycleModePacket(drone.getId()));
            assertEquals(FlightMode.ANGLE, drone.getFlightMode(), "acro is first");
            float angle = drone.getCameraAngle();
            ClientPacketDistributor.sendToServer(new CameraAnglePacket(drone.getId(), 5f));
            assertEquals(angle + 5f, drone.getCameraAngle(), 1e-4);
            // Axis 2 is yaw here, and the requested 9 is held to 3.
            ClientPacketDistributor.sendToServer(new DroneRatesPacket(drone.getId(), 2, 9f));
            assertEquals(3f, drone.getRateYaw(), "rates are capped at 3");

            ClientPacketDistributor.sendToServer(new DroneDismountPacket(drone.getId()));
            assertFalse(drone.hasPassenger(player));
            assertFalse(player.isInvisible());
            assertEquals(home, player.position(), "back where the pilot boarded");
        } finally {
            s.stop();
        }
    }

    @Test
    void aPilotKilledInTheSeatHasTheSessionEnded() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = seated(s);
            // A hit of 1000 kills the seated pilot, which must unseat them, make them visible and
            // clear the session data.
            player.hurtServer(s.level(), player.damageSources().generic(), 1000f);
            assertFalse(drone.hasPassenger(player));
            assertFalse(player.isInvisible());
            assertFalse(player.getPersistentData().contains("fpv_pilot_session"));
        } finally {
            s.stop();
        }
    }

    public static ServerPlayer stranger(StandInLauncher.Session s) {
        // The profile's UUID is built from fixed bytes, so the second player is the same in every
        // run; placeNewPlayer adds them to the server and setPos puts them beside the drone.
        ServerPlayer eve = new ServerPlayer(s.server(), s.level(), new GameProfile(UUID.nameUUIDFromBytes("Eve".getBytes()), "Eve"));
        s.server().getPlayerList().placeNewPlayer(eve);
        eve.setPos(1.5, 64, 0.5);
        return eve;
    }

    @Test
    void aPilotNeedsATransmitterGogglesForTheSeatAndAccess() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = place(s, new ItemStack(ModItems.RACING_DRONE.get()), DroneEntity.class);
            ServerPlayer eve = stranger(s);
            eve.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            // A player who does not own the drone cannot fly it even with a transmitter, and
            // cannot knock it down either.
            assertFalse(eve.interactOn(drone, InteractionHand.MAIN_HAND, drone.position()).consumesAction());
            eve.attack(drone);
            assertFalse(drone.isRemoved(), "a stranger cannot take the owner's drone");

            // The owner tries first with an empty hand and is told a transmitter is needed.
            player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
            assertTrue(said(player, "msg.fpv.need_transmitter"));
            assertFalse(drone.hasAnyPilot());

            // With a transmitter but no goggles, the owner gets no seat and instead flies the
            // drone by line of sight from where they stand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
            assertFalse(drone.hasPassenger(player), "no seat without goggles");
            assertTrue(drone.isLineOfSightPilot() && drone.isRemotePilot(player), "flown from where the pilot stands");
        } finally {
            s.stop();
        }
    }

    @Test
    void lostPacketsHoldTheSticksThenDisarmUntilTheSwitchIsReleased() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = place(s, new ItemStack(ModItems.RACING_DRONE.get()), DroneEntity.class);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
            // The drone is armed at zero throttle, then throttle 0.9 is sent once and the radio
            // goes silent.
            sticks(drone, 0f, true, 1);
            s.tick(1);
            sticks(drone, 0.9f, true, 2);
            // Twelve silent ticks pass the 10-tick timeout: the drone stays armed and keeps flying
            // the last throttle it received.
            s.tick(12);
            assertEquals(RadioFailsafe.State.FAILSAFE_HOLD, drone.getRadioState(), "silent past the 10-tick timeout");
            assertTrue(drone.isArmed());
            assertEquals(0.9f, drone.getVisualThrottle(), 0.2f, "the held sticks keep flying");
            // Fourteen more silent ticks, 26 in all, move the drone from hold to disarmed.
            s.tick(14);
            assertEquals(RadioFailsafe.State.FAILSAFE_DISARMED, drone.getRadioState());
            assertFalse(drone.isArmed());
            // Twelve new frames with the arm switch still on do not re-arm; the switch has to be
            // released first.
            for (int i = 0; i < 12; i++) {
                sticks(drone, 0f, true, 3 + i);
                s.tick(1);
            }
            assertFalse(drone.isArmed(), "the arm switch held through failsafe never re-arms");
        } finally {
            s.stop();
        }
    }
}
