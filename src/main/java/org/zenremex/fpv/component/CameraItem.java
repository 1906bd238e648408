package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

/** A camera component item. Tilt and FOV come from its ComponentStats. */
public class CameraItem extends ComponentItem {
    public CameraItem(Item.Properties props, ComponentStats stats) {
        super(props, stats);
    }

    /**
     * Tilt is 30 for CAMERA_STANDARD and 45 for CAMERA_WIDE.
     */
    public float getTilt() {
        return getStats().cameraTiltAngle();
    }

    /**
     * FOV is 120 for CAMERA_STANDARD and 150 for CAMERA_WIDE.
     */
    public float getFov() {
        return getStats().cameraFov();
    }
}
