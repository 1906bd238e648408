package org.zenremex.fpv.controller;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLJoystick;
import org.lwjgl.sdl.SDLStdinc;

/**
 * Per-joystick access through SDL: enumeration by instance ID, name lookup,
 * raw axis values, and button/hat states.
 *
 * The joystick subsystem is initialized on first use; if that fails, every
 * later call reports no joysticks.
 *
 * Open handles are cached per joystick ID and reused while the joystick
 * stays connected.
 */
public final class Joysticks {
	private static final Map<Integer, Long> OPEN = new HashMap<>();

	private static boolean initFailed = false;

	private Joysticks() {
	}

	private static boolean init() {
		if (initFailed) return false;
		if (SDLInit.SDL_WasInit(SDLInit.SDL_INIT_JOYSTICK) != 0) return true;
		// A failed subsystem init is remembered, so later calls return false at once without
		// retrying.
		if (!SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_JOYSTICK)) initFailed = true;
		return !initFailed;
	}

	/** Instance IDs of every connected joystick. */
	public static int[] ids() {
		if (!init()) return new int[0];
		SDLJoystick.SDL_UpdateJoysticks();
		IntBuffer buf = SDLJoystick.SDL_GetJoysticks();
		if (buf == null) return new int[0];
		int[] ids = new int[buf.remaining()];
		buf.get(buf.position(), ids);
		// SDL hands over the ID array for the caller to free, so it is copied out before SDL_free; the
		// absolute get leaves the position, and so the address SDL_free is given, at the start.
		SDLStdinc.SDL_free(buf);
		// Handles whose ID is no longer listed are closed here, so stale handles are released only
		// when ids() runs.
		OPEN.entrySet().removeIf(e -> {
			for (int id : ids) {
				if (id == e.getKey()) return false;
			}
			// Joystick is gone: release its open handle.
			SDLJoystick.SDL_CloseJoystick(e.getValue());
			return true;
		});
		return ids;
	}

	public static String name(int id) {
		return init() ? SDLJoystick.SDL_GetJoystickNameForID(id) : null;
	}

	/** Opens (or reuses) a live handle for this joystick ID, or 0 if it can't be opened. */
	private static long handle(int id) {
		if (!init()) return 0L;
		Long h = OPEN.get(id);
		// A cached handle is reused only while still connected; a dead one is closed and a fresh
		// open attempted.
		if (h != null && SDLJoystick.SDL_JoystickConnected(h)) return h;
		if (h != null) {
			SDLJoystick.SDL_CloseJoystick(h);
			OPEN.remove(id);
		}
		long opened = SDLJoystick.SDL_OpenJoystick(id);
		if (opened != 0L) OPEN.put(id, opened);
		return opened;
	}

	/** Raw axis values in [-1, 1], indexed by raw axis index. */
	public static float[] axes(int id) {
		long h = handle(id);
		if (h == 0L) return null;
		SDLJoystick.SDL_UpdateJoysticks();
		int n = SDLJoystick.SDL_GetNumJoystickAxes(h);
		if (n < 0) return null;
		float[] values = new float[n];
		for (int i = 0; i < n; i++) {
			// Raw readings span -32768..32767; -32768/32767 is about -1.00003, so the low end is
			// clamped to -1.
			values[i] = Math.max(-1f, SDLJoystick.SDL_GetJoystickAxis(h, i) / 32767f);
		}
		return values;
	}

	/**
	 * Real buttons (indices 0..(buttons-1)) followed by 4 synthesized hat
	 * direction bits per hat: +0=up, +1=right, +2=down, +3=left.
	 */
	public static boolean[] buttons(int id) {
		long h = handle(id);
		if (h == 0L) return null;
		// Negative counts from SDL are treated as zero, giving an empty section.
		int buttons = Math.max(0, SDLJoystick.SDL_GetNumJoystickButtons(h));
		int hats = Math.max(0, SDLJoystick.SDL_GetNumJoystickHats(h));
		boolean[] state = new boolean[buttons + hats * 4];
		for (int i = 0; i < buttons; i++) {
			state[i] = SDLJoystick.SDL_GetJoystickButton(h, i);
		}
		for (int i = 0; i < hats; i++) {
			int hat = SDLJoystick.SDL_GetJoystickHat(h, i);
			// Example: with 12 buttons, hat 1 occupies indices 16..19.
			int base = buttons + i * 4;
			state[base] = (hat & SDLJoystick.SDL_HAT_UP) != 0;
			state[base + 1] = (hat & SDLJoystick.SDL_HAT_RIGHT) != 0;
			state[base + 2] = (hat & SDLJoystick.SDL_HAT_DOWN) != 0;
			state[base + 3] = (hat & SDLJoystick.SDL_HAT_LEFT) != 0;
		}
		return state;
	}
}
