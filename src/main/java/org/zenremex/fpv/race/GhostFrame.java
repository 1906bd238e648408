package org.zenremex.fpv.race;

/** One replay frame: position, orientation and throttle. */
public record GhostFrame(double x, double y, double z,
                         float yaw, float pitch, float roll, float throttle) {
}
