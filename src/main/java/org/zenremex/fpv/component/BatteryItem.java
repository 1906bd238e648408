package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

/** A battery component item. The cell layout and capacity come from its ComponentStats. */
public class BatteryItem extends ComponentItem {
    public BatteryItem(Item.Properties props, ComponentStats stats) {
        super(props, stats);
    }

    /**
     * The series cell count, e.g. 4 for BATTERY_4S_1300.
     */
    public int getCells() {
        return getStats().batteryCells();
    }

    /**
     * Capacity in mAh, as in the catalog names, e.g. 1300.
     */
    public int getCapacity() {
        return getStats().batteryCapacity();
    }
}
