// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The host's own blocks the mod names (plus a plain solid block for a floor). */
public final class Blocks {
    public static final Block AIR = new Block(props("air").air());
    public static final Block STONE = new Block(props("stone").strength(1.5F, 6.0F));
    public static final Block SAND = new Block(props("sand").strength(0.5F));
    public static final Block FIRE = new Block(props("fire").noCollision().replaceable().instabreak());
    public static final Colored CONCRETE = new Colored("concrete");

    private Blocks() {
    }

    private static BlockBehaviour.Properties props(String name) {
        return BlockBehaviour.Properties.of().setId(Identifier.fromNamespaceAndPath("minecraft", name));
    }

    /** One block per dye colour. */
    public static final class Colored {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        private Colored(String name) {
            for (DyeColor c : DyeColor.values()) {
                blocks.put(c, new Block(props(c.name().toLowerCase(java.util.Locale.ROOT) + "_" + name).strength(1.8F)));
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }
    }
}
