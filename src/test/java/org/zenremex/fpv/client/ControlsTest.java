/*
 * Drives the client's control path end to end. A player rides a racing drone that exists on both
 * sides, and keyboard presses or a virtual SDL joystick become ControllerPacket, CameraAnglePacket
 * and FirePayloadPacket payloads, which are read back from NetworkRegistry's sent log. ride, press
 * and last are shared helpers that other client tests call. Each test starts its own session and
 * stops it in a finally block. The joystick test also detaches its device and resets every config
 * value in its list, so later tests start from defaults.
 */
package org.zenremex.fpv.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDL_VirtualJoystickDesc;
import org.lwjgl.system.MemoryUtil;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.controller.RCController;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.flight.RadioFailsafe;
import org.zenremex.fpv.network.CameraAnglePacket;
import org.zenremex.fpv.network.ControllerPacket;
import org.zenremex.fpv.network.FirePayloadPacket;

/** J30: keys and an SDL joystick turn into the drone's control packets. */
public class ControlsTest {
    /** A racing drone on the server ridden by the player, mirrored on the client under the same id. */
    public static DroneEntity[] ride(StandInLauncher.Session session) {
        // The server drone is spawned first so it has an id; the client copy below takes that id,
        // so a packet's droneId names the same drone on both sides.
        DroneEntity server = ModEntities.RACING.get().create(session.level(), EntitySpawnReason.SPAWN_ITEM_USE);
        server.setPos(0.5, 64, 0.5);
        session.level().addFreshEntity(server);
        assertTrue(session.player().startRiding(server));
        DroneEntity client = ModEntities.RACING.get().create(Minecraft.getInstance().level, EntitySpawnReason.SPAWN_ITEM_USE);
        client.setId(server.getId());
        client.setPos(0.5, 64, 0.5);
        Minecraft.getInstance().level.addFreshEntity(client);
        assertTrue(session.client().startRiding(client));
        return new DroneEntity[] {server, client};
    }

    /**
     * Leaves the raw keyboard code held or released until the next call, unlike press, which only
     * leaves a click behind; the codes are passed as they stand.
     */
    static void key(int code, boolean down) {
        KeyMapping.set(InputConstants.Type.KEYBOARD.getOrCreate(code), down);
    }

    /**
     * Pushes the key down and up in one call, so the mapping ends released with only a pending
     * click for the next client tick to consume, which is what toggles such as the arm switch
     * read.
     */
    public static void press(KeyMapping mapping) {
        KeyMapping.set(mapping.getKey(), true);
        KeyMapping.set(mapping.getKey(), false);
    }

    /**
     * Scans the whole sent log for the given payload type and returns the newest match, failing
     * with the type's simple name when none was sent; callers clear the log first when older
     * packets of that type would otherwise match.
     */
    public static <T extends CustomPacketPayload> T last(Class<T> type) {
        List<T> all = NetworkRegistry.sent().stream().map(NetworkRegistry.Sent::payload).filter(type::isInstance).map(type::cast).toList();
        assertFalse(all.isEmpty(), "no " + type.getSimpleName() + " sent");
        return all.get(all.size() - 1);
    }

    @Test
    void j30_keysSendTheSticksAndTheCameraAndFireKeysTheirPackets() {
        StandInLauncher.Session session = Host.start();
        try {
            DroneEntity server = ride(session)[0];
            // Clears earlier traffic so last only sees packets sent after arming.
            NetworkRegistry.clearLog();
            press(ModKeyBindings.ARM_SWITCH);
            session.tick(2); // the server drone syncs its radio state on its next tick
            // No throttle key is held yet, so the armed packet carries throttle 0.
            ControllerPacket armed = last(ControllerPacket.class);
            assertTrue(armed.arm());
            assertEquals(0f, armed.throttle());
            assertEquals(RadioFailsafe.State.ARMED, server.getRadioState(), "the server drone took the packet");

            // Two ticks at 0.15 a tick give the asserted throttle of 0.30.
            key(26, true); // W climbs 0.15 a tick
            key(7, true); // D yaws right
            session.tick(2);
            ControllerPacket climbing = last(ControllerPacket.class);
            assertEquals(0.30f, climbing.throttle(), 1e-5);
            // Yawing right shows up as a negative yaw value.
            assertTrue(climbing.yaw() < 0f);
            assertEquals(server.getId(), climbing.droneId());
            key(26, false);
            key(7, false);

            // Kept so the camera key's effect on the server drone can be checked against it.
            float camera = server.getCameraAngle();
            press(ModKeyBindings.CAMERA_UP);
            press(ModKeyBindings.FIRE_PAYLOAD);
            session.tick(1);
            assertEquals(5f, last(CameraAnglePacket.class).delta());
            assertNotEquals(camera, server.getCameraAngle());
            assertEquals(server.getId(), last(FirePayloadPacket.class).droneId());

            press(ModKeyBindings.ARM_SWITCH); // the keyboard arm switch toggles back off
            session.tick(1);
            assertFalse(last(ControllerPacket.class).arm());
        } finally {
            session.stop();
        }
    }

    @Test
    void j30_anSdlTransmitterIsFoundAndItsSticksDriveThePackets() {
        // Config values this test sets or that may change while the joystick is connected; the
        // finally block returns each one to its default and saves.
        List<ModConfigSpec.ConfigValue<?>> touched = List.of(Config.RC_DEADBAND, Config.RC_EXPO, Config.RC_INVERT_YAW,
                Config.RC_INVERT_PITCH, Config.RC_THROTTLE_MID, Config.DEV_CHUNK_RADIUS, Config.RC_TX_DEFAULTS_APPLIED,
                Config.RC_TX_DEFAULTS_V2, Config.RC_TX_DEFAULTS_V3, Config.RC_TX_DEFAULTS_V4);
        StandInLauncher.Session session = Host.start();
        int id = 0;
        // calloc zeroes the native descriptor; it and the name buffer are native memory freed in
        // the finally block.
        SDL_VirtualJoystickDesc desc = SDL_VirtualJoystickDesc.calloc();
        ByteBuffer name = MemoryUtil.memUTF8("Radiomaster Pocket");
        try {
            Config.RC_DEADBAND.set(0.05);
            Config.RC_EXPO.set(0.5);
            DroneEntity server = ride(session)[0];
            // SDL_INIT_INTERFACE writes the descriptor's version field, which SDL needs before it
            // accepts the descriptor for a virtual joystick.
            SDLJoystick.SDL_INIT_INTERFACE(desc);
            // Four axes and two buttons: axes 0, 1 and 2 serve below as roll, pitch and throttle,
            // and button 0 as arm.
            desc.type((short) SDLJoystick.SDL_JOYSTICK_TYPE_GAMEPAD).naxes((short) 4).nbuttons((short) 2).name(name);
            RCController.scan(); // starts SDL's joystick subsystem
            // Attaching follows scan because it needs the joystick subsystem already running; an
            // id of 0 means the attach failed.
            id = SDLJoystick.SDL_AttachVirtualJoystick(desc);
            assertNotEquals(0, id);
            long stick = SDLJoystick.SDL_OpenJoystick(id);
            SDLJoystick.SDL_SetJoystickVirtualAxis(stick, 2, Short.MIN_VALUE); // throttle down, sticks centred
            // 40 ticks is 2 s at 20 ticks a second, so at least one hot-plug scan runs while the
            // device is attached.
            session.tick(40); // the hot-plug scan runs every 2 s
            assertTrue(RCController.isConnected() && RCController.isRCTransmitter());
            assertEquals("Radiomaster Pocket", RCController.getControllerName());

            NetworkRegistry.clearLog();
            // Axis 0 reads as throttle 0.5, so the throttle spans the whole axis: Short.MIN_VALUE
            // is 0, 0 is 0.5.
            SDLJoystick.SDL_SetJoystickVirtualAxis(stick, 2, (short) 0); // half throttle
            SDLJoystick.SDL_SetJoystickVirtualAxis(stick, 0, (short) Math.round(0.525 * 32767)); // roll
            // 0.04 lies under the 0.05 deadband, so pitch comes out exactly 0.
            SDLJoystick.SDL_SetJoystickVirtualAxis(stick, 1, (short) Math.round(0.04 * 32767)); // pitch inside the deadband
            SDLJoystick.SDL_SetJoystickVirtualButton(stick, 0, true);
            session.tick(8);
            ControllerPacket p = last(ControllerPacket.class);
            assertEquals(0.5f, p.throttle(), 1e-3);
            // past the 0.05 deadband 0.525 rescales to 0.5; expo 0.5 gives 0.5*0.5 + 0.125*0.5
            assertEquals(0.3125f, p.roll(), 1e-3);
            assertEquals(0f, p.pitch());
            assertTrue(p.arm(), "button 0 arms");

            SDLJoystick.SDL_CloseJoystick(stick);
        } finally {
            // Detaches only when the attach succeeded, since id stays 0 otherwise.
            if (id != 0) SDLJoystick.SDL_DetachVirtualJoystick(id);
            // Rescanning after the detach lets the controller notice that the device is gone.
            RCController.scan();
            assertFalse(RCController.isConnected(), "unplugged");
            desc.free();
            MemoryUtil.memFree(name);
            // The raw type lets set take the value that getDefault returns.
            for (ModConfigSpec.ConfigValue v : touched) v.set(v.getDefault());
            // Saves the defaults so the config file does not keep this test's values.
            Config.save();
            session.stop();
        }
    }
}
