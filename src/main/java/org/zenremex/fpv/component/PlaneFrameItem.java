package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

/** Fixed-wing frame; instanceof FrameItem matches this too, and marks the build as a plane. */
public class PlaneFrameItem extends FrameItem {

    public PlaneFrameItem(Item.Properties props, ComponentStats stats) {
        super(props, stats);
    }
}
