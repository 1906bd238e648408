/*
 * Propeller item that derives a thrust factor from its stats.
 */
package org.zenremex.fpv.component;

public class PropellerItem extends ComponentItem {
    public PropellerItem(Properties props, ComponentStats stats) { super(props, stats); }

    public float getThrustFactor() {
        ComponentStats s = getStats();
        // Diameter 5, pitch 4, efficiency 1 gives 1 * 20 / 20 = 1.0.
        return s.propEfficiency() * (s.propDiameter() * s.propPitch()) / 20.0f;
    }
}
