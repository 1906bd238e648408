/*
 * Frame-part item with no behaviour of its own beyond ComponentItem.
 */
package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

public class FrameItem extends ComponentItem {

    public FrameItem(Item.Properties props, ComponentStats stats) {
        super(props, stats);
    }
}
