/*
 * Records the player's current drone or plane flight on the client, one frame per tick, into a
 * bounded buffer. That buffer is frozen into a saved replay on a key press or when the flown
 * vehicle is removed, and the replay is played back through an invisible armor stand used as the
 * camera entity. The client tick handler drives everything in a fixed order: reset on level
 * change, record, read keys, advance the timeline, then move the camera. All state is static and
 * shared with the GUI handler. playback and timeline are only set together when playback starts
 * and only cleared together in stopPlayback, which first restores the camera saved by
 * startReplayCamera.
 */
package org.zenremex.fpv.client;

import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.zenremex.fpv.entity.CinewhoopDroneEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.entity.TinyWhoopDroneEntity;
import org.zenremex.fpv.race.GhostFrame;
import org.zenremex.fpv.replay.ReplayRecording;
import org.zenremex.fpv.replay.ReplayRingBuffer;
import org.zenremex.fpv.replay.ReplayTimeline;

@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class ReplayManager {
    private static Minecraft mc() { return Minecraft.getInstance(); }

    /**
     * Holds the frames of the vehicle being recorded, at most ReplayRecording.MAX_FRAMES of them.
     */
    private static final ReplayRingBuffer<GhostFrame> RECENT = new ReplayRingBuffer<>(ReplayRecording.MAX_FRAMES);
    private static Level observedLevel;
    private static Entity recordedVehicle;
    private static int recordedModelType;
    /**
     * Consecutive ticks with no vehicle found while the recorded one still exists.
     */
    private static int missingVehicleTicks;
    private static ReplayRecording savedReplay;
    private static ReplayRecording playback;
    private static ReplayTimeline timeline;
    private static Entity previousCameraEntity;
    private static CameraType previousCameraType;
    private static ArmorStand replayCamera;

    private ReplayManager() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Comparing against the last seen level catches a world switch even without an unload
        // event, so a replay or recording from one level is never carried into another.
        if (mc().level != observedLevel) {
            clearWorldState();
            observedLevel = mc().level;
        }
        if (mc().level == null || mc().player == null) return;

        Entity vehicle = currentVehicle();
        updateRecording(vehicle);

        boolean started = false;
        // Keys are only read with no screen open, so typing in chat or a menu does not trigger
        // replay actions.
        if (mc().gui.screen() == null) {
            if (ModKeyBindings.SAVE_REPLAY.consumeClick()) saveReplay(false);
            started = handlePlaybackKeys(vehicle);
        }

        // On the tick playback starts, the timeline is not advanced, so it begins at its first
        // frame and the camera is placed with initialize set, leaving no interpolation from a
        // stale pose.
        if (timeline != null && !started) timeline.advance();
        if (timeline != null) updateReplayCamera(started);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) return;
        clearWorldState();
        observedLevel = null;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (playback == null || timeline == null) return;
        renderHud(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    public static ReplayRecording playback() { return playback; }
    public static double renderFrame(float partialTick) {
        return timeline == null ? 0.0D : timeline.renderFrame(partialTick);
    }

    private static Entity currentVehicle() {
        // Riding a drone wins over riding a plane, then a drone used as the camera entity counts
        // too. A removed entity counts as no vehicle, so a crash ends the recording.
        if (mc().player.getVehicle() instanceof DroneEntity drone && !drone.isRemoved()) return drone;
        if (mc().player.getVehicle() instanceof PlaneEntity plane && !plane.isRemoved()) return plane;
        if (mc().getCameraEntity() instanceof DroneEntity drone && !drone.isRemoved()) return drone;
        return null;
    }

    private static void updateRecording(Entity vehicle) {
        // Same vehicle as last tick, including both null: the grace counter resets and one frame
        // is appended if there is a vehicle.
        if (vehicle == recordedVehicle) {
            missingVehicleTicks = 0;
            if (vehicle != null) RECENT.add(captureFrame(vehicle));
            return;
        }

        // Tolerate a few ticks without a vehicle while the recorded one still exists
        if (recordedVehicle != null && vehicle == null && !recordedVehicle.isRemoved()
                && missingVehicleTicks++ < 5) {
            return;
        }

        // Only a removed vehicle auto-saves. Losing a living vehicle past the grace period falls
        // through without saving, and the buffer is then cleared below. The counter is compared
        // before it is incremented, so ticks 0 to 4 are tolerated and the sixth missing tick ends
        // the recording.
        if (recordedVehicle != null && recordedVehicle.isRemoved() && RECENT.size() > 0) {
            saveReplay(true);
        }
        // Any change of vehicle, including to or from none, discards the buffer so one recording
        // never mixes two vehicles. When both are null nothing changes.
        if (recordedVehicle != null || vehicle != null) {
            RECENT.clear();
            recordedVehicle = vehicle;
            missingVehicleTicks = 0;
            if (vehicle != null) recordedModelType = modelType(vehicle);
        }
        if (vehicle != null) RECENT.add(captureFrame(vehicle));
    }

    private static GhostFrame captureFrame(Entity vehicle) {
        float roll;
        float throttle;
        if (vehicle instanceof DroneEntity drone) {
            roll = drone.getRoll();
            throttle = drone.getVisualThrottle();
        } else {
            // The cast relies on currentVehicle returning only a DroneEntity or a PlaneEntity.
            PlaneEntity plane = (PlaneEntity) vehicle;
            roll = plane.getRoll();
            throttle = plane.getVisualThrottle();
        }
        return new GhostFrame(vehicle.getX(), vehicle.getY(), vehicle.getZ(),
                vehicle.getYRot(), vehicle.getXRot(), roll, throttle);
    }

    /**
     * The code is stored in the recording, and updateReplayCamera uses 3 to frame planes from
     * farther away. A drone of neither listed type gets 0.
     */
    private static int modelType(Entity vehicle) {
        if (vehicle instanceof TinyWhoopDroneEntity) return 1;
        if (vehicle instanceof CinewhoopDroneEntity) return 2;
        if (vehicle instanceof PlaneEntity) return 3;
        return 0;
    }

    private static void saveReplay(boolean automatic) {
        if (RECENT.size() == 0) {
            if (!automatic) showMessage("msg.fpv.replay_nothing_to_save");
            return;
        }
        // Saving replaces any earlier replay and stops running playback. The reported length is
        // frameCount - 1 ticks, since n frames span n-1 intervals: 201 frames show as "0:10.0".
        savedReplay = new ReplayRecording(recordedModelType, RECENT.snapshot());
        stopPlayback();
        showMessage(automatic ? "msg.fpv.replay_saved_crash" : "msg.fpv.replay_saved",
                formatSeconds(savedReplay.frameCount() - 1));
    }

    /**
     * The play key stops a running replay, refuses while a vehicle is flown, refuses with nothing
     * saved, and otherwise starts playback. The result is true only on the tick playback starts.
     */
    private static boolean handlePlaybackKeys(Entity vehicle) {
        if (ModKeyBindings.PLAY_REPLAY.consumeClick()) {
            if (playback != null) {
                stopPlayback();
                showMessage("msg.fpv.replay_stopped");
            } else if (vehicle != null) {
                showMessage("msg.fpv.replay_exit_vehicle");
            } else if (savedReplay == null) {
                showMessage("msg.fpv.replay_unavailable");
            } else {
                playback = savedReplay;
                timeline = new ReplayTimeline(playback.frameCount());
                startReplayCamera();
                showMessage("msg.fpv.replay_started");
                return true;
            }
            return false;
        }
        if (timeline == null) return false;

        if (ModKeyBindings.REPLAY_PAUSE.consumeClick()) timeline.togglePaused();
        if (ModKeyBindings.REPLAY_SPEED.consumeClick()) timeline.cycleSpeed();
        boolean scrubbed = false;
        if (ModKeyBindings.REPLAY_BACK.consumeClick()) {
            // 100 frames is five seconds at 20 ticks per second.
            timeline.scrub(-100.0D);
            scrubbed = true;
        }
        if (ModKeyBindings.REPLAY_FORWARD.consumeClick()) {
            timeline.scrub(100.0D);
            scrubbed = true;
        }
        // A jump is snapped with initialize set so the camera does not visibly sweep across the
        // skipped span. The tick handler then advances and updates again from that pose.
        if (scrubbed) updateReplayCamera(true);
        return false;
    }

    private static void stopPlayback() {
        restoreCamera();
        playback = null;
        timeline = null;
    }

    private static void startReplayCamera() {
        // The prior camera entity and perspective are kept so restoreCamera can put them back.
        previousCameraEntity = mc().getCameraEntity();
        previousCameraType = mc().options.getCameraType();
        // The stand is not added to the level here; it only serves as a viewpoint for the camera.
        replayCamera = new ArmorStand(mc().level, 0.0D, 0.0D, 0.0D);
        replayCamera.setInvisible(true);
        replayCamera.setNoGravity(true);
        mc().options.setCameraType(CameraType.FIRST_PERSON);
        mc().setCameraEntity(replayCamera);
    }

    private static void updateReplayCamera(boolean initialize) {
        if (replayCamera == null || playback == null || timeline == null) return;

        double frame = timeline.frame();
        // With a fractional frame such as 12.25, frames 12 and 13 are blended at 0.25. nextIndex
        // is clamped so the last frame blends with itself.
        int baseIndex = (int) Math.floor(frame);
        int nextIndex = Math.min(baseIndex + 1, playback.frameCount() - 1);
        float blend = (float) (frame - baseIndex);
        GhostFrame startFrame = playback.frame(baseIndex);
        GhostFrame endFrame = playback.frame(nextIndex);

        double x = Mth.lerp(blend, startFrame.x(), endFrame.x());
        double y = Mth.lerp(blend, startFrame.y(), endFrame.y());
        double z = Mth.lerp(blend, startFrame.z(), endFrame.z());
        // rotLerp takes the short way round, so a yaw of 350 to 10 passes through 0 instead of
        // 180.
        float yaw = Mth.rotLerp(blend, startFrame.yaw(), endFrame.yaw());
        float pitch = Mth.rotLerp(blend, startFrame.pitch(), endFrame.pitch());

        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        // Direction the vehicle faces, using Minecraft's convention where yaw 0 looks toward +Z
        // and positive pitch looks down.
        Vec3 forward = new Vec3(-Math.sin(yawRadians) * Math.cos(pitchRadians),
                -Math.sin(pitchRadians), Math.cos(yawRadians) * Math.cos(pitchRadians));
        // Planes (model 3) are viewed from 8 blocks back and 2.5 up, and other vehicles from 4.5
        // back and 1.6 up, aimed slightly above the vehicle's position.
        double distance = playback.modelType() == 3 ? 8.0D : 4.5D;
        double height = playback.modelType() == 3 ? 2.5D : 1.6D;
        Vec3 target = new Vec3(x, y + (playback.modelType() == 3 ? 0.5D : 0.25D), z);
        Vec3 camera = target.subtract(forward.scale(distance)).add(0.0D, height, 0.0D);
        Vec3 look = target.subtract(camera);
        // Converts the look vector back into Minecraft yaw and pitch; pitch is negated because
        // positive pitch looks downward.
        float cameraYaw = (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90.0F;
        float cameraPitch = (float) -Math.toDegrees(Math.atan2(look.y,
                Math.sqrt(look.x * look.x + look.z * look.z)));

        // Copying the pose before moving lets the renderer interpolate from last tick's pose to
        // this one.
        if (!initialize) {
            replayCamera.xo = replayCamera.getX();
            replayCamera.yo = replayCamera.getY();
            replayCamera.zo = replayCamera.getZ();
            replayCamera.yRotO = replayCamera.getYRot();
            replayCamera.xRotO = replayCamera.getXRot();
        }
        // The eye height is subtracted so the stand's eye, the actual viewpoint, lands on the
        // computed camera point.
        replayCamera.setPos(camera.x, camera.y - replayCamera.getEyeHeight(), camera.z);
        replayCamera.setYRot(cameraYaw);
        replayCamera.setXRot(cameraPitch);
        // After a start or jump, the previous pose equals the new one, so partial ticks do not
        // blend from a stale position.
        if (initialize) {
            replayCamera.xo = replayCamera.getX();
            replayCamera.yo = replayCamera.getY();
            replayCamera.zo = replayCamera.getZ();
            replayCamera.yRotO = cameraYaw;
            replayCamera.xRotO = cameraPitch;
        }
        // Re-forced each tick in case the player switched perspective during playback.
        if (mc().options.getCameraType() != CameraType.FIRST_PERSON) {
            mc().options.setCameraType(CameraType.FIRST_PERSON);
        }
    }

    private static void restoreCamera() {
        if (replayCamera == null) return;
        // The camera entity is only reset if the stand still owns it. It falls back to the player
        // when the earlier entity, such as a destroyed drone, is gone.
        if (mc().getCameraEntity() == replayCamera) {
            Entity restore = previousCameraEntity != null && !previousCameraEntity.isRemoved()
                    ? previousCameraEntity : mc().player;
            if (restore != null) mc().setCameraEntity(restore);
        }
        if (previousCameraType != null) mc().options.setCameraType(previousCameraType);
        replayCamera = null;
        previousCameraEntity = null;
        previousCameraType = null;
    }

    private static void clearWorldState() {
        // The saved replay is dropped too, since its coordinates belong to the level being left.
        RECENT.clear();
        recordedVehicle = null;
        recordedModelType = 0;
        missingVehicleTicks = 0;
        savedReplay = null;
        stopPlayback();
    }

    private static void renderHud(GuiGraphicsExtractor graphics, float partialTick) {
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // The bar is clamped to 160 to 420 pixels: a 854-wide screen gets 420, and a 200-wide one
        // gets 160.
        int barWidth = Math.min(420, Math.max(160, width - 80));
        int x = (width - barWidth) / 2;
        int y = height - 38;
        double frame = timeline.renderFrame(partialTick);
        // A replay whose last frame is 0 would divide by zero, so it shows as a full bar.
        double progress = timeline.lastFrame() == 0.0D ? 1.0D : frame / timeline.lastFrame();

        graphics.fill(x - 8, y - 15, x + barWidth + 8, y + 31, 0xB0000000);
        Component state = Component.translatable(timeline.paused()
                ? "hud.fpv.replay.paused" : "hud.fpv.replay.playing");
        Component line = Component.translatable("hud.fpv.replay.line",
                state, formatSeconds(frame), formatSeconds(timeline.lastFrame()), formatSpeed(timeline.speed()));
        graphics.centeredText(mc().font, line, width / 2, y - 11, 0xFFE8F6FF);
        graphics.fill(x, y, x + barWidth, y + 5, 0xFF25323A);
        graphics.fill(x, y, x + (int) Math.round(barWidth * progress), y + 5, 0xFF44D7FF);
        // Scaling by barWidth - 1 keeps the marker's left edge inside the bar at full progress.
        int marker = x + (int) Math.round((barWidth - 1) * progress);
        graphics.fill(marker, y - 2, marker + 2, y + 8, 0xFFFFFFFF);
        Component controls = Component.translatable("hud.fpv.replay.controls",
                ModKeyBindings.REPLAY_PAUSE.getTranslatedKeyMessage(),
                ModKeyBindings.REPLAY_SPEED.getTranslatedKeyMessage(),
                ModKeyBindings.PLAY_REPLAY.getTranslatedKeyMessage());
        graphics.centeredText(mc().font, controls, width / 2, y + 12, 0xFF9EB2BD);
        Component scrub = Component.translatable("hud.fpv.replay.scrub",
                ModKeyBindings.REPLAY_BACK.getTranslatedKeyMessage(),
                ModKeyBindings.REPLAY_FORWARD.getTranslatedKeyMessage());
        graphics.centeredText(mc().font, scrub, width / 2, y + 22, 0xFF9EB2BD);
    }

    private static String formatSeconds(double frames) {
        // 20 ticks per second: 1530 frames are 76.5 seconds, shown as "1:16.5". The %04.1f pattern
        // zero-pads seconds, so 100 frames show "0:05.0".
        double seconds = Math.max(0.0D, frames) / 20.0D;
        int minutes = (int) (seconds / 60.0D);
        return String.format(Locale.ROOT, "%d:%04.1f", minutes, seconds - minutes * 60.0D);
    }

    private static String formatSpeed(float speed) {
        // Whole speeds print without decimals, as 2.0 gives "2", while 0.5 gives "0.5".
        return speed == (int) speed ? Integer.toString((int) speed)
                : String.format(Locale.ROOT, "%.1f", speed);
    }

    private static void showMessage(String key, Object... args) {
        // Shown above the hotbar, and skipped when there is no player.
        if (mc().player != null) mc().player.sendOverlayMessage(Component.translatable(key, args));
    }
}
