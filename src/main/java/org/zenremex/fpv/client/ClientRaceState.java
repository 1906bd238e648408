package org.zenremex.fpv.client;

/**
 * Client-side snapshot of the player's active race. A lap &lt;= 0 means no
 * race is active.
 */
public final class ClientRaceState {
	/**
	 * Only finishTicks starts at -1. The rest start at 0, so no race is active until set() is
	 * called with lap > 0.
	 */
	static int lap, laps, gatesHit, gatesTotal, finishTicks = -1;
	static long startTime;
	static long finishAtMs;

	private ClientRaceState() {
	}

	public static void set(int lap, int laps, long startTime, int gatesHit, int gatesTotal, int finishTicks) {
		ClientRaceState.lap = lap;
		ClientRaceState.laps = laps;
		ClientRaceState.startTime = startTime;
		ClientRaceState.gatesHit = gatesHit;
		ClientRaceState.gatesTotal = gatesTotal;
		ClientRaceState.finishTicks = finishTicks;
		// Each set() with a finish restamps the receive time; finishTicks() hides the result 5000
		// ms after the latest one.
		if (finishTicks >= 0) finishAtMs = System.currentTimeMillis();
	}

	/**
	 * Whether a race is active.
	 */
	public static boolean active() {
		return lap > 0;
	}

	/**
	 * Gates hit so far; 0 when no race is active.
	 */
	public static int gatesHit() {
		return lap > 0 ? gatesHit : 0;
	}

	public static int lap() {
		return lap;
	}

	public static int laps() {
		return laps;
	}

	public static int gatesTotal() {
		return gatesTotal;
	}

	public static long startTime() {
		return startTime;
	}

	/**
	 * Ticks elapsed at finish, or -1 while running. Reverts to -1 five
	 * seconds after the finish was received.
	 */
	public static int finishTicks() {
		if (finishTicks >= 0 && System.currentTimeMillis() - finishAtMs > 5000) finishTicks = -1;
		return finishTicks;
	}
}
