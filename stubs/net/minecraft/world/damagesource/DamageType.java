// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

/** A kind of damage: its message id and the damage-type tags it belongs to. */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
    public DamageType(String msgId) {
        this(msgId, Set.of());
    }
}
