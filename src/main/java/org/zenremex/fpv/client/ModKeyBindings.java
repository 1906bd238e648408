/*
 * Declares the mod's key mappings, each with a translation key and a default keyboard code, all in
 * one fpv:main category. Registers that category and every mapping when the client key-mapping
 * event fires. The mappings are public static fields for other client code to read. They are
 * created when the class loads but only appear in the controls menu once registered here.
 */
package org.zenremex.fpv.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public class ModKeyBindings {

	/**
	 * The Identifier fpv:main names the group every mapping in this class is listed under.
	 */
	public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("fpv", "main"));

	/**
	 * The number is only the default key code and players can rebind it. No two mappings in this
	 * class share a default code.
	 */
	public static final KeyMapping CYCLE_MODE = new KeyMapping("key.fpv.cycle_mode", InputConstants.Type.KEYBOARD, 21, CATEGORY);
	public static final KeyMapping OPEN_SETTINGS = new KeyMapping("key.fpv.open_settings", InputConstants.Type.KEYBOARD, 18, CATEGORY);
	public static final KeyMapping CAMERA_UP = new KeyMapping("key.fpv.camera_up", InputConstants.Type.KEYBOARD, 75, CATEGORY);
	public static final KeyMapping CAMERA_DOWN = new KeyMapping("key.fpv.camera_down", InputConstants.Type.KEYBOARD, 78, CATEGORY);
	public static final KeyMapping TOGGLE_HUD = new KeyMapping("key.fpv.toggle_hud", InputConstants.Type.KEYBOARD, 11, CATEGORY);
	public static final KeyMapping ARM_SWITCH = new KeyMapping("key.fpv.arm_switch", InputConstants.Type.KEYBOARD, 29, CATEGORY);
	public static final KeyMapping MOUSE_MODE = new KeyMapping("key.fpv.mouse_mode", InputConstants.Type.KEYBOARD, 6, CATEGORY);
	public static final KeyMapping PLANE_RESET_CAM = new KeyMapping("key.fpv.plane_reset_cam", InputConstants.Type.KEYBOARD, 25, CATEGORY);
	public static final KeyMapping PLANE_ORBIT = new KeyMapping("key.fpv.plane_orbit", InputConstants.Type.KEYBOARD, 10, CATEGORY);
	public static final KeyMapping PLANE_CALL_STRIKE = new KeyMapping("key.fpv.plane_call_strike", InputConstants.Type.KEYBOARD, 5, CATEGORY);
	public static final KeyMapping DRONE_YAW_LEFT = new KeyMapping("key.fpv.drone_yaw_left", InputConstants.Type.KEYBOARD, 20, CATEGORY);
	public static final KeyMapping DRONE_YAW_RIGHT = new KeyMapping("key.fpv.drone_yaw_right", InputConstants.Type.KEYBOARD, 8, CATEGORY);
	public static final KeyMapping FIRE_PAYLOAD = new KeyMapping("key.fpv.fire_payload", InputConstants.Type.KEYBOARD, 27, CATEGORY);
	public static final KeyMapping FIRE_WEAPON = new KeyMapping("key.fpv.fire_weapon", InputConstants.Type.KEYBOARD, 9, CATEGORY);

	// --- Replay ---
	public static final KeyMapping SAVE_REPLAY = new KeyMapping("key.fpv.save_replay", InputConstants.Type.KEYBOARD, 63, CATEGORY);
	/**
	 * The replay controls use the same category as the flight controls.
	 */
	public static final KeyMapping PLAY_REPLAY = new KeyMapping("key.fpv.play_replay", InputConstants.Type.KEYBOARD, 64, CATEGORY);
	public static final KeyMapping REPLAY_PAUSE = new KeyMapping("key.fpv.replay_pause", InputConstants.Type.KEYBOARD, 65, CATEGORY);
	public static final KeyMapping REPLAY_SPEED = new KeyMapping("key.fpv.replay_speed", InputConstants.Type.KEYBOARD, 66, CATEGORY);
	public static final KeyMapping REPLAY_BACK = new KeyMapping("key.fpv.replay_back", InputConstants.Type.KEYBOARD, 47, CATEGORY);
	public static final KeyMapping REPLAY_FORWARD = new KeyMapping("key.fpv.replay_forward", InputConstants.Type.KEYBOARD, 48, CATEGORY);

	/**
	 * Adding a new KeyMapping field also requires its own register call below; otherwise it is
	 * never registered.
	 */
	@SubscribeEvent
	public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		// The category is registered before the mappings that refer to it.
		event.registerCategory(CATEGORY);
		event.register(CYCLE_MODE);
		event.register(OPEN_SETTINGS);
		event.register(CAMERA_UP);
		event.register(CAMERA_DOWN);
		event.register(TOGGLE_HUD);
		event.register(ARM_SWITCH);
		event.register(MOUSE_MODE);
		event.register(PLANE_RESET_CAM);
		event.register(PLANE_ORBIT);
		event.register(PLANE_CALL_STRIKE);
		event.register(DRONE_YAW_LEFT);
		event.register(DRONE_YAW_RIGHT);
		event.register(FIRE_PAYLOAD);
		event.register(FIRE_WEAPON);
		event.register(SAVE_REPLAY);
		event.register(PLAY_REPLAY);
		event.register(REPLAY_PAUSE);
		event.register(REPLAY_SPEED);
		event.register(REPLAY_BACK);
		// Every declared mapping is registered, 20 in total.
		event.register(REPLAY_FORWARD);
	}
}
