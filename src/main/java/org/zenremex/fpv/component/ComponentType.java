/*
 * Drone part kinds; ComponentItem picks tooltip lines and label keys from these.
 */
package org.zenremex.fpv.component;

public enum ComponentType {
    FRAME,
    MOTOR,
    BATTERY,
    PROPELLER,
    VTX,
    CAMERA,
    FLIGHT_CONTROLLER,
    MODULE,
    FIRMWARE
}
