package org.zenremex.fpv.component;

import net.minecraft.world.item.Item;

/** An installable module; its kind decides which slot and frame it fits. */
public class ModuleItem extends ComponentItem {

    private final ModuleType moduleType;

    public ModuleItem(Item.Properties props, ComponentStats stats, ModuleType moduleType) {
        super(props, stats);
        this.moduleType = moduleType;
    }

    public ModuleType getModuleType() { return moduleType; }
}
