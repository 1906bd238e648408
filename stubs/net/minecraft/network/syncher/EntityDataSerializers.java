// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** The built-in serializers the mod names. No entity tracking here, so they carry no codec. */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = plain();
    public static final EntityDataSerializer<Float> FLOAT = plain();
    public static final EntityDataSerializer<Integer> INT = plain();
    public static final EntityDataSerializer<Boolean> BOOLEAN = plain();
    public static final EntityDataSerializer<String> STRING = plain();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        @Override
        public StreamCodec<?, ItemStack> codec() {
            return null;
        }

        @Override
        public ItemStack copy(ItemStack value) {
            return value.copy();
        }
    };

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> plain() {
        return () -> null;
    }
}
