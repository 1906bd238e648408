package org.zenremex.fpv.assembly;

/**
 * The role a frame is built for.
 */
public enum FrameRole {
	/**
	 * Declaration order fixes ordinals, so add new roles at the end.
	 */
	STANDARD,
	SPOTTER,
	CARRIER,
	KAMIKAZE,
	LOITER,
	INTERCEPTOR
}
