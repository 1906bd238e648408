package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

/** A firmware chip; its type sets the modes the assembled drone offers. */
public class FirmwareItem extends ComponentItem {

    private final FirmwareType firmwareType;

    public FirmwareItem(Item.Properties props, ComponentStats stats, FirmwareType firmwareType) {
        super(props, stats);
        this.firmwareType = firmwareType;
    }

    public FirmwareType getFirmwareType() { return firmwareType; }
}
