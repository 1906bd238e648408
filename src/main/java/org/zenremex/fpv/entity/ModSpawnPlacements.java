/*
 * Registers spawn rules for the hostile, patrol and interceptor NPC drones. The rules ignore the
 * ground type and reject natural and chunk-generation spawns, peaceful worlds, non-air positions
 * and positions that are too low. Any attempt that passes those checks then succeeds one time in
 * three.
 */
package org.zenremex.fpv.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

@EventBusSubscriber(modid = "fpv")
public final class ModSpawnPlacements {

    /**
     * Natural wild spawning is switched off.
     */
    private static final boolean NATURAL_SPAWNS = false;

    private ModSpawnPlacements() {
    }

    @SubscribeEvent
    public static void register(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any placement already registered for the type. NO_RESTRICTIONS skips
        // the block checks, so the air and height tests in canSpawn are the only position filter.
        // The heightmap sets which surface is used when a spawn height is looked up.
        event.register(ModEntities.HOSTILE_DRONE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModSpawnPlacements::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ModEntities.PATROL_DRONE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModSpawnPlacements::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        event.register(ModEntities.INTERCEPTOR_DRONE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ModSpawnPlacements::canSpawn,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private static <T extends Mob> boolean canSpawn(EntityType<T> type, ServerLevelAccessor level,
                                                    EntitySpawnReason spawnType, BlockPos pos, RandomSource random) {
        // Natural and chunk-generation spawns are rejected.
        if (spawnType == EntitySpawnReason.NATURAL || spawnType == EntitySpawnReason.CHUNK_GENERATION) {
            return false;
        }
        // Peaceful difficulty blocks any spawn reason that got past the first check.
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return false;
        }

        // Only air blocks no lower than four blocks below sea level.
        if (!level.getBlockState(pos).isAir()) return false;
        // With a sea level of 63, y = 59 passes and y = 58 is rejected.
        if (pos.getY() < level.getLevel().getSeaLevel() - 4) return false;

        // nextInt(3) returns 0, 1 or 2 with equal chance, so one in three attempts that reach this
        // line succeeds.
        return random.nextInt(3) == 0;
    }
}
