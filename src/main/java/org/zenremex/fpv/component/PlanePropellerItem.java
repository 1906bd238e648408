package org.zenremex.fpv.component;

/** Fixed-wing propeller, with the same sizing model as a quad prop. */
public class PlanePropellerItem extends PropellerItem {
    /**
     * Inherits getThrustFactor unchanged; instanceof PropellerItem matches this too.
     */
    public PlanePropellerItem(Properties props, ComponentStats stats) { super(props, stats); }
}
