/*
 * Motor component item whose power and kv ratings are read straight from its stats.
 */
package org.zenremex.fpv.component;

public class MotorItem extends ComponentItem {
    public MotorItem(Properties props, ComponentStats stats) { super(props, stats); }
    public float getPower() { return getStats().motorPower(); }
    public float getKv() { return getStats().motorKv(); }
}
