// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.syncher;

/** Key of one synched entity value: its id within the entity class chain and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
