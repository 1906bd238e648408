// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Structure tags the mod looks for. */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE = TagKey.create(
            ResourceKey.<Structure>createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "worldgen/structure")),
            Identifier.fromNamespaceAndPath("minecraft", "village"));

    private StructureTags() {
    }
}
