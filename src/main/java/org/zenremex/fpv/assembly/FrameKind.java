package org.zenremex.fpv.assembly;

/**
 * How a frame flies: as a multirotor or as a fixed-wing plane.
 */
public enum FrameKind {
	/**
	 * Declaration order fixes ordinals, so add new kinds at the end.
	 */
	MULTIROTOR,
	FIXED_WING
}
