package org.zenremex.fpv.component;

/** Fixed-wing motor, with the same rating fields as {@link MotorItem}. */
public class PlaneMotorItem extends MotorItem {
    /**
     * Inherits getPower and getKv; instanceof MotorItem matches this too.
     */
    public PlaneMotorItem(Properties props, ComponentStats stats) { super(props, stats); }
}
