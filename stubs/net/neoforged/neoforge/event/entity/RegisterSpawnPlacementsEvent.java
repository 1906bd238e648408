// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Mod-bus event: where and when each entity type may spawn. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    /** How a registration combines with one made earlier for the same type. */
    public enum Operation {
        REPLACE,
        AND,
        OR
    }

    /** Whether a mob of the type may spawn at the position for the reason. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    /** One type's placement after all registrations. */
    public record Placement<T extends Entity>(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
    }

    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate, Operation operation) {
        Placement<T> old = (Placement<T>) placements.get(type);
        SpawnPredicate<T> combined = predicate;
        if (old != null && operation == Operation.AND) {
            combined = (t, l, r, p, rnd) -> old.predicate().test(t, l, r, p, rnd) && predicate.test(t, l, r, p, rnd);
        } else if (old != null && operation == Operation.OR) {
            combined = (t, l, r, p, rnd) -> old.predicate().test(t, l, r, p, rnd) || predicate.test(t, l, r, p, rnd);
        }
        placements.put(type, new Placement<>(type, placementType, heightmap, combined));
    }

    public Map<EntityType<?>, Placement<?>> getPlacements() {
        return Collections.unmodifiableMap(placements);
    }
}
