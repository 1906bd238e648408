/*
 * Covers six-digit link codes for remote drones, sent as client-to-server packets, with each
 * result asserted right after the send. A code can be set on one's own nearby drone, and a control
 * station keeps a list of codes that its update packet carries to a client copy. Remote FPV
 * control is started by code. The first test also checks that chunks around the drone are sent to
 * the pilot and that Shift ends the session and returns the body home. The second checks that a
 * stranger's drone and a far drone or station refuse changes.
 */
package org.zenremex.fpv.network;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.entity.PilotJobsTest.place;
import static org.zenremex.fpv.entity.PilotJobsTest.said;
import static org.zenremex.fpv.entity.PilotJobsTest.stranger;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.block.entity.ControlStationBlockEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.item.DroneItem;
import org.zenremex.fpv.item.ModItems;

/** J12: link codes on remote drones, a control station keeping codes, remote control by code. */
class LinkCodeJobsTest {
    /**
     * The station sits two blocks west of the origin; the second test offsets it 12 blocks east,
     * to x = 10, to put it out of reach.
     */
    static final BlockPos STATION = new BlockPos(-2, 64, 0);
    /**
     * The sneak key is captured once so the finally block can always release it.
     */
    static final InputConstants.Key shift = Minecraft.getInstance().options.keyShift.getKey();

    @Test
    void j12_codeSetOnTheDroneKeptAtTheStationAndFlownRemotely() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            DroneEntity drone = place(s, new ItemStack(ModItems.REMOTE_RACING_DRONE.get()), DroneEntity.class);
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(drone.getId(), "123456"));
            assertEquals("123456", drone.getLinkCode());
            assertTrue(said(player, "msg.fpv.code_set"));
            // "12ab" is not six digits, so it is refused and the earlier code stays.
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(drone.getId(), "12ab"));
            assertEquals("123456", drone.getLinkCode(), "not six digits");

            s.level().setBlock(STATION, ModBlocks.CONTROL_STATION.get().defaultBlockState(), 3);
            ControlStationBlockEntity station = (ControlStationBlockEntity) s.level().getBlockEntity(STATION);
            // The boolean adds (true) or removes (false) a code. Adding 123456, 654321 and 123456
            // again, then removing 654321, leaves a single 123456, so a duplicate add stores no
            // second copy.
            ClientPacketDistributor.sendToServer(new StationCodesPacket(STATION, "123456", true));
            ClientPacketDistributor.sendToServer(new StationCodesPacket(STATION, "654321", true));
            ClientPacketDistributor.sendToServer(new StationCodesPacket(STATION, "123456", true));
            ClientPacketDistributor.sendToServer(new StationCodesPacket(STATION, "654321", false));
            assertEquals(List.of("123456"), station.getCodes());
            // A fresh block entity on the client level loads the tag from the server's update
            // packet, the same data a client receives.
            ControlStationBlockEntity client = new ControlStationBlockEntity(STATION, station.getBlockState());
            client.setLevel(Minecraft.getInstance().level);
            client.loadWithComponents(new ValueInput(((ClientboundBlockEntityDataPacket) station.getUpdatePacket()).getTag()));
            assertEquals(List.of("123456"), client.getCodes(), "the client sees the server's list");

            // An unknown code is answered with a not-found message.
            ClientPacketDistributor.sendToServer(new StartRemoteControlPacket("999999"));
            assertTrue(said(player, "msg.fpv.drone_not_found"));
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            ClientPacketDistributor.sendToServer(new StartRemoteControlPacket("123456"));
            assertTrue(said(player, "msg.fpv.control_started"));
            assertTrue(drone.isRemotePilot(player));
            assertSame(drone, player.getCamera());

            // A client-side copy of the drone with the same id is made the client camera, matching
            // the server-side camera switch.
            DroneEntity seen = ModEntities.REMOTE_RACING.get().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
            seen.setId(drone.getId());
            seen.setPos(drone.position());
            Minecraft.getInstance().level.addFreshEntity(seen);
            Minecraft.getInstance().setCameraEntity(seen); // the client views through the drone
            Vec3 home = player.position();
            // After 60 ticks, 169 chunk packets are expected, which is 13 × 13: the drone's chunk
            // plus 6 on each side, since 2 × 6 + 1 = 13.
            s.tick(60);
            assertEquals(13 * 13, player.connection.getSentPackets().stream()
                    .filter(ClientboundLevelChunkWithLightPacket.class::isInstance).count(), "every chunk within radius 6 reaches the pilot");
            // The body is moved to the drone first, so the home assert shows the session end puts
            // it back at its saved position rather than leaving it where it was.
            player.setPos(drone.position()); // the body follows its camera
            // Holding the client sneak key for two ticks is the exit input.
            KeyMapping.set(shift, true);
            s.tick(2);
            assertFalse(drone.hasRemotePilot(), "Shift ends the session");
            assertSame(player, player.getCamera());
            assertEquals(home, player.position(), "the pilot is home");
        } finally {
            // The key is released in finally so a failed assert does not leave Shift held for
            // later tests.
            KeyMapping.set(shift, false);
            s.stop();
        }
    }

    @Test
    void strangersAndFarPlayersCannotSetStoreOrFlyCodes() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            ServerPlayer eve = stranger(s);
            DroneItem item = (DroneItem) ModItems.REMOTE_RACING_DRONE.get();
            // The stranger is passed to spawn, and the test then treats the drone as hers.
            DroneEntity hers = item.spawn(s.level(), new Vec3(1.5, 64, 1.5), 0f, new ItemStack(item), eve);
            // The code is set directly on the entity, bypassing the packet's checks.
            hers.setLinkCode("111111");
            // The player may neither recode her drone nor fly it by its code. The reply is the
            // same not-found message an unknown code gets.
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(hers.getId(), "222222"));
            assertEquals("111111", hers.getLinkCode(), "a stranger's drone");
            ClientPacketDistributor.sendToServer(new StartRemoteControlPacket("111111"));
            assertFalse(hers.hasRemotePilot());
            assertTrue(said(player, "msg.fpv.drone_not_found"));

            // The player's own drone stands at x = 9.5, and the code packet is refused there, so
            // the code stays empty.
            DroneEntity mine = item.spawn(s.level(), new Vec3(9.5, 64, 0.5), 0f, new ItemStack(item), player);
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(mine.getId(), "333333"));
            assertEquals("", mine.getLinkCode(), "9 blocks away");
            s.level().setBlock(STATION.offset(12, 0, 0), ModBlocks.CONTROL_STATION.get().defaultBlockState(), 3);
            ClientPacketDistributor.sendToServer(new StationCodesPacket(STATION.offset(12, 0, 0), "333333", true));
            // The station at x = 10 refuses the add as well, and its list stays empty.
            assertTrue(((ControlStationBlockEntity) s.level().getBlockEntity(STATION.offset(12, 0, 0))).getCodes().isEmpty());
        } finally {
            s.stop();
        }
    }
}
