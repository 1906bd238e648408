package org.zenremex.fpv.entity;

import java.util.UUID;

/**
 * An entity that can be piloted.
 */
public interface Pilotable {

  /** True for any pilot, including a dummy one. */
  boolean hasAnyPilot();

  /** True when the given UUID is this craft's active dummy. */
  boolean isActiveDummy(UUID pilot);

  /**
   * Whether the craft is ready to fly; true unless an implementation says otherwise.
   */
  default boolean isFlightReady() {
    // Crafts with no readiness condition of their own use this default.
    return true;
  }

}
