/*
 * Registers an entity data serializer for CompoundTag values, encoded with the standard
 * compound-tag network codec, through a deferred register under the "fpv" namespace, so entities
 * can sync tag data to clients.
 */
package org.zenremex.fpv.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ModDataSerializers {
    public static final DeferredRegister<EntityDataSerializer<?>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ENTITY_DATA_SERIALIZERS, "fpv");

    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG =
            EntityDataSerializer.forValueType(ByteBufCodecs.COMPOUND_TAG);

    static {
        // The supplier hands back the already-built COMPOUND_TAG instance, so code can use the
        // field directly.
        SERIALIZERS.register("compound_tag", () -> COMPOUND_TAG);
    }
}
