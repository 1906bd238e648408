package org.zenremex.fpv.world;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.VillageDroneEntity;

/**
 * Populates newly generated overworld chunks with spawned content.
 *
 * <ul>
 *   <li><b>Village patrol drones</b>: a guard drone over one village chunk in four, anchored at altitude.</li>
 * </ul>
 *
 * New chunks are queued on load, and a per-tick budget spreads the population work across
 * ticks so mass world-gen doesn't spike the server.
 */
@EventBusSubscriber(modid = "fpv")
public final class WorldSpawns {
  // Wilderness nest switch and its one-in-N chunk chance; currently disabled
  private static final boolean WILD_NESTS = false;
  private static final int NEST_CHANCE = 700;

  // One in N village chunks gets a guard drone
  private static final int VILLAGE_GUARD_CHANCE = 4;

  // Population budget: chunks do heavyweight structure/heightmap work smeared across ticks
  private static final int POPULATE_PER_TICK = 8;
  // Queue cap per level; the oldest entries are dropped first
  private static final int MAX_QUEUED = 4096;

  private static final Map<ResourceKey<Level>, ArrayDeque<ChunkPos>> PENDING = new ConcurrentHashMap<>();

  private WorldSpawns() {}

  @SubscribeEvent
  public static void onChunkLoad(ChunkEvent.Load event) {
    if (!event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)) return;
    if (level.dimension() != Level.OVERWORLD) return;

    ChunkPos chunkPos = event.getChunk().getPos();
    ArrayDeque<ChunkPos> queue = PENDING.computeIfAbsent(level.dimension(), d -> new ArrayDeque<>());
    // The map is concurrent but the deque is not, so every read or write of the deque locks on it.
    synchronized (queue) {
      while (queue.size() >= MAX_QUEUED) queue.removeFirst();
      queue.addLast(chunkPos);
    }
  }

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    for (ServerLevel level : event.getServer().getAllLevels()) {
      ArrayDeque<ChunkPos> queue = PENDING.get(level.dimension());
      if (queue == null) continue;
      // At most 8 chunks per level per tick, so 160 per second at 20 ticks per second.
      for (int i = 0; i < POPULATE_PER_TICK; i++) {
        ChunkPos next;
        synchronized (queue) {
          next = queue.pollFirst();
        }
        if (next == null) break;
        populate(level, next);
      }
    }
  }

  @SubscribeEvent
  public static void onLevelUnload(LevelEvent.Unload event) {
    // Chunks still queued are dropped here and are never populated.
    if (event.getLevel() instanceof ServerLevel level) PENDING.remove(level.dimension());
  }

  private static void populate(ServerLevel level, ChunkPos chunkPos) {
    // The chunk may have unloaded while queued
    if (!level.hasChunk(chunkPos.x(), chunkPos.z())) return;

    RandomSource random = level.getRandom();
    // The surface lookup keeps the x and z of this sea-level point; the village check looks at the
    // surface, where village pieces stand.
    BlockPos middle = chunkPos.getMiddleBlockPosition(level.getSeaLevel());
    BlockPos surface = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, middle);

    boolean inVillage = level.structureManager()
        .getStructureWithPieceAt(surface, StructureTags.VILLAGE).isValid();

    if (inVillage) {
      // nextInt(4) yields 0 to 3, so only one roll in four passes.
      if (random.nextInt(VILLAGE_GUARD_CHANCE) != 0) return;
      VillageDroneEntity guard = ModEntities.VILLAGE_DRONE.get().create(level, EntitySpawnReason.EVENT);
      if (guard == null) return;
      // The 0.5 offsets centre the drone on the block, at the same height as its anchor.
      guard.setPos(surface.getX() + 0.5, surface.getY() + 7.0, surface.getZ() + 0.5);
      guard.setAnchor(surface.above(7));
      guard.finalizeSpawn(level, level.getCurrentDifficultyAt(surface), EntitySpawnReason.CHUNK_GENERATION, null);
      level.addFreshEntity(guard);
      return;
    }
  }
}
