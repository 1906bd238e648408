/*
 * Covers the replay keys, which report their state through chat messages. While the player rides,
 * each tick records a frame into a buffer that keeps the last 600. Playback needs the player on
 * foot and moves the camera to an ArmorStand that follows the recorded positions. Pause, speed and
 * scrubbing are checked through that camera's X coordinate.
 */
package org.zenremex.fpv.client;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.entity.DroneEntity;

/** J33: flight fills the replay buffer, the keys save it and play it back. */
class ReplayManagerTest {
    /**
     * Text of the newest chat message the client received.
     */
    static String message(StandInLauncher.Session session) {
        var all = session.client().getReceivedMessages();
        return all.get(all.size() - 1).text().getString();
    }

    /**
     * Presses the key and then ticks once, so the key's effect exists before the caller asserts on
     * it.
     */
    static void key(StandInLauncher.Session session, KeyMapping key) {
        ControlsTest.press(key);
        session.tick(1);
    }

    /**
     * Playback makes an ArmorStand the camera; its X is the position of the current frame.
     */
    static double cameraX() {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        assertInstanceOf(ArmorStand.class, camera);
        return camera.getX();
    }

    @Test
    void j33_theLast30sAreSavedAndPlayedBackWithPauseSpeedAndScrubbing() {
        StandInLauncher.Session session = Host.start();
        try {
            key(session, ModKeyBindings.PLAY_REPLAY);
            assertEquals("No saved replay", message(session));
            key(session, ModKeyBindings.SAVE_REPLAY);
            assertEquals("Nothing recorded yet", message(session));

            DroneEntity drone = ControlsTest.ride(session)[1];
            // The drone moves one block a tick along X, so a frame's X tells its place in the
            // recording.
            for (int i = 0; i < 610; i++) {
                drone.setPos(i, 80, 0.5);
                session.tick(1);
            }
            key(session, ModKeyBindings.SAVE_REPLAY);
            assertTrue(message(session).startsWith("Replay saved ("), message(session));
            key(session, ModKeyBindings.PLAY_REPLAY);
            assertEquals("Leave your vehicle to watch the replay", message(session));

            // Playback is refused while riding, so the player dismounts first.
            session.client().stopRiding();
            key(session, ModKeyBindings.PLAY_REPLAY);
            assertEquals("Replay started", message(session));
            assertEquals(11, cameraX(), 1e-6, "600 frames kept: the first is the 11th tick's");
            // Two ticks at 1x advance two frames: 11 becomes 13.
            session.tick(2);
            assertEquals(13, cameraX(), 1e-6);

            key(session, ModKeyBindings.REPLAY_PAUSE);
            session.tick(3);
            assertEquals(13, cameraX(), 1e-6, "paused");
            // Speed is changed while paused and without a tick; the pause key's tick then resumes
            // at 2x: 13 becomes 15.
            ControlsTest.press(ModKeyBindings.REPLAY_SPEED);
            key(session, ModKeyBindings.REPLAY_PAUSE);
            assertEquals(15, cameraX(), 1e-6, "resumed at 2x");
            // A forward press skips 100 frames, then one 2x step follows: 15 + 100 + 2 = 117.
            key(session, ModKeyBindings.REPLAY_FORWARD);
            assertEquals(117, cameraX(), 1e-6, "100 frames on, then one 2x step");
            // Five more skips run past the end; the last frame is at 610, and one back press gives
            // 510.
            for (int i = 0; i < 5; i++) key(session, ModKeyBindings.REPLAY_FORWARD);
            key(session, ModKeyBindings.REPLAY_BACK);
            assertEquals(510, cameraX(), 1e-6, "clamped to the last frame, where it pauses, then 100 back");

            // Draws one GUI frame to find the paused overlay text.
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
            Minecraft.getInstance().gui.extractRenderState(g, DeltaTracker.ONE);
            assertTrue(g.strings().stream().anyMatch(s -> s.startsWith("Paused ")), g.strings().toString());

            // A second PLAY_REPLAY stops playback and gives the camera back to the player.
            key(session, ModKeyBindings.PLAY_REPLAY);
            assertEquals("Replay stopped", message(session));
            assertInstanceOf(Player.class, Minecraft.getInstance().getCameraEntity());
        } finally {
            session.stop();
        }
    }
}
