// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla items the mod names: plain items, registered in the item registry under {@code minecraft:} ids. */
public final class Items {
    public static final Item AIR = vanilla("air");
    public static final Item AMETHYST_SHARD = vanilla("amethyst_shard");
    public static final Item ARROW = vanilla("arrow");
    public static final Item COPPER_INGOT = vanilla("copper_ingot");
    public static final Item GUNPOWDER = vanilla("gunpowder");
    public static final Item IRON_INGOT = vanilla("iron_ingot");
    public static final Item IRON_NUGGET = vanilla("iron_nugget");
    public static final Item REDSTONE = vanilla("redstone");
    public static final Item TNT = vanilla("tnt");

    private Items() {
    }

    private static Item vanilla(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return BuiltInRegistries.ITEM.register(id, new Item(new Item.Properties().setId(id)));
    }
}
