/*
 * Turns keyboard, mouse and RC controller input into control packets for a drone or plane the
 * local player is piloting, and adjusts camera, zoom, fog, hand and player rendering while
 * piloting. Each post-tick, onClientTick picks a drone (ridden, camera entity, or line-of-sight
 * session), otherwise a ridden plane, then handles hotkeys and sends input through the controller
 * path, which returns false to fall through to a keyboard path. All state lives in static fields
 * carried across ticks, and "initialized" flags make a path reseed its throttle and filters when
 * it is entered fresh. The pre-tick handler reads heavyDroneActive, which the previous post-tick
 * set, and fpvZoom written by the scroll handler scales both the FOV and mouse deltas until
 * onComputeFov resets it once piloting ends.
 */
package org.zenremex.fpv.client;

import com.mojang.logging.LogUtils;

import java.util.Arrays;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.client.render.FpvCamera;
import org.zenremex.fpv.client.ui.hud.FpvHud;
import org.zenremex.fpv.client.ui.screen.settings.FpvSettingsScreen;
import org.zenremex.fpv.controller.RCController;
import org.zenremex.fpv.entity.CarrierPlaneEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.Pilotable;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.entity.ScoutPlaneEntity;
import org.zenremex.fpv.network.CameraAnglePacket;
import org.zenremex.fpv.network.ControllerPacket;
import org.zenremex.fpv.network.CycleModePacket;
import org.zenremex.fpv.network.DroneDismountPacket;
import org.zenremex.fpv.network.FirePayloadPacket;
import org.zenremex.fpv.network.FireWeaponPacket;
import org.zenremex.fpv.network.PlaneControllerPacket;
import org.zenremex.fpv.network.PlaneOrbitPacket;
import org.zenremex.fpv.network.PlaneStrikePacket;
import org.zenremex.fpv.network.PlaneTargetStreamPacket;
import org.slf4j.Logger;

/**
 * Subscribed automatically on the client side only; every handler and field is static, so the
 * fields below are shared by all ticks and events for the whole session.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public class ClientEventHandler {

    /**
     * Fetches the client singleton on every call rather than caching it, so each use sees the
     * current player, level and camera entity.
     */
    private static Minecraft mc() {
        return Minecraft.getInstance();
    }
    private static final Logger LOGGER = LogUtils.getLogger();

    // Controller hot-plug detection: re-scan every 2 s
    private static int scanCooldown = 0;
    /**
     * Previous tick's cycle-mode key state; a CycleModePacket is sent only on the false-to-true
     * edge, so holding the key cycles once.
     */
    private static boolean prevCycleKey = false;
    /**
     * False makes the next drone keyboard path reseed throttle and filters; it is cleared whenever
     * the controller path sends and whenever no drone is being driven.
     */
    private static boolean keyboardInitialized = false;
    /**
     * Toggled by the ARM_SWITCH key; the keyboard paths send it as the arm state and the
     * controller path ORs it with the controller's arm inputs.
     */
    private static boolean keyboardArmSwitch = false;
    /**
     * Keyboard-emulated throttle stick in the range 0 to 1.
     */
    private static float keyboardThrottle = 0.0F;
    /** RC-only trim state (analog controller path). */
    private static float keyboardThrottleBias = 0.0F;
    /**
     * Last player yaw and pitch seen by the small-drone keyboard path; the difference to the
     * current rotation is the mouse motion for this tick, and faceDrone rewrites them so a forced
     * turn toward the drone is not read as mouse input.
     */
    private static float lastPlayerYaw = 0.0F;
    private static float lastPlayerPitch = 0.0F;
    /**
     * Low-passed pitch, roll and yaw sticks shared by sendHeavyKeyboardInput,
     * sendKeyboardMouseInput and the heavy WASD overlay in sendControllerInput.
     */
    private static float filteredPitch = 0.0F;
    private static float filteredRoll = 0.0F;
    private static float filteredYaw = 0.0F;
    /**
     * Mouse accumulators for the small drone, clamped to -1..1; mouse motion adds into them and
     * Config.MOUSE_RETURN decays them each tick.
     */
    private static float mouseDronePitch = 0.0F;
    private static float mouseDroneRoll = 0.0F;
    /**
     * Smoothed raw controller axes for drones, kept between polls so each poll blends toward the
     * new reading.
     */
    private static float filteredCtrlPitch = 0.0F;
    private static float filteredCtrlRoll = 0.0F;
    private static float filteredCtrlYaw = 0.0F;

    private static float lastLogThrottle = 0.0F;
    private static float lastLogPitch = 0.0F;
    private static float lastLogRoll = 0.0F;
    private static float lastLogYaw = 0.0F;
    private static boolean lastLogArm = false;
    private static boolean lastLogMode = false;
    /**
     * Counts controller polls; the diagnostic dump fires when it reaches 20 while verbose logging
     * is on, then restarts from zero.
     */
    private static int rcLogTick = 0;

    /** Track connect/disconnect transitions for state-change logging. */
    private static boolean lastConnectedState = false;

    /**
     * Consecutive polls where every control axis was idle; used to hand
     * control back to the keyboard. See
     * {@link #sendControllerInput(DroneEntity, boolean)}.
     */
    private static int rcIdleTicks = 0;

    /**
     * Ticks since any movement or yaw key was held, capped at 1000; starting at the cap means an
     * idle controller is not handed to the keyboard before a key has been pressed, since the
     * hand-off needs a value below 200.
     */
    private static int ticksSinceKeyboard = 1000;

    // plane drive state
    private static boolean planeInitialized = false;
    /**
     * False makes sendPlaneKeyboardInput reseed its throttle from the plane's visual throttle and
     * zero its filters on the next call.
     */
    private static boolean planeKeyboardInitialized = false;
    /**
     * Keyboard plane throttle, stepped by 0.15 per tick within 0..1.
     */
    private static float planeThrottle = 0.0F;
    /**
     * Mouse reference for the plane: each tick the delta is the current rotation minus these
     * values; the pitch reference is usually rebased to 0 because view pitch is reset every tick.
     */
    private static float lastPlaneYaw = 0.0F;
    private static float lastPlanePitch = 0.0F;
    /**
     * Smoothed plane roll and pitch sticks, used by both the plane controller and plane keyboard
     * paths.
     */
    private static float filteredPlaneRoll = 0.0F;
    private static float filteredPlanePitch = 0.0F;
    /**
     * Per-tick plane roll and pitch commands taken from mouse motion, before smoothing.
     */
    private static float mousePlaneRoll = 0.0F;
    private static float mousePlanePitch = 0.0F;
    /**
     * Smoothed raw controller axes for the plane, kept separately from the drone's so switching
     * vehicles does not carry filter state across.
     */
    private static float filteredPlaneCtrlPitch = 0.0F;
    private static float filteredPlaneCtrlRoll = 0.0F;
    private static float filteredPlaneCtrlYaw = 0.0F;
    /** true = mouse-look orbits the gimbal, WASD steers; false = direct flight. */
    private static boolean planeMouseLookMode = false;
    /** Track controller connect edges so we can prefer RC control by default. */
    private static boolean planeRcWasConnected = false;
    /** Plane TX throttle trim (analog RC only). */
    private static float planeThrottleBias = 0.0F;
    /** Consecutive idle-stick polls while controller present — hand off to keyboard. */
    private static int planeRcIdleTicks = 0;
    /** Gimbal relative yaw/pitch in degrees. */
    private static float planeGimbalYaw = 0.0F;
    /**
     * Clamped to PlaneEntity.GIMBAL_PITCH_MIN..MAX wherever it is written from mouse or lock
     * aiming.
     */
    private static float planeGimbalPitch = 0.0F;
    /** Throttled plane RC diagnostics (~1/sec at 20 TPS). */
    private static int planeRcLogTick = 0;
    /** Smoothed camera-lock target used for aiming the gimbal. */
    private static net.minecraft.world.phys.Vec3 planeLockTarget = null;
    /** Unsmoothed ray hit. Mouse moves the camera; target follows this slowly. */
    private static net.minecraft.world.phys.Vec3 planeRawLockTarget = null;
    /** During mouse edits, hold the world target fixed so aim does not chase the camera. */
    private static int planeLockManualTicks = 0;
    /** Attack key edge detection for camera lock toggle. */
    private static boolean prevAttackKey = false;
    /** Client mirror of server orbit state. */
    private static boolean planeOrbitActive = false;
    /**
     * Orbit centre last started from this client; samePoint compares a new orbit source with it to
     * decide between stopping and restarting.
     */
    private static Vec3 planeOrbitTarget = null;
    /**
     * While above zero, planeOrbitActive is not overwritten from the plane entity, so a just-sent
     * start or stop is not undone by entity state the server has not updated yet.
     */
    private static int planeOrbitSyncGrace = 0;
    /** Periodic target-stream heartbeat to the server. */
    private static int planeTargetStreamTicks = 0;
    /**
     * Whether the server was last told a target is streaming; it lets a single stop packet go out
     * when the target disappears.
     */
    private static boolean planeTargetStreamActive = false;
    /** Scroll-wheel FPV zoom multiplier: FOV / zoom, mouse deltas / zoom^1.7. */
    private static float fpvZoom = 1.0F;

    // heavy-class gimbal-cam state
    private static boolean heavyInitialized = false;
    /**
     * Player yaw at the previous heavy-gimbal update, used to turn the current yaw into a per-tick
     * delta.
     */
    private static float lastHeavyYaw = 0.0F;
    /**
     * Heavy-drone gimbal angles in degrees relative to the body; pitch is clamped to
     * DroneEntity.GIMBAL_PITCH_MIN..MAX.
     */
    private static float droneGimbalYaw = 0.0F;
    private static float droneGimbalPitch = 0.0F;
    /** True while a heavy-class body is being piloted (swallows drop/inventory keys). */
    private static boolean heavyDroneActive = false;
    /** FPV drone camera mode: true = mouse rotates gimbal; false = mouse inputs to FC. */
    private static boolean droneMouseLookMode = true;
    /**
     * Mouse-driven yaw command for heavy drones when mouse-look is off.
     * Reset whenever the mouse mode toggles or the camera is recentred.
     */
    private static float heavyMouseYaw = 0.0F;

    /** Incremented on every {@link ControllerPacket} sent. */
    private static int controlSeq = 0;

    /**
     * Returns the number of ControllerPackets sent so far; the plane packets do not advance it.
     */
    public static int getControlSeq() { return controlSeq; }

    /** Sneak key edge detection for dismounting. */
    private static boolean prevSneakKey = false;

    /** Scale applied to mouse deltas when they are turned into stick input. */
    private static final float MOUSE_RATE_SCALE = 1.1F;

    /** Stick value used as throttle neutral while altitude hold is active. */
    private static final float HOVER_STICK = 0.5F;

    /** Last seen altitude-hold state, used to reseat the throttle on mode change. */
    private static boolean altHoldWasActive = false;

    /**
     * Runs before the tick's key handling; it reads heavyDroneActive as the previous post-tick
     * left it, and only while no screen is open so menus still get those keys.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // Drop/inventory swallow must run BEFORE game processes them, otherwise the click already happened.
        if (heavyDroneActive && mc().player != null && mc().gui.screen() == null) {
            // Each loop drains every queued press, not just one, so several clicks buffered in one
            // tick are all discarded.
            while (mc().options.keyDrop.consumeClick()) { /* swallow */ }
            while (mc().options.keyInventory.consumeClick()) { /* swallow */ }
        }
    }

    /**
     * Main per-tick driver: the drone branch returns early, so the plane branch runs only when no
     * drone is selected.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Returns without resetting any drive state, so a tick with no player or level leaves
        // everything as it was.
        if (mc().player == null || mc().level == null) {
            return;
        }

        // ---- Plugin hot-plug detection every ~2 s ----
        if (scanCooldown <= 0) {
            // Example: on tick 0 the cooldown is 0, so scan runs and sets 40, then the line below
            // drops it to 39; it reaches 0 after 39 more ticks, so the next scan comes on tick 40.
            RCController.scan();
            scanCooldown = 40;
        }
        if (scanCooldown > 0) scanCooldown--;

        // ---- Connection state change logging ----
        {
            // Compared with the last seen state so the migrations and logs run once per connect or
            // disconnect edge, not every tick.
            boolean nowConnected = RCController.isConnected();
            if (nowConnected != lastConnectedState) {
                lastConnectedState = nowConnected;
                if (nowConnected) {
                    // One-time migration v1: invert yaw for RC transmitters.
                    if (RCController.isRCTransmitter() && !Config.RC_TX_DEFAULTS_APPLIED.get()) {
                        Config.RC_INVERT_YAW.set(true);
                        Config.RC_TX_DEFAULTS_APPLIED.set(true);
                        // Each migration saves the config immediately, so its flag persists even
                        // if a later step is skipped.
                        Config.save();
                        LOGGER.info("[RC-MIGRATE] v1: invertYaw=true");
                    }
                    // One-time migration v2: clear pitch inversion for RC
                    // transmitters. Flag prevents re-applying on every connect.
                    if (RCController.isRCTransmitter() && !Config.RC_TX_DEFAULTS_V2.get()) {
                        Config.RC_INVERT_PITCH.set(false);
                        Config.RC_TX_DEFAULTS_V2.set(true);
                        Config.save();
                        LOGGER.info("[RC-MIGRATE] v2: invertPitch=false");
                    }
                    // One-time migration v3: linear throttle midpoint.
                    if (!Config.RC_TX_DEFAULTS_V3.get()) {
                        // Unlike the first two, this and the next migration do not check
                        // isRCTransmitter, so they run on the first connection of any controller.
                        Config.RC_THROTTLE_MID.set(0.5D);
                        Config.RC_TX_DEFAULTS_V3.set(true);
                        Config.save();
                        LOGGER.info("[RC-MIGRATE] v3: throttleMid=0.5 (linear)");
                    }
                    // One-time migration v4: chunk radius 8.
                    if (!Config.RC_TX_DEFAULTS_V4.get()) {
                        Config.DEV_CHUNK_RADIUS.set(8);
                        Config.RC_TX_DEFAULTS_V4.set(true);
                        Config.save();
                        LOGGER.info("[RC-MIGRATE] v4: chunkRadius=8 (streaming)");
                    }
                    // Logs the axis indices and inversion flags as read after the migrations, so
                    // the values shown are the ones now in effect.
                    LOGGER.info("[RC-CONNECT] Controller: \"{}\" transmitter={} axes: thr={} pitch={} roll={} yaw={}",
                        RCController.getControllerName(),
                        RCController.isRCTransmitter(),
                        Config.RC_AXIS_THROTTLE.get(),
                        Config.RC_AXIS_PITCH.get(),
                        Config.RC_AXIS_ROLL.get(),
                        Config.RC_AXIS_YAW.get());
                    LOGGER.info("[RC-CONNECT] invertPitch={} invertRoll={} invertYaw={} invertThrottle={}",
                        Config.RC_INVERT_PITCH.get(),
                        Config.RC_INVERT_ROLL.get(),
                        Config.RC_INVERT_YAW.get(),
                        Config.RC_INVERT_THROTTLE.get());
                } else {
                    LOGGER.info("[RC-CONNECT] Controller disconnected");
                }
            }
        }

        // Selection priority: a ridden drone, then a drone used as camera entity, then a
        // line-of-sight session drone; only the last sets losSession.
        DroneEntity drone = null;
        boolean losSession = false;
        if (mc().player.getVehicle() instanceof DroneEntity ride) {
            drone = ride;
        } else if (mc().getCameraEntity() instanceof DroneEntity camDrone) {
            drone = camDrone;
        } else if (LineOfSightSession.drone() != null) {
            // Line-of-sight session: the player watches the drone from outside.
            drone = LineOfSightSession.drone();
            losSession = true;
        }

        if (drone != null) {
            if (!losSession) {
                // With the camera on an unridden drone, the local player's body is moved to the
                // drone's position every tick.
                if (mc().player.getVehicle() == null) {
                    mc().player.setPos(drone.getX(), drone.getY(), drone.getZ());
                }
                // Forced only outside line-of-sight sessions, where the player watches from their
                // own body and may use any view.
                if (mc().options.getCameraType() != CameraType.FIRST_PERSON) {
                    mc().options.setCameraType(CameraType.FIRST_PERSON);
                }
            }

            // Shift — dismount / end line-of-sight session. Edge-triggered.
            boolean sneakKey = mc().options.keyShift.isDown();
            // Acts only when the player is actually riding this drone or in a line-of-sight
            // session; a camera-only drone is not dismounted here.
            if (sneakKey && !prevSneakKey
                    && (losSession || mc().player.getVehicle() == drone)) {
                // Set before returning because the assignment further down is skipped by the
                // return, otherwise the next tick would see another edge.
                prevSneakKey = true;
                ClientPacketDistributor.sendToServer(new DroneDismountPacket(drone.getId()));
                if (losSession) {
                    LineOfSightSession.clear();
                } else {
                    mc().player.stopRiding();
                }
                // Returning skips all control packets for this tick, so no input goes out after
                // the dismount request.
                return;
            }
            prevSneakKey = sneakKey;

            // Opening settings also returns early, so no control packet is sent on the tick the
            // screen opens.
            if (ModKeyBindings.OPEN_SETTINGS.consumeClick()) {
                mc().gui.setScreen(new FpvSettingsScreen(null));
                return;
            }

            if (ModKeyBindings.TOGGLE_HUD.consumeClick()) {
                FpvHud.toggle();
            }

            // LookUp/LookDown rotate the heavy gimbal; small FPV
            // uses them to adjust the camera angle on the server.
            boolean isHeavy = drone.isHeavyLift();
            // Each press moves 5 degrees; heavy drones change the local gimbal and push it to the
            // entity, while other drones ask the server to change the camera angle.
            if (ModKeyBindings.CAMERA_UP.consumeClick()) {
                if (isHeavy) {
                    nudgeGimbalPitch(drone, +5.0F);
                } else {
                    ClientPacketDistributor.sendToServer(new CameraAnglePacket(drone.getId(), 5.0F));
                }
            }
            if (ModKeyBindings.CAMERA_DOWN.consumeClick()) {
                if (isHeavy) {
                    nudgeGimbalPitch(drone, -5.0F);
                } else {
                    ClientPacketDistributor.sendToServer(new CameraAnglePacket(drone.getId(), -5.0F));
                }
            }

            // Fire payload.
            if (ModKeyBindings.FIRE_PAYLOAD.consumeClick()) {
                // Both fire keys use consumeClick, so each press sends one packet no matter how
                // long the key is held.
                ClientPacketDistributor.sendToServer(new FirePayloadPacket(drone.getId()));
            }
            // Fire mounted weapon.
            if (ModKeyBindings.FIRE_WEAPON.consumeClick()) {
                ClientPacketDistributor.sendToServer(new FireWeaponPacket(drone.getId()));
            }

            // Keyboard ARM toggle; also OR-ed into the controller arm state.
            if (ModKeyBindings.ARM_SWITCH.consumeClick()) {
                // A toggle, not a hold: one press arms and the next disarms.
                keyboardArmSwitch = !keyboardArmSwitch;
            }

            // Track the heavy-class flag for the pre-tick key swallow.
            heavyDroneActive = isHeavy;

            // Mouse mode toggle.
            if (ModKeyBindings.MOUSE_MODE.consumeClick()) {
                // Zeroing heavyMouseYaw stops a yaw command built up in the old mode from carrying
                // into the new one.
                droneMouseLookMode = !droneMouseLookMode;
                heavyMouseYaw = 0.0F;
            }

            // Gimbal input capture for heavy body (mouse + recenter); skip
            // line-of-sight so the avatar's yaw doesn't drive the body.
            if (isHeavy && !losSession) {
                // Heavy drones in first person get the gimbal capture; all other cases zero the
                // gimbal and clear heavyInitialized, so re-entering starts from a centred view.
                updateDroneGimbal(drone);
            } else {
                clearDroneGimbal(drone);
            }

            // Must run before sendControllerInput, whose hand-off check reads ticksSinceKeyboard.
            countKeyboardTicks();

            // Exactly one of three senders runs per tick: controller, heavy keyboard, or
            // small-drone keyboard and mouse.
            boolean sentControllerInput = sendControllerInput(drone, isHeavy);
            if (sentControllerInput) {
                // Reset keyboard ramp so it doesn't fight the controller state.
                keyboardInitialized = false;
                // In a line-of-sight session the avatar is re-aimed at the drone each tick
                // whichever input path sends.
                if (losSession) faceDrone(drone);
            } else if (isHeavy) {
                // Trim is dropped whenever the controller does not send, so the next controller
                // session starts with no bias.
                keyboardThrottleBias = 0.0F;
                // Heavy body has no keyboard mouse-cam mode (gimbal-cam path);
                // keyboard fallback is WASD direct to the flight computer.
                if (losSession) faceDrone(drone);
                sendHeavyKeyboardInput(drone);
            } else {
                keyboardThrottleBias = 0.0F;
                // The small-drone path gets losSession so it can keep the avatar facing the drone
                // instead of resetting view pitch.
                sendKeyboardMouseInput(drone, losSession);
            }

            // Edge-triggered mode cycle (works on keyboard and RC).
            boolean cycleDown = ModKeyBindings.CYCLE_MODE.isDown();
            // Uses isDown with its own edge tracking rather than consumeClick, so a held key sends
            // one cycle packet.
            if (cycleDown && !prevCycleKey) {
                ClientPacketDistributor.sendToServer(new CycleModePacket(drone.getId()));
            }
            prevCycleKey = cycleDown;
            // Returning here keeps the plane branch from also running while a drone is selected.
            return;
        }

        // Left the drone we were driving (disconnect, despawn, out of range):
        // release all client-held drive state so the next flight starts clean.
        keyboardInitialized = false;
        // keyboardThrottle and the filters are not cleared here; keyboardInitialized false makes
        // the next keyboard session reseed them.
        keyboardArmSwitch = false;
        prevSneakKey = false;
        keyboardThrottleBias = 0.0F;
        heavyDroneActive = false;
        heavyInitialized = false;

        // Only a ridden plane is piloted; unlike drones there is no camera-entity or line-of-sight
        // case.
        PlaneEntity plane = null;
        if (mc().player.getVehicle() instanceof PlaneEntity p) {
            plane = p;
        }

        if (plane == null) {
            // With nothing piloted, the settings key opens the screen only when no other screen is
            // open.
            if (mc().gui.screen() == null && ModKeyBindings.OPEN_SETTINGS.consumeClick()) {
                mc().gui.setScreen(new FpvSettingsScreen(null));
            }
            // Clearing planeInitialized makes the next plane session take a fresh mouse reference
            // instead of reading a large delta.
            planeInitialized = false;
            planeTargetStreamActive = false;
            planeTargetStreamTicks = 0;
            // A null plane clears targets and zeroes the gimbal without touching any entity, and
            // no orbit-stop packet is sent.
            clearPlaneState(null, false);
            return;
        }

        // Camera handling for plane: keep first-person while piloting
        if (mc().options.getCameraType() != CameraType.FIRST_PERSON) {
            mc().options.setCameraType(CameraType.FIRST_PERSON);
        }

        if (ModKeyBindings.OPEN_SETTINGS.consumeClick()) {
            mc().gui.setScreen(new FpvSettingsScreen(null));
            return;
        }
        if (ModKeyBindings.TOGGLE_HUD.consumeClick()) {
            FpvHud.toggle();
        }

        // Default to gimbal mouse-look when a controller appears and to
        // direct mouse flight when it goes away; the key still toggles it.
        boolean planeRcNow = RCController.isConnected();
        // Only a change of connection flips the mode, so a manual toggle holds until the
        // controller connects or disconnects again.
        if (planeRcNow != planeRcWasConnected) {
            planeRcWasConnected = planeRcNow;
            planeMouseLookMode = planeRcNow;
        }

        if (ModKeyBindings.MOUSE_MODE.consumeClick()) {
            planeMouseLookMode = !planeMouseLookMode;
        }

        // Clears any lock and zeroes the gimbal, then rebases mouse input through
        // clearPlaneTracking.
        if (ModKeyBindings.PLANE_RESET_CAM.consumeClick()) {
            clearPlaneTracking(plane, true);
        }

        // LMB: toggle camera-lock. First press raycasts from the gimbal
        // and stores the world hit; subsequent presses clear the lock.
        boolean atk = mc().options.keyAttack.isDown();
        // Rising edge of the attack key; holding it toggles the lock only once.
        if (atk && !prevAttackKey) {
            if (planeLockTarget != null) {
                // Turning the lock off passes false, so the gimbal stays where the lock left it
                // instead of snapping back to centre.
                clearPlaneTracking(plane, false);
                actionBar("msg.fpv.lock_off");
            } else {
                // The raw and smoothed targets start at the same hit, and a miss leaves both null,
                // so the lock stays off.
                planeLockTarget = raycastFromCrosshair(plane, planeGimbalYaw, planeGimbalPitch);
                planeRawLockTarget = planeLockTarget;
                plane.setStabilizedGimbalView(planeLockTarget != null);
                actionBar(planeLockTarget != null ? "msg.fpv.lock_on" : "msg.fpv.lock_no_target");
            }
        }
        prevAttackKey = atk;

        // During the grace window the local orbit flag is trusted; after it, the plane entity's
        // orbit state is mirrored and a stopped orbit drops its centre.
        if (planeOrbitSyncGrace > 0) {
            planeOrbitSyncGrace--;
        } else {
            planeOrbitActive = plane.isOrbiting();
            if (!planeOrbitActive) planeOrbitTarget = null;
        }

        if (ModKeyBindings.PLANE_CALL_STRIKE.consumeClick()) {
            // Only scout, carrier and modular planes with a strike bay react; other planes ignore
            // the key, and it is still consumed.
            if (plane instanceof ScoutPlaneEntity
                    || plane instanceof CarrierPlaneEntity
                    || (plane instanceof ModularPlaneEntity mp && mp.hasStrikeBay())) {
                // An existing lock is used as the strike point; otherwise the gimbal direction is
                // raycast now, and a hit also becomes the new lock.
                Vec3 strikeTarget = planeLockTarget != null
                        ? planeLockTarget
                        : raycastFromCrosshair(plane, planeGimbalYaw, planeGimbalPitch);
                if (strikeTarget != null) {
                    planeLockTarget = strikeTarget;
                    planeRawLockTarget = strikeTarget;
                    ClientPacketDistributor.sendToServer(new PlaneStrikePacket(
                        plane.getId(), strikeTarget.x, strikeTarget.y, strikeTarget.z));
                } else {
                    mc().player.sendOverlayMessage(Component.translatable("msg.fpv.strike_no_target"));
                }
            }
        }

        // Snapshot of the mode after this tick's toggles, passed on to both senders.
        boolean gimbalMode = planeMouseLookMode;

        // Initialize mouse reference
        if (!planeInitialized) {
            // First plane tick takes the current rotation as reference, so the first delta is
            // zero.
            lastPlaneYaw = mc().player.getYRot();
            lastPlanePitch = mc().player.getXRot();
            planeInitialized = true;
        }

        // Yaw is wrapped so crossing 180 degrees gives a small delta; pitch is not wrapped because
        // the game keeps view pitch bounded.
        float yawDeltaP = normalizeDegrees(mc().player.getYRot() - lastPlaneYaw);
        float pitchDeltaP = mc().player.getXRot() - lastPlanePitch;
        lastPlaneYaw = mc().player.getYRot();
        lastPlanePitch = mc().player.getXRot();

        // Example: at zoom 2 the divisor is 2^1.7, about 3.25, so a 10 degree mouse move counts as
        // about 3.1 degrees; zoom 1 leaves deltas unchanged.
        float zoomSensitivity = (float) Math.pow(Math.max(1.0F, fpvZoom), 1.7D);
        yawDeltaP /= zoomSensitivity;
        pitchDeltaP /= zoomSensitivity;

        // With a lock, mouse motion re-aims the lock instead of flying the plane, because both
        // deltas are zeroed before they reach the senders.
        if (planeLockTarget != null) {
            // Any movement above 0.001 degrees counts as manual aiming and restarts a 5-tick
            // window in which the gimbal is not pulled back onto the target.
            boolean movingAim = Math.abs(yawDeltaP) > 0.001F || Math.abs(pitchDeltaP) > 0.001F;
            if (movingAim) {
                planeLockManualTicks = 5;
                planeGimbalYaw = normalizeDegrees(planeGimbalYaw + yawDeltaP);
                planeGimbalPitch = clamp(planeGimbalPitch - pitchDeltaP, PlaneEntity.GIMBAL_PITCH_MIN, PlaneEntity.GIMBAL_PITCH_MAX);
                Vec3 hit = raycastFromCrosshair(plane, planeGimbalYaw, planeGimbalPitch);
                if (hit != null) {
                    planeRawLockTarget = hit;
                    // Example with gain 0.10: a raw hit 50 blocks from the current lock moves it 5
                    // blocks this tick; within 2 blocks it snaps to the hit.
                    planeLockTarget = smoothLockTarget(planeLockTarget, planeRawLockTarget, 0.10D);
                }
            } else if (planeLockManualTicks > 0) {
                // After the mouse stops, the target keeps gliding toward the last raw hit for up
                // to 5 ticks while the gimbal stays where the mouse left it.
                planeLockManualTicks--;
                if (planeRawLockTarget != null) {
                    planeLockTarget = smoothLockTarget(planeLockTarget, planeRawLockTarget, 0.08D);
                }
            } else {
                if (planeRawLockTarget != null) {
                    planeLockTarget = smoothLockTarget(planeLockTarget, planeRawLockTarget, 0.08D);
                }
                // Once the window ends, the gimbal turns toward the smoothed target by at most 3.5
                // degrees per tick on each axis, yaw by the shortest way round.
                float[] desired = gimbalForTarget(plane, planeLockTarget);
                planeGimbalYaw = approachDegrees(planeGimbalYaw, normalizeDegrees(desired[0]),
                    3.5F);
                planeGimbalPitch = approach(planeGimbalPitch, clamp(desired[1], PlaneEntity.GIMBAL_PITCH_MIN, PlaneEntity.GIMBAL_PITCH_MAX), 3.5F);
            }
            yawDeltaP = 0.0F;
            pitchDeltaP = 0.0F;
            // View pitch is reset each tick in every branch, so the next pitch delta equals this
            // tick's mouse pitch.
            rebasePlaneViewPitch();
        } else if (gimbalMode) {
            // Gimbal mode without a lock: the mouse turns the gimbal and the deltas also reach the
            // senders, which ignore mouse motion in this mode.
            planeGimbalYaw = normalizeDegrees(planeGimbalYaw + yawDeltaP);
            planeGimbalPitch = clamp(planeGimbalPitch - pitchDeltaP, PlaneEntity.GIMBAL_PITCH_MIN, PlaneEntity.GIMBAL_PITCH_MAX);
            rebasePlaneViewPitch();
        } else {
            // Direct flight centres the gimbal, and the deltas drive roll and pitch in the
            // senders.
            planeGimbalYaw = 0.0F;
            planeGimbalPitch = 0.0F;
            rebasePlaneViewPitch();
        }
        plane.setGimbal(planeGimbalYaw, planeGimbalPitch);
        // The stabilized view is on only while locked and outside the manual aiming window, so the
        // view follows the mouse during edits.
        plane.setStabilizedGimbalView(planeLockTarget != null && planeLockManualTicks <= 0);

        if (ModKeyBindings.PLANE_ORBIT.consumeClick()) {
            // The raw hit is preferred over the smoothed target so the orbit centres on where the
            // ray actually landed.
            Vec3 orbitSource = planeRawLockTarget != null ? planeRawLockTarget : planeLockTarget;
            // Orbiting needs a meaningful center; without a target only stop.
            if (orbitSource == null) {
                if (planeOrbitActive) {
                    stopPlaneOrbit(plane, true);
                    actionBar("msg.fpv.orbit_off");
                } else {
                    actionBar("msg.fpv.orbit_no_target");
                }
            } else if (planeOrbitActive && samePoint(orbitSource, planeOrbitTarget)) {
                stopPlaneOrbit(plane, true);
                actionBar("msg.fpv.orbit_off");
            } else {
                // Starting an orbit also makes its centre the lock target, so the gimbal turns
                // toward it.
                planeLockTarget = orbitSource;
                startPlaneOrbit(plane, orbitSource);
                actionBar("msg.fpv.orbit_on");
            }
        }

        // Runs before the senders so the server gets target updates even on ticks where no flight
        // input is sent.
        updatePlaneTargetStreaming(plane);

        // Keeps the keyboard-activity counter current for the controller hand-off test in
        // sendPlaneControllerInput.
        countKeyboardTicks();

        // While orbiting, no flight input is sent at all; keyboard state reseeds when the orbit
        // ends.
        if (planeOrbitActive) {
            planeKeyboardInitialized = false;
        } else if (planeRcNow && sendPlaneControllerInput(plane, gimbalMode, yawDeltaP, pitchDeltaP)) {
            planeKeyboardInitialized = false;
        } else {
            // Trim is dropped whenever the keyboard sends, so the next controller session starts
            // unbiased.
            planeThrottleBias = 0.0F;
            sendPlaneKeyboardInput(plane, gimbalMode, yawDeltaP, pitchDeltaP);
        }
    }

    // ---- Heavy-class gimbal helpers (free-cam) ----

    /**
     * Captures mouse for heavy drones. Mouse-look mode: mouse moves the
     * gimbal yaw/pitch while the body stays level. Otherwise mouse yaw
     * becomes a yaw command for the flight computer.
     */
    private static void updateDroneGimbal(DroneEntity drone) {
        // First call after clearDroneGimbal takes the current yaw as reference and centres the
        // gimbal.
        if (!heavyInitialized) {
            lastHeavyYaw = mc().player.getYRot();
            droneGimbalYaw = 0.0F;
            droneGimbalPitch = 0.0F;
            heavyMouseYaw = 0.0F;
            heavyInitialized = true;
        }
        float zoomSensitivity = (float) Math.pow(Math.max(1.0F, fpvZoom), 1.7D);
        float dy = normalizeDegrees(mc().player.getYRot() - lastHeavyYaw) / zoomSensitivity;
        // Pitch is read as absolute view pitch because the call resets view pitch to 0 at its end,
        // so the value here is the mouse pitch since the last tick.
        float dp = mc().player.getXRot() / zoomSensitivity;
        // Shares the plane reset-camera binding; the press is consumed here, so it only reaches
        // the plane branch when no heavy drone is flown in first person.
        if (ModKeyBindings.PLANE_RESET_CAM.consumeClick()) {
            droneGimbalYaw = 0.0F;
            droneGimbalPitch = 0.0F;
            heavyMouseYaw = 0.0F;
        } else if (droneMouseLookMode) {
            // Mouse sets gimbal yaw/pitch; body holds level.
            droneGimbalYaw = normalizeDegrees(droneGimbalYaw + dy);
            droneGimbalPitch = clamp(droneGimbalPitch - dp, DroneEntity.GIMBAL_PITCH_MIN, DroneEntity.GIMBAL_PITCH_MAX);
        } else {
            // FPV mode: feed mouse into FC yaw so camera rides body.
            float r = Config.MOUSE_RETURN.get().floatValue();
            // Example: with return rate 0.2, a command of 0.5 and no mouse motion becomes 0.4 next
            // tick, decaying toward 0; the result stays within -1..1.
            heavyMouseYaw = clamp(heavyMouseYaw * (1.0F - r)
                    + dy * Config.MOUSE_ROLL_SENSITIVITY.get().floatValue() * MOUSE_RATE_SCALE, -1.0F, 1.0F);
        }
        lastHeavyYaw = mc().player.getYRot();
        // Resetting view pitch keeps the player's own camera level and turns the next pitch
        // reading into a pure delta.
        mc().player.setXRot(0.0F);
        // The gimbal is pushed to the entity every tick, even when unchanged.
        drone.setGimbal(droneGimbalYaw, droneGimbalPitch);
    }

    /**
     * Adds the key step to the gimbal pitch, clamps it to the drone's limits and pushes both
     * angles to the entity at once.
     */
    private static void nudgeGimbalPitch(DroneEntity drone, float deltaDeg) {
        droneGimbalPitch = clamp(droneGimbalPitch + deltaDeg, DroneEntity.GIMBAL_PITCH_MIN, DroneEntity.GIMBAL_PITCH_MAX);
        drone.setGimbal(droneGimbalYaw, droneGimbalPitch);
    }

    /**
     * Zeroes the gimbal and yaw command and clears heavyInitialized, so the next updateDroneGimbal
     * takes a fresh mouse reference.
     */
    private static void clearDroneGimbal(DroneEntity drone) {
        heavyInitialized = false;
        droneGimbalYaw = 0.0F;
        droneGimbalPitch = 0.0F;
        heavyMouseYaw = 0.0F;
        drone.setGimbal(0.0F, 0.0F);
    }

    // WASD keyboard path for heavy bodies — WASD direct to FC, camera via mouse-cam.
    private static void sendHeavyKeyboardInput(DroneEntity drone) {
        // Seeds throttle at the mode's neutral and records the altitude-hold state, so the reseat
        // check below does nothing on the first call.
        if (!keyboardInitialized) {
            keyboardThrottle = throttleNeutral(drone);
            altHoldWasActive = drone.altitudeHold();
            filteredPitch = 0.0F;
            filteredRoll = 0.0F;
            filteredYaw = 0.0F;
            keyboardInitialized = true;
        }
        reseatThrottleOnModeChange(drone);

        // Throttle ramps toward: jump = 1 (full up), sprint = 0, otherwise neutral.
        float targetThrottle = throttleNeutral(drone);
        if (mc().options.keyJump.isDown()) {
            targetThrottle = 1.0F;
        } else if (mc().options.keySprint.isDown()) {
            targetThrottle = 0.0F;
        }
        // Example: from neutral 0.5 with jump held the throttle goes 0.5, 0.675, 0.789,
        // approaching 1 by 35% of the gap per tick.
        keyboardThrottle += (targetThrottle - keyboardThrottle) * 0.35F;

        float targetPitch = 0.0F;
        if (mc().options.keyUp.isDown()) targetPitch += 1.0F;
        if (mc().options.keyDown.isDown()) targetPitch -= 1.0F;
        float targetRoll = 0.0F;
        if (mc().options.keyLeft.isDown()) targetRoll -= 1.0F;
        if (mc().options.keyRight.isDown()) targetRoll += 1.0F;
        // The mouse yaw command is the base, yaw keys add plus or minus 1, and the sum is clamped,
        // so a key overrides an opposite mouse command.
        float targetYaw = heavyMouseYaw;
        if (ModKeyBindings.DRONE_YAW_LEFT.isDown()) targetYaw += 1.0F;
        if (ModKeyBindings.DRONE_YAW_RIGHT.isDown()) targetYaw -= 1.0F;
        targetYaw = clamp(targetYaw, -1.0F, 1.0F);

        filteredPitch += (targetPitch - filteredPitch) * 0.35F;
        filteredRoll += (targetRoll - filteredRoll) * 0.35F;
        filteredYaw += (targetYaw - filteredYaw) * 0.4F;

        // Sensitivity is applied after filtering and clamped again, so values above 1 reach full
        // stick sooner.
        float finalYaw = clamp(filteredYaw * Config.KEYBOARD_YAW_SENSITIVITY.get().floatValue(), -1.0F, 1.0F);
        boolean armState = keyboardArmSwitch;
        // The entity gets the same values locally before the packet, and each packet carries the
        // next sequence number.
        drone.setClientPredictedInputs(keyboardThrottle, filteredPitch, filteredRoll, finalYaw, armState);
        ClientPacketDistributor.sendToServer(new ControllerPacket(
                drone.getId(), keyboardThrottle, filteredPitch, filteredRoll,
                finalYaw, armState, false, ++controlSeq));
    }

    /**
     * Reads the controller axes and sends a ControllerPacket.
     * Returns false when no controller is attached, polling fails, or the sticks
     * are idle while the keyboard is in use; the caller then falls back to the
     * keyboard path.
     */
    private static boolean sendControllerInput(DroneEntity drone, boolean isHeavy) {
        // Checked first so no axes are read when no controller is attached.
        if (!RCController.isConnected()) return false;

        float[] axes = RCController.readAxes();
        boolean[] buttons = RCController.readButtons();
        // Buttons are read first but only axes decide the fall-back; null buttons just mean no
        // button arming.
        if (axes == null) return false;

        // Axis slots are fixed indices into the mapped array; throttle is treated as 0..1 and the
        // other sticks as -1..1 by the clamps below.
        float rawThrottle = axes[RCController.AXIS_THROTTLE];
        float rawPitch    = axes[RCController.AXIS_PITCH];
        float rawRoll     = axes[RCController.AXIS_ROLL];
        float rawYaw      = axes[RCController.AXIS_YAW];

        // A gain of 0.85 keeps 15% of the old value per poll; yaw uses 0.75 so it is slightly
        // smoother.
        filteredCtrlPitch = filteredCtrlPitch + (rawPitch - filteredCtrlPitch) * 0.85F;
        filteredCtrlRoll  = filteredCtrlRoll  + (rawRoll  - filteredCtrlRoll)  * 0.85F;
        filteredCtrlYaw   = filteredCtrlYaw   + (rawYaw   - filteredCtrlYaw)   * 0.75F;

        // Yaw gets a wider 0.06 deadband than pitch and roll.
        float pitch = applyDeadband(filteredCtrlPitch, 0.03F);
        float roll  = applyDeadband(filteredCtrlRoll,  0.03F);
        float yaw   = applyDeadband(filteredCtrlYaw,   0.06F);

        // Only hand control back to the keyboard when the radio has been idle
        // for a while and the keyboard was used recently.
        boolean idle = rawThrottle < 0.02F
            && Math.abs(pitch) < 0.02F
            && Math.abs(roll) < 0.02F
            && Math.abs(yaw) < 0.02F;
        // Example: the sticks must stay idle for more than 40 polls, about 2 seconds, while a key
        // was held within the last 200 ticks; the counter keeps growing while idle, so control
        // stays with the keyboard until a stick moves.
        rcIdleTicks = idle ? rcIdleTicks + 1 : 0;
        if (rcIdleTicks > 40 && ticksSinceKeyboard < 200) {
            return false;
        }

        // Heavy drones trim with jump and sprint because WASD flies them; small drones trim with
        // forward and back.
        boolean trimUp = isHeavy ? mc().options.keyJump.isDown() : mc().options.keyUp.isDown();
        boolean trimDown = isHeavy ? mc().options.keySprint.isDown() : mc().options.keyDown.isDown();
        if (trimUp) {
            // Each held tick shifts trim by 0.05, so a full 1.0 takes 20 ticks; the bias stays in
            // -1..1.
            keyboardThrottleBias = Math.min(1.0F, keyboardThrottleBias + 0.05F);
        } else if (trimDown) {
            keyboardThrottleBias = Math.max(-1.0F, keyboardThrottleBias - 0.05F);
        } else if (rawThrottle > 0.02F) {
            // With no trim key and the throttle stick above 0.02, the bias bleeds toward zero by
            // at most 0.01 per tick; example: 0.3 returns to 0 in 30 ticks.
            keyboardThrottleBias -= Math.signum(keyboardThrottleBias) * Math.min(0.01F, Math.abs(keyboardThrottleBias));
        }
        // Example: stick 0.4 with bias 0.8 gives 1.2, clamped to 1.
        float throttle = clamp(rawThrottle + keyboardThrottleBias, 0.0F, 1.0F);

        float kbYaw = 0.0F;

        // Heavy drones: yaw keys yaw, WASD adds filtered pitch/roll on top of the sticks.
        if (isHeavy) {
            if (ModKeyBindings.DRONE_YAW_LEFT.isDown()) kbYaw += 1.0F;
            if (ModKeyBindings.DRONE_YAW_RIGHT.isDown()) kbYaw -= 1.0F;
            float kbPitch = 0.0F;
            if (mc().options.keyUp.isDown()) kbPitch += 1.0F;
            if (mc().options.keyDown.isDown()) kbPitch -= 1.0F;
            float kbRoll = 0.0F;
            if (mc().options.keyLeft.isDown()) kbRoll -= 1.0F;
            if (mc().options.keyRight.isDown()) kbRoll += 1.0F;
            // Uses the same filteredPitch and filteredRoll as the heavy keyboard path but with a
            // slower 0.2 gain, and adds them on top of the sticks before clamping.
            filteredPitch += (kbPitch - filteredPitch) * 0.2F;
            filteredRoll += (kbRoll - filteredRoll) * 0.2F;
            pitch = clamp(pitch + filteredPitch, -1.0F, 1.0F);
            roll = clamp(roll + filteredRoll, -1.0F, 1.0F);
        } else {
            // map keyboard horizontal controls to stick yaw
            if (mc().options.keyLeft.isDown()) kbYaw += 1.0F;
            if (mc().options.keyRight.isDown()) kbYaw -= 1.0F;
        }
        if (kbYaw != 0.0F) {
            // Keyboard yaw is scaled by its sensitivity and added to the stick yaw, then clamped
            // to -1..1.
            yaw = clamp(yaw + kbYaw * Config.KEYBOARD_YAW_SENSITIVITY.get().floatValue(), -1.0F, 1.0F);
        }

        boolean armState = keyboardArmSwitch;
        boolean modeState = false;
        if (buttons != null) {
            // Button 0 arms while held; the keyboard toggle and the transmitter's arm switch are
            // ORed in, so any of them arms.
            armState |= buttons.length > 0 && buttons[0];
        }
        // The transmitter's arm switch arms the FC directly.
        armState |= RCController.isArmSwitchOn();

        // Throttled dev diagnostic: dump raw + mapped axes every ~1s.
        rcLogTick++;
        // The dump needs both verbose logging and 20 polls since the last one, about once a second
        // at 20 ticks per second.
        if (Config.DEV_VERBOSE_LOG.get() && rcLogTick >= 20) {
            rcLogTick = 0;
            float[] rawAxes = RCController.readRawAxes();
            String rawStr = (rawAxes != null) ? java.util.Arrays.toString(rawAxes) : "null";
            LOGGER.info("[RC-RAW] all_axes={}", rawStr);
            LOGGER.info("[RC-MAPPED] thr={} pitch={} roll={} yaw={} arm={} transmitter={}",
                String.format("%.3f", throttle), String.format("%.3f", pitch),
                String.format("%.3f", roll), String.format("%.3f", yaw),
                armState, RCController.isRCTransmitter());
            lastLogThrottle = throttle;
            lastLogPitch = pitch;
            lastLogRoll = roll;
            lastLogYaw = yaw;
            lastLogArm = armState;
            lastLogMode = modeState;
        }

        // Local prediction and the sent packet carry identical values so the client view matches
        // what the server receives.
        drone.setClientPredictedInputs(throttle, pitch, roll, yaw, armState);
        ClientPacketDistributor.sendToServer(new ControllerPacket(
            drone.getId(), throttle, pitch, roll, yaw, armState, modeState, ++controlSeq));
        return true;
    }

    /**
     * Aims the player's eyes at the drone's eyes: yaw from atan2(-x, z) and pitch negative when
     * the drone is higher, as in the game's rotation convention.
     */
    private static void faceDrone(DroneEntity drone) {
        Vec3 to = drone.getEyePosition().subtract(mc().player.getEyePosition());
        double flat = Math.sqrt(to.x * to.x + to.z * to.z);
        // Skips re-aiming when the drone is within 0.05 block of the eyes on both the flat and
        // vertical axes, where the angles would be unstable.
        if (flat > 0.05D || Math.abs(to.y) > 0.05D) {
            mc().player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            mc().player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, flat)));
            mc().player.setYHeadRot(mc().player.getYRot());
        }
        // The references are updated even when no turn happened, so this forced aim never shows up
        // as mouse motion next tick.
        lastPlayerYaw = mc().player.getYRot();
        lastPlayerPitch = mc().player.getXRot();
    }

    /**
     * Small-drone keyboard and mouse path: keys give throttle and yaw, mouse motion gives roll and
     * pitch through a decaying accumulator.
     */
    private static void sendKeyboardMouseInput(DroneEntity drone, boolean lineOfSight) {
        if (!keyboardInitialized) {
            // Seeds throttle at the hover stick when altitude hold is on, otherwise at 0.
            keyboardThrottle = drone.altitudeHold() ? HOVER_STICK : 0.0F;
            altHoldWasActive = drone.altitudeHold();
            lastPlayerYaw = mc().player.getYRot();
            lastPlayerPitch = mc().player.getXRot();
            filteredPitch = 0.0F;
            filteredRoll = 0.0F;
            filteredYaw = 0.0F;
            mouseDronePitch = 0.0F;
            mouseDroneRoll = 0.0F;
            keyboardInitialized = true;
        }

        // Deltas are taken before faceDrone or the pitch reset, so they hold only the player's
        // mouse motion since the last tick.
        float yawDelta = normalizeDegrees(mc().player.getYRot() - lastPlayerYaw);
        float pitchDelta = mc().player.getXRot() - lastPlayerPitch;

        if (lineOfSight) {
            // Line-of-sight: keep the avatar looking at the drone.
            faceDrone(drone);
        } else {
            // Reset view pitch each tick and treat mouse movement as stick input.
            lastPlayerYaw = mc().player.getYRot();
            // With view pitch reset each tick, the pitch delta is always measured from 0.
            mc().player.setXRot(0.0F);
            lastPlayerPitch = 0.0F;
        }

        // Runs after initialization, so a mode flip between ticks snaps throttle to the new
        // neutral before the keys adjust it.
        reseatThrottleOnModeChange(drone);
        // W/jump climbs, S/sprint sinks.
        boolean climbKey = mc().options.keyUp.isDown() || mc().options.keyJump.isDown();
        boolean sinkKey = mc().options.keyDown.isDown() || mc().options.keySprint.isDown();
        // In altitude hold the throttle eases toward 1, 0 or hover by 35% of the gap; in manual
        // mode each held tick steps 0.15, so 0 to 1 takes 7 ticks and the value stays when keys
        // are released.
        if (drone.altitudeHold()) {
            float targetThrottle = climbKey ? 1.0F : sinkKey ? 0.0F : HOVER_STICK;
            keyboardThrottle += (targetThrottle - keyboardThrottle) * 0.35F;
        } else if (climbKey) {
            keyboardThrottle = Math.min(1.0F, keyboardThrottle + 0.15F);
        } else if (sinkKey) {
            keyboardThrottle = Math.max(0.0F, keyboardThrottle - 0.15F);
        }

        // Mouse accumulator: mouse delta adds into a roll/pitch accumulator;
        // when the mouse stops, the accumulator decays toward zero at
        // Config.MOUSE_RETURN per tick.
        float ret = Config.MOUSE_RETURN.get().floatValue();
        // Example with return 0.1, sensitivity 0.05 and a 4 degree yaw move: roll becomes 0.9
        // times the old value plus 0.22; pitch is negated so moving the mouse up gives positive
        // pitch.
        mouseDroneRoll = clamp(mouseDroneRoll * (1.0F - ret)
            + yawDelta * Config.MOUSE_ROLL_SENSITIVITY.get().floatValue() * MOUSE_RATE_SCALE, -1.0F, 1.0F);
        mouseDronePitch = clamp(mouseDronePitch * (1.0F - ret)
            - pitchDelta * Config.MOUSE_PITCH_SENSITIVITY.get().floatValue() * MOUSE_RATE_SCALE, -1.0F, 1.0F);

        // Additional lowpass: smoothing is the share of the old value kept per tick.
        float smooth = Config.MOUSE_SMOOTHING.get().floatValue();
        // Example with smoothing 0.5: a filtered roll of 0 and an accumulator of 0.4 give 0.2 this
        // tick and 0.3 the next.
        filteredRoll = filteredRoll * smooth + mouseDroneRoll * (1.0F - smooth);
        filteredPitch = filteredPitch * smooth + mouseDronePitch * (1.0F - smooth);

        float targetYaw = 0.0F;
        if (mc().options.keyLeft.isDown()) {
            targetYaw += 1.0F;
        }
        if (mc().options.keyRight.isDown()) {
            targetYaw -= 1.0F;
        }
        // Left and right keys are yaw here, eased by half the gap per tick.
        filteredYaw += (targetYaw - filteredYaw) * 0.5F;

        // The mouse deadband also applies to the key-driven yaw.
        float deadband = Config.MOUSE_DEADBAND.get().floatValue();
        float finalPitch = applyDeadband(filteredPitch, deadband);
        float finalRoll = applyDeadband(filteredRoll, deadband);
        float finalYaw = applyDeadband(filteredYaw, deadband);
        boolean armState = keyboardArmSwitch;
        drone.setClientPredictedInputs(keyboardThrottle, finalPitch, finalRoll, finalYaw, armState);
        ClientPacketDistributor.sendToServer(new ControllerPacket(
            drone.getId(), keyboardThrottle, finalPitch, finalRoll, finalYaw, armState, false, ++controlSeq));
    }

    /**
     * Plane counterpart of sendControllerInput with separate filters, idle counter and trim, but
     * jump and sprint always trim and no sequence number is sent.
     */
    private static boolean sendPlaneControllerInput(PlaneEntity plane, boolean gimbalMode,
                                                    float yawDeltaP, float pitchDeltaP) {
        float[] axes = RCController.readAxes();
        boolean[] buttons = RCController.readButtons();
        // A null axis read makes the caller fall back to the keyboard path for this tick.
        if (axes == null) return false;

        float rawThrottle = axes[RCController.AXIS_THROTTLE];
        float rawPitch    = axes[RCController.AXIS_PITCH];
        float rawRoll     = axes[RCController.AXIS_ROLL];
        float rawYaw      = axes[RCController.AXIS_YAW];

        filteredPlaneCtrlPitch = filteredPlaneCtrlPitch + (rawPitch - filteredPlaneCtrlPitch) * 0.85F;
        filteredPlaneCtrlRoll  = filteredPlaneCtrlRoll  + (rawRoll  - filteredPlaneCtrlRoll)  * 0.85F;
        filteredPlaneCtrlYaw   = filteredPlaneCtrlYaw   + (rawYaw   - filteredPlaneCtrlYaw)   * 0.75F;

        float pitch = applyDeadband(filteredPlaneCtrlPitch, 0.03F);
        float roll  = applyDeadband(filteredPlaneCtrlRoll,  0.03F);
        float yaw   = applyDeadband(filteredPlaneCtrlYaw,   0.06F);

        // Same hand-off rule as drones: more than 40 idle polls while a key was held within 200
        // ticks gives control to the keyboard.
        boolean idle = rawThrottle < 0.02F
            && Math.abs(pitch) < 0.02F
            && Math.abs(roll) < 0.02F
            && Math.abs(yaw) < 0.02F;
        planeRcIdleTicks = idle ? planeRcIdleTicks + 1 : 0;
        if (planeRcIdleTicks > 40 && ticksSinceKeyboard < 200) {
            return false;
        }

        // Trim keys are jump and sprint in both modes, since WASD is used for pitch and roll or
        // yaw.
        if (mc().options.keyJump.isDown()) {
            planeThrottleBias = Math.min(1.0F, planeThrottleBias + 0.05F);
        } else if (mc().options.keySprint.isDown()) {
            planeThrottleBias = Math.max(-1.0F, planeThrottleBias - 0.05F);
        } else if (rawThrottle > 0.02F) {
            planeThrottleBias -= Math.signum(planeThrottleBias) * Math.min(0.01F, Math.abs(planeThrottleBias));
        }
        float throttle = clamp(rawThrottle + planeThrottleBias, 0.0F, 1.0F);

        float kbRollTarget = 0.0F;
        if (mc().options.keyLeft.isDown()) kbRollTarget -= 1.0F;
        if (mc().options.keyRight.isDown()) kbRollTarget += 1.0F;
        float kbPitchTarget = 0.0F;
        // For the plane, forward gives pitch -1 and back +1, the opposite sign to the drone
        // keyboard paths.
        if (mc().options.keyUp.isDown()) kbPitchTarget -= 1.0F;
        if (mc().options.keyDown.isDown()) kbPitchTarget += 1.0F;

        // In gimbal mode keys ease toward their targets at 35% of the gap per tick; mouse motion
        // is ignored because it turns the gimbal.
        if (gimbalMode) {
            // Mouse drives the gimbal, so WASD adds pitch/roll on top of the sticks.
            filteredPlaneRoll += (kbRollTarget - filteredPlaneRoll) * 0.35F;
            filteredPlanePitch += (kbPitchTarget - filteredPlanePitch) * 0.35F;
        } else {
            final float planeMouseRateScale = 3.5F;
            // Direct mode maps this tick's mouse delta straight to a stick, not through an
            // accumulator, so it returns to zero after smoothing once the mouse stops; example:
            // 0.1 degree at sensitivity 1 gives 0.35.
            mousePlaneRoll = clamp(yawDeltaP * Config.MOUSE_ROLL_SENSITIVITY.get().floatValue() * planeMouseRateScale, -1.0F, 1.0F);
            mousePlanePitch = clamp(-pitchDeltaP * Config.MOUSE_PITCH_SENSITIVITY.get().floatValue() * planeMouseRateScale, -1.0F, 1.0F);
            float smooth = Config.MOUSE_SMOOTHING.get().floatValue();
            filteredPlaneRoll = filteredPlaneRoll * smooth + mousePlaneRoll * (1.0F - smooth);
            filteredPlanePitch = filteredPlanePitch * smooth + mousePlanePitch * (1.0F - smooth);
            // WASD left/right adds to stick yaw.
            yaw = clamp(yaw - kbRollTarget * 0.6F, -1.0F, 1.0F);
        }

        float deadband = Config.MOUSE_DEADBAND.get().floatValue();
        // Keyboard or mouse contributions pass the mouse deadband before being added to the stick
        // values.
        roll  = clamp(roll  + applyDeadband(filteredPlaneRoll,  deadband), -1.0F, 1.0F);
        pitch = clamp(pitch + applyDeadband(filteredPlanePitch, deadband), -1.0F, 1.0F);

        // Arms while button 0 is held or throttle is above 0.1; the AND terms bind first, so the
        // throttle test alone can arm.
        boolean armStateP = buttons != null && buttons.length > 0 && buttons[0] || throttle > 0.1F;

        planeRcLogTick++;
        if (Config.DEV_VERBOSE_LOG.get() && planeRcLogTick >= 20) {
            planeRcLogTick = 0;
            LOGGER.info("[PLANE-RC] id={} thr={} pitch={} roll={} yaw={} arm={} buttons={}",
                plane.getId(),
                String.format("%.3f", throttle), String.format("%.3f", pitch),
                String.format("%.3f", roll), String.format("%.3f", yaw),
                armStateP,
                buttons != null ? java.util.Arrays.toString(buttons) : "null");
        }

        // The plane packet has no sequence number, unlike the drone ControllerPacket.
        plane.setClientPredictedInputs(throttle, pitch, roll, yaw);
        ClientPacketDistributor.sendToServer(new PlaneControllerPacket(
            plane.getId(), throttle, pitch, roll, yaw, armStateP));
        return true;
    }

    /**
     * Always zeroes the gimbal; the orbit-stop packet goes out only when asked and a plane is
     * given.
     */
    private static void clearPlaneState(PlaneEntity plane, boolean serverStopOrbit) {
        clearPlaneTracking(plane, true);
        stopPlaneOrbit(plane, serverStopOrbit);
    }

    /**
     * With a null plane only the client fields change; with a plane the entity gets the gimbal,
     * the stabilized view is turned off and mouse input is rebased.
     */
    private static void clearPlaneTracking(PlaneEntity plane, boolean serverStopGimbal) {
        planeLockTarget = null;
        planeRawLockTarget = null;
        planeLockManualTicks = 0;
        if (serverStopGimbal) { planeGimbalYaw = 0; planeGimbalPitch = 0; }
        if (plane != null) {
            plane.setGimbal(planeGimbalYaw, planeGimbalPitch);
            plane.setStabilizedGimbalView(false);
            rebasePlaneMouseInput();
        }
    }

    /**
     * True while either the smoothed or the raw lock target exists.
     */
    public static boolean hasPlaneLock() {
        return planeLockTarget != null || planeRawLockTarget != null;
    }

    /**
     * Shows a translated key over the hotbar; does nothing without a player.
     */
    private static void actionBar(String key) {
        if (mc().player != null) {
            mc().player.sendOverlayMessage(Component.translatable(key));
        }
    }

    /**
     * The radius is the horizontal distance to the centre, at least 12 blocks; example: a plane 5
     * blocks out orbits at 12, one 30 blocks out at 30.
     */
    private static void startPlaneOrbit(PlaneEntity plane, Vec3 target) {
        double dx = plane.getX() - target.x;
        double dz = plane.getZ() - target.z;
        double radius = Math.max(12.0D, Math.sqrt(dx * dx + dz * dz));
        planeOrbitActive = true;
        planeOrbitTarget = target;
        // Ten ticks of grace keep the local orbit flag from being overwritten before the entity
        // reflects the start.
        planeOrbitSyncGrace = 10;
        plane.setOrbit(true, target, radius);
        ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(
            plane.getId(), true, target.x, target.y, target.z, radius));
    }

    /**
     * A stop sent to the server gets a 20-tick grace; a local-only stop gets none, so entity state
     * is read again next tick.
     */
    private static void stopPlaneOrbit(PlaneEntity plane, boolean sendServer) {
        planeOrbitActive = false;
        planeOrbitTarget = null;
        // Give the server a grace window to sync the stop before the local
        // state is read back from the entity again.
        planeOrbitSyncGrace = sendServer ? 20 : 0;
        if (plane != null) {
            // The entity's orbit is cleared locally right away; the server is told only when
            // sendServer is true.
            plane.setOrbit(false, Vec3.ZERO, 0.0D);
            if (sendServer) {
                ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(
                    plane.getId(), false, 0.0D, 0.0D, 0.0D, 0.0D));
            }
        }
    }

    /**
     * Null on either side counts as different; otherwise the points match within 0.1 block (0.01
     * squared).
     */
    private static boolean samePoint(Vec3 a, Vec3 b) {
        return a != null && b != null && a.distanceToSqr(b) < 0.01D;
    }

    /**
     * Moves current toward desired by at least 2 blocks and at most the gain times the gap,
     * snapping when within that step; a null current returns desired as is.
     */
    private static Vec3 smoothLockTarget(Vec3 current, Vec3 desired, double gain) {
        if (current == null) return desired;
        double current_dist = Math.sqrt(current.distanceToSqr(desired));
        double max_step = Math.max(2.0D, current_dist * gain);
        if (current_dist <= max_step) return desired;
        Vec3 direction = desired.subtract(current).normalize();
        return current.add(direction.scale(max_step));
    }

    private static void updatePlaneTargetStreaming(PlaneEntity plane) {
        // Raw lock beats smoothed lock, which beats the orbit centre, so the server follows the
        // most direct aim point.
        Vec3 target = planeRawLockTarget != null ? planeRawLockTarget
            : planeLockTarget != null ? planeLockTarget
            : planeOrbitTarget;
        if (target == null) {
            // When no target is left, a single stop packet goes out, only if streaming had been
            // active.
            if (planeTargetStreamActive) {
                ClientPacketDistributor.sendToServer(
                    new PlaneTargetStreamPacket(plane.getId(), false, 0.0D, 0.0D, 0.0D));
                planeTargetStreamActive = false;
            }
            planeTargetStreamTicks = 0;
            return;
        }

        // Sends at once when streaming starts, then every 11th tick: after a send the counter is
        // checked at 10 down to 0, and the post-decrement passes only at 0.
        if (!planeTargetStreamActive || planeTargetStreamTicks-- <= 0) {
            ClientPacketDistributor.sendToServer(new PlaneTargetStreamPacket(
                plane.getId(), true, target.x, target.y, target.z));
            planeTargetStreamActive = true;
            planeTargetStreamTicks = 10;
        }
    }

    /**
     * Levels view pitch, takes the current yaw as reference and clears mouse filters; marks
     * planeInitialized true so the reference is not taken again, and forces the keyboard path to
     * reseed.
     */
    private static void rebasePlaneMouseInput() {
        if (mc().player == null) return;
        mc().player.setXRot(0.0F);
        lastPlaneYaw = mc().player.getYRot();
        lastPlanePitch = 0.0F;
        filteredPlaneRoll = 0.0F;
        filteredPlanePitch = 0.0F;
        mousePlaneRoll = 0.0F;
        mousePlanePitch = 0.0F;
        planeKeyboardInitialized = false;
        planeInitialized = true;
    }

    /**
     * Only resets view pitch and its reference; yaw keeps accumulating from lastPlaneYaw.
     */
    private static void rebasePlaneViewPitch() {
        if (mc().player == null) return;
        mc().player.setXRot(0.0F);
        lastPlanePitch = 0.0F;
    }

    private static void sendPlaneKeyboardInput(PlaneEntity plane, boolean gimbalMode,
                                               float yawDeltaP, float pitchDeltaP) {
        // Seeding from the plane's visual throttle avoids a throttle jump when control moves from
        // controller or orbit to keyboard.
        if (!planeKeyboardInitialized) {
            planeThrottle = plane.getVisualThrottle();
            filteredPlaneRoll = 0.0F;
            filteredPlanePitch = 0.0F;
            mousePlaneRoll = 0.0F;
            mousePlanePitch = 0.0F;
            planeKeyboardInitialized = true;
        }

        // In direct mode forward and back also change throttle; in gimbal mode they are pitch
        // keys, so only jump and sprint do.
        boolean throttleUp = mc().options.keyJump.isDown()
            || (!gimbalMode && mc().options.keyUp.isDown());
        boolean throttleDown = mc().options.keySprint.isDown()
            || (!gimbalMode && mc().options.keyDown.isDown());
        if (throttleUp) {
            planeThrottle = Math.min(1.0F, planeThrottle + 0.15F);
        } else if (throttleDown) {
            planeThrottle = Math.max(0.0F, planeThrottle - 0.15F);
        }

        float yaw = 0.0F;
        float pitch;
        float roll;

        // Gimbal mode: A/D roll and W/S pitch, each eased by 35% of the gap per tick, with no yaw
        // and no deadband.
        if (gimbalMode) {
            float rollTarget = 0.0F;
            if (mc().options.keyLeft.isDown()) rollTarget -= 1.0F;
            if (mc().options.keyRight.isDown()) rollTarget += 1.0F;
            filteredPlaneRoll += (rollTarget - filteredPlaneRoll) * 0.35F;
            roll = filteredPlaneRoll;

            float pitchTarget = 0.0F;
            if (mc().options.keyUp.isDown()) pitchTarget -= 1.0F;
            if (mc().options.keyDown.isDown()) pitchTarget += 1.0F;
            filteredPlanePitch += (pitchTarget - filteredPlanePitch) * 0.35F;
            pitch = filteredPlanePitch;
        } else {
            // Mouse movement drives pitch/roll directly.
            final float planeMouseRateScale = 3.5F;
            // Same per-tick mouse mapping as the plane controller path, with the 3.5 rate scale
            // and mouse smoothing.
            mousePlaneRoll = clamp(yawDeltaP * Config.MOUSE_ROLL_SENSITIVITY.get().floatValue() * planeMouseRateScale, -1.0F, 1.0F);
            mousePlanePitch = clamp(-pitchDeltaP * Config.MOUSE_PITCH_SENSITIVITY.get().floatValue() * planeMouseRateScale, -1.0F, 1.0F);
            float smooth = Config.MOUSE_SMOOTHING.get().floatValue();
            filteredPlaneRoll = filteredPlaneRoll * smooth + mousePlaneRoll * (1.0F - smooth);
            filteredPlanePitch = filteredPlanePitch * smooth + mousePlanePitch * (1.0F - smooth);

            float deadband = Config.MOUSE_DEADBAND.get().floatValue();
            roll = applyDeadband(filteredPlaneRoll, deadband);
            pitch = applyDeadband(filteredPlanePitch, deadband);

            // A/D give flight yaw.
            if (mc().options.keyLeft.isDown()) yaw += 1.0F;
            if (mc().options.keyRight.isDown()) yaw -= 1.0F;
        }

        // The keyboard arms the plane whenever throttle is above 0.05; there is no separate arm
        // key on this path.
        boolean keyboardArm = planeThrottle > 0.05F;
        plane.setClientPredictedInputs(planeThrottle, pitch, roll, yaw);
        ClientPacketDistributor.sendToServer(new PlaneControllerPacket(
            plane.getId(), planeThrottle, pitch, roll, yaw, keyboardArm));
    }

    /**
     * Zeroes the counter while any listed key is held; otherwise it counts up and stops at 1000.
     */
    private static void countKeyboardTicks() {
        if (hasKeyboardKeyInput()) {
            ticksSinceKeyboard = 0;
        } else if (ticksSinceKeyboard < 1000) {
            ticksSinceKeyboard++;
        }
    }

    /**
     * Only movement, jump, sprint and the drone yaw keys count; mouse motion and hotkeys do not.
     */
    private static boolean hasKeyboardKeyInput() {
        return mc().options.keyUp.isDown()
                || mc().options.keyDown.isDown()
                || mc().options.keyLeft.isDown()
                || mc().options.keyRight.isDown()
                || mc().options.keyJump.isDown()
                || mc().options.keySprint.isDown()
                || ModKeyBindings.DRONE_YAW_LEFT.isDown()
                || ModKeyBindings.DRONE_YAW_RIGHT.isDown();
    }

    /**
     * Neutral is the fixed hover stick in altitude hold, otherwise the drone's own hover stick.
     */
    private static float throttleNeutral(DroneEntity drone) {
        return drone.altitudeHold() ? HOVER_STICK : drone.hoverStick();
    }

    /**
     * The neutral throttle differs between altitude hold and manual mode,
     * so flipping mid-flight reseats the keyboard throttle to the new neutral.
     */
    private static void reseatThrottleOnModeChange(DroneEntity drone) {
        // Only a change from the recorded state reseats; the same state on later ticks leaves the
        // throttle alone.
        boolean hold = drone.altitudeHold();
        if (hold == altHoldWasActive) return;
        altHoldWasActive = hold;
        keyboardThrottle = throttleNeutral(drone);
    }

    /**
     * Clamps into min..max.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Values inside the band become 0 and the rest pass unchanged, not rescaled; example with
     * 0.03: 0.029 gives 0, 0.031 stays 0.031.
     */
    private static float applyDeadband(float value, float deadband) {
        return Math.abs(value) < deadband ? 0.0F : value;
    }

    /**
     * Wraps into -180..180, with both ends kept as given; example: 350 gives -10 and -190 gives
     * 170.
     */
    private static float normalizeDegrees(float value) {
        float out = value;
        while (out > 180.0F) out -= 360.0F;
        while (out < -180.0F) out += 360.0F;
        return out;
    }

    /**
     * Moves current toward target by at most maxStep, landing exactly on target when it is closer.
     */
    private static float approach(float current, float target, float maxStep) {
        float delta = clamp(target - current, -maxStep, maxStep);
        return current + delta;
    }

    /**
     * Steps the shortest way round; example: from 170 toward -170 the wrapped gap is +20, so one
     * 3.5 step gives 173.5.
     */
    private static float approachDegrees(float current, float target, float maxStep) {
        float delta = normalizeDegrees(target - current);
        delta = clamp(delta, -maxStep, maxStep);
        return normalizeDegrees(current + delta);
    }

    /**
     * Camera angle changes are left entirely to FpvCamera.
     */
    @SubscribeEvent
    public static void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        FpvCamera.onCameraSetup(event);
    }

    /**
     * A line-of-sight session has neither a drone vehicle nor a drone camera, so zoom and fog
     * easing stay off there.
     */
    private static boolean fpvActive() {
        if (mc().player == null) return false;
        return mc().player.getVehicle() instanceof PlaneEntity
                || mc().player.getVehicle() instanceof DroneEntity
                || mc().getCameraEntity() instanceof DroneEntity;
    }

    /**
     * Scroll-wheel zoom while piloting, from 1x to 8x in steps of 0.5.
     */
    @SubscribeEvent
    public static void onMouseScroll(net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent event) {
        // Ignored while a screen is open or nothing is piloted; otherwise the scroll is cancelled
        // so it does not reach the game. Example: zoom 1 and one scroll notch up give 1.5.
        if (mc().gui.screen() != null) return;
        if (!fpvActive()) return;
        fpvZoom = (float) Math.max(1.0, Math.min(8.0, fpvZoom + event.getScrollDeltaY() * 0.5));
        event.setCanceled(true);
    }

    // Fog colour easing while piloting: small colour changes glide instead of snapping.
    private static final float FOG_EASE = 0.06F;
    /** Snap (not ease) when the fog colour jumps by more than this. */
    private static final float FOG_SNAP = 0.35F;
    /**
     * Eased fog colour carried between fog computations while piloting.
     */
    private static float fogR, fogG, fogB;
    private static boolean fogPrimed = false;

    @SubscribeEvent
    public static void onFogColor(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFogColor event) {
        // Un-priming when not piloting makes the first colour of the next session snap instead of
        // easing from an old value.
        if (!fpvActive()) { fogPrimed = false; return; }
        float r = event.getRed(), g = event.getGreen(), b = event.getBlue();
        // A jump above 0.35 on any channel snaps all three; example: 0.2 to 0.7 snaps, 0.2 to 0.5
        // eases.
        boolean snap = !fogPrimed
            || Math.abs(r - fogR) > FOG_SNAP
            || Math.abs(g - fogG) > FOG_SNAP
            || Math.abs(b - fogB) > FOG_SNAP;
        if (snap) {
            fogR = r; fogG = g; fogB = b; fogPrimed = true;
            return;
        }
        // Each computation closes 6% of the gap on every channel; example: 0.2 toward 0.5 gives
        // 0.218.
        fogR += (r - fogR) * FOG_EASE;
        fogG += (g - fogG) * FOG_EASE;
        fogB += (b - fogB) * FOG_EASE;
        event.setRed(fogR); event.setGreen(fogG); event.setBlue(fogB);
    }

    @SubscribeEvent
    public static void onComputeFov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov event) {
        // Leaving FPV resets zoom to 1, so a later session starts unzoomed.
        if (!fpvActive()) { fpvZoom = 1.0F; return; }
        // Example: a 70 degree FOV at zoom 2 becomes 35.
        event.setFOV(event.getFOV() / fpvZoom);
    }

    /**
     * Look up to ~1024 blocks from the camera-lock mount point along the current gimbal direction.
     */
    private static Vec3 raycastFromCrosshair(PlaneEntity plane, float gy, float gp) {
        // The forward vector +Z is rotated by the body attitude from the plane's yaw, pitch and
        // roll, then by gimbal yaw and pitch, both negated.
        Quaternionf bodyQ = org.zenremex.fpv.entity.DroneEntity.attitudeQuat(plane.getYRot(), plane.getXRot(), plane.getRoll());
        Quaternionf worldQ = bodyQ.rotateY((float) Math.toRadians(-gy)).rotateX((float) Math.toRadians(-gp));
        Vector3f fwd = new Vector3f(0, 0, 1);
        fwd = worldQ.transform(fwd);
        // The ray starts at the plane's mid-height and runs 1024 blocks along the gimbal
        // direction.
        Vec3 start = plane.position().add(0, plane.getBbHeight() / 2.0, 0);
        Vec3 dir = new Vec3(fwd.x, fwd.y, fwd.z);
        Vec3 end = start.add(dir.scale(1024));
        BlockHitResult hit = mc().level.clip(new ClipContext(start, end,
            ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc().player));
        // A miss against visual shapes is retried against outline shapes; if both miss, null is
        // returned.
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
            hit = mc().level.clip(new ClipContext(start, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc().player));
        }
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            return hit.getLocation();
        }
        return null;
    }

    /**
     * Compute the gimbal yaw/pitch that aims the camera at {@code target}.
     */
    private static float[] gimbalForTarget(PlaneEntity plane, Vec3 target) {
        // Uses the same mount point as raycastFromCrosshair so aiming and hit testing agree.
        Vec3 camPos = plane.position().add(0, plane.getBbHeight() / 2.0, 0);
        Vec3 d = target.subtract(camPos);
        double len = d.lengthSqr();
        // A target at the camera itself gives no direction, so the current gimbal angles are
        // returned unchanged.
        if (len < 1.0e-6) return new float[] { planeGimbalYaw, planeGimbalPitch };
        d = d.normalize();
        Quaternionf bodyQ = org.zenremex.fpv.entity.DroneEntity.attitudeQuat(plane.getYRot(), plane.getXRot(), plane.getRoll());
        // The conjugate of the unit body quaternion undoes the body rotation, putting the
        // direction into the plane's own frame.
        Quaternionf invQ = new Quaternionf(bodyQ).conjugate();
        Vector3f dl = invQ.transform(new Vector3f((float) d.x, (float) d.y, (float) d.z));
        // Pitch comes from the local up component, clamped to -1..1 for asin against float
        // rounding; yaw from atan2(-x, z), matching the raycast's rotation order.
        float gp = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dl.y))));
        float gy = (float) Math.toDegrees(Math.atan2(-dl.x, dl.z));
        return new float[] { gy, gp };
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre<?> event) {
        if (mc().level == null) return;
        // The render state's id is looked up in the client level to find the entity being drawn.
        Entity renderedEntity = mc().level.getEntity(((AvatarRenderState) event.getRenderState()).id);
        if (renderedEntity == null) return;
        // Any player riding a Pilotable is hidden.
        if (renderedEntity.getVehicle() instanceof Pilotable) {
            event.setCanceled(true);
            return;
        }
        // The local player is also hidden when the camera is on some other Pilotable entity, such
        // as an unridden drone.
        if (mc().player != null && renderedEntity == mc().player
                && mc().getCameraEntity() != mc().player
                && mc().getCameraEntity() instanceof Pilotable) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // The first-person hand is hidden while riding a drone or plane, or while the camera is on
        // a drone.
        if (mc().player != null && (mc().player.getVehicle() instanceof DroneEntity
                || mc().getCameraEntity() instanceof DroneEntity
                || mc().player.getVehicle() instanceof PlaneEntity)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        // Applies only with the camera on a drone the player is not riding, where the player's
        // body stays behind.
        if (mc().player != null
                && !(mc().player.getVehicle() instanceof DroneEntity)
                && mc().getCameraEntity() instanceof DroneEntity) {
            var input = event.getInput();
            // While the camera is on an unridden drone, movement keys must not
            // move the local body. Shift stays available for exiting.
            input.keyPresses = new net.minecraft.world.entity.player.Input(
                false, false, false, false, false,
                input.keyPresses.shift(), false);
            // The move vector is zeroed as well as the key flags, since movement reads it
            // directly.
            input.moveVector = net.minecraft.world.phys.Vec2.ZERO;
        }
    }

    @SubscribeEvent
    public static void onRenderOverlay(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre event) {
        // Vanilla layer hiding is left to FpvHud for every GUI layer.
        FpvHud.hideVanillaOverlays(event);
    }

    @SubscribeEvent
    public static void onRenderGui(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        // The HUD draws after the vanilla GUI using the frame's partial tick.
        FpvHud.render(event.getGuiGraphics(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

}
