package org.zenremex.fpv.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;

/** FPV goggles, worn in the head slot; RcLink.hasGoggles looks for them there. */
public class FpvGogglesItem extends Item {

    public FpvGogglesItem(Properties props) {
        // Equippable, so using the item or shift-clicking it puts it on the head.
        super(props.stacksTo(1).equippable(EquipmentSlot.HEAD));
    }
}
