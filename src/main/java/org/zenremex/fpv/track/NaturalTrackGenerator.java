/*
 * Generates race tracks, made of a start block and a ring of gates, at seed-derived spots in the
 * overworld. On each chunk load the chunk is mapped to a grid region. A seeded chance and a seeded
 * target chunk decide whether that region qualifies, and only the load of that exact chunk queues
 * the region in a per-dimension pending queue. On each server tick every level drains a bounded
 * number of queued regions. A region already recorded as attempted is skipped, and one with no
 * profile or with unloaded surroundings is requeued, while at most one region per level goes on to
 * RoutePlanner and then to placement. Placement writes the blocks, configures their block entities
 * and writes the captured original states back if a later step fails.
 */
package org.zenremex.fpv.track;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.zenremex.fpv.TrackGenerationConfig;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.block.RaceGateBlock;
import org.zenremex.fpv.block.RaceStartBlock;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.slf4j.Logger;

/**
 * All handlers and state are static. The class only reacts to events and holds shared queues.
 */
@EventBusSubscriber(modid = "fpv")
public final class NaturalTrackGenerator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Queues are created lazily when a region is first offered and are dropped on level unload.
     * chunkLoaded filters out every dimension but the overworld, so only the overworld ever gets
     * an entry.
     */
    private static final Map<ResourceKey<Level>, PendingRegions> PENDING = new ConcurrentHashMap<>();
    /**
     * RoutePlanner keeps all planning state in locals and has no instance fields, so one instance
     * serves every level.
     */
    private static final RoutePlanner PLANNER = new RoutePlanner();

    @SubscribeEvent
    public static void addReloadListener(AddServerReloadListenersEvent event) {
        // Adds a TrackProfiles instance as a server reload listener under fpv:track_profiles, so
        // it runs again on each data reload.
        event.addListener(Identifier.fromNamespaceAndPath("fpv", "track_profiles"), new TrackProfiles());
    }

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        // Returns early when generation is disabled, when the level is not a ServerLevel, or when
        // the level is not the overworld.
        if (!TrackGenerationConfig.ENABLED.get() || !(event.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(Level.OVERWORLD)) {
            return;
        }
        ChunkPos chunk = event.getChunk().getPos();
        int spacing = TrackGenerationConfig.SPACING_CHUNKS.get();
        // floorDiv keeps negative chunks in the right region. With a spacing of 8, chunk -1 maps
        // to region -1, not 0, which plain division would give.
        int regionX = Math.floorDiv(chunk.x(), spacing);
        int regionZ = Math.floorDiv(chunk.z(), spacing);
        // The packed region key is the identity used both by the pending queue and by the
        // attempted set in saved data.
        long region = ChunkPos.pack(regionX, regionZ);
        long seed = regionSeed(level.getSeed(), regionX, regionZ);
        // unitDouble lies in [0, 1). A chance of 0.25 keeps about a quarter of regions, 1.0 keeps
        // every region and 0 keeps none.
        if (unitDouble(seed) >= TrackGenerationConfig.REGION_CHANCE.get()) {
            return;
        }
        // Picks one target chunk inside the region. With spacing 8 and regionX -1, the region
        // covers chunks -8..-1, and floorMod keeps the offset in 0..7 even when mix returns a
        // negative value. X and Z use different xor constants so their offsets differ.
        int targetX = regionX * spacing
                + Math.floorMod(mix(seed ^ 0x31f2a9b47c6d8e05L), spacing);
        int targetZ = regionZ * spacing
                + Math.floorMod(mix(seed ^ 0x7c15d3e9a4206bf1L), spacing);
        // Every chunk in the region computes the same target, but only the target chunk's load
        // gets past here. A region can be offered again each time that chunk reloads, and offer
        // ignores it while it is already queued.
        if (chunk.x() != targetX || chunk.z() != targetZ) {
            return;
        }
        PENDING.computeIfAbsent(level.dimension(), key -> new PendingRegions())
                .offer(region, TrackGenerationConfig.MAX_PENDING_REGIONS.get());
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        // While disabled, queued regions stay in their queue untouched until generation is
        // re-enabled or the level unloads.
        if (!TrackGenerationConfig.ENABLED.get()) {
            return;
        }
        // Every level is visited, but processOne returns at once for levels that have no queue.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            processOne(level);
        }
    }

    @SubscribeEvent
    public static void levelUnloaded(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Unprocessed regions of the unloaded level are lost; one is queued again only when
            // its target chunk loads again.
            PENDING.remove(level.dimension());
        }
    }

    private static void processOne(ServerLevel level) {
        PendingRegions pending = PENDING.get(level.dimension());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        TrackGenerationSavedData data = TrackGenerationSavedData.get(level);
        // The count is fixed before the loop, and requeued regions go to the back. Each region
        // present at the start is therefore polled at most once per tick.
        int scans = Math.min(pending.size(), TrackGenerationConfig.PENDING_SCAN_PER_TICK.get());
        for (int i = 0; i < scans; i++) {
            Long region = pending.poll();
            // This guards against the queue being emptied between the size check and poll.
            if (region == null) {
                return;
            }
            // Regions that already had their one attempt are dropped here without being requeued.
            if (data.wasAttempted(region)) {
                continue;
            }
            int regionX = ChunkPos.getX(region);
            int regionZ = ChunkPos.getZ(region);
            // The seed and target-chunk formulas must match those in chunkLoaded exactly.
            // Otherwise planning would centre on a different chunk from the one whose load queued
            // the region.
            int spacing = TrackGenerationConfig.SPACING_CHUNKS.get();
            long seed = regionSeed(level.getSeed(), regionX, regionZ);
            int targetChunkX = regionX * spacing
                    + Math.floorMod(mix(seed ^ 0x31f2a9b47c6d8e05L), spacing);
            int targetChunkZ = regionZ * spacing
                    + Math.floorMod(mix(seed ^ 0x7c15d3e9a4206bf1L), spacing);
            TrackProfile profile = TrackProfiles.select(seed);
            if (profile == null) {
                // No profile available. Keep the region pending instead of
                // consuming its one-time generation attempt.
                pending.offer(region, TrackGenerationConfig.MAX_PENDING_REGIONS.get());
                continue;
            }
            // This is an upper bound on how far the planner can read from the target chunk: the
            // farthest gate radius, plus the centre shift of radius/3, plus the clearance sphere,
            // plus 2 blocks. For radius 40, jitter 0.25 and clearance 3, that is (50 + 13.33 + 3 +
            // 2) / 16 = 4.27, which rounds up to 5 chunks.
            int chunkReach = (int) Math.ceil((profile.radius() * (1 + profile.radialJitter())
                    + profile.radius() / 3.0 + profile.clearanceRadius() + 2) / 16.0);
            // The region is requeued until every chunk in the square is loaded, so the planner's
            // terrain reads stay within loaded chunks.
            if (!areaLoaded(level, targetChunkX, targetChunkZ, chunkReach)) {
                pending.offer(region, TrackGenerationConfig.MAX_PENDING_REGIONS.get());
                continue;
            }
            // The attempt is recorded before planning. A failed plan or a failed placement still
            // uses up the region's only attempt, and a false return here skips the region.
            if (!data.markAttempted(region)) {
                continue;
            }
            // The origin is the block at the middle of the target chunk, 8 blocks in on each axis.
            int originX = targetChunkX * 16 + 8;
            int originZ = targetChunkZ * 16 + 8;
            // place runs inside filter, so the success line is logged only when the blocks were
            // written and both kinds of block entity accepted their configuration.
            PLANNER.plan(seed, originX, originZ, profile, new LevelTerrain(level),
                            TrackGenerationConfig.PLANNER_TERRAIN_CHECK_BUDGET.get())
                    .filter(plan -> place(level, plan, profile))
                    .ifPresent(plan -> LOGGER.info("Generated FPV track at {} in {}",
                            plan.start().anchor(), level.dimension().identifier()));
            // At most one placement transaction is attempted per level each tick.
            return;
        }
    }

    /**
     * Returns true only when the start and every gate were written and configured. Before any
     * write it checks that all anchors are distinct, replaceable and free of fluid.
     */
    private static boolean place(ServerLevel level, RoutePlanner.PlacementPlan plan, TrackProfile profile) {
        List<BlockPos> positions = new ArrayList<>();
        positions.add(toBlockPos(plan.start().anchor()));
        for (RoutePlanner.Node gate : plan.gates()) {
            positions.add(toBlockPos(gate.anchor()));
        }
        // Two nodes can round onto the same block. Such a plan is rejected here, before anything
        // is written.
        if (Set.copyOf(positions).size() != positions.size()) {
            return false;
        }

        // The states are captured before any write, in start-then-gate order, which is the order
        // rollback writes them back.
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        for (BlockPos pos : positions) {
            BlockState original = level.getBlockState(pos);
            // Any blocked position aborts the placement before the first write, so nothing needs
            // undoing yet.
            if (!original.canBeReplaced() || !level.getFluidState(pos).isEmpty()) {
                return false;
            }
            originals.put(pos.immutable(), original);
        }

        BlockPos startPos = positions.get(0);
        BlockState startState = ModBlocks.RACE_START.get().defaultBlockState()
                .setValue(RaceStartBlock.FACING, facing(plan.start().yaw()));
        // Nothing has been written yet when the start block fails, so returning without rollback
        // leaves the world unchanged.
        if (!level.setBlock(startPos, startState, Block.UPDATE_ALL)) {
            return false;
        }

        for (int i = 0; i < plan.gates().size(); i++) {
            RoutePlanner.Node gate = plan.gates().get(i);
            // The offset is one because positions[0] holds the start block.
            BlockPos gatePos = positions.get(i + 1);
            BlockState gateState = ModBlocks.RACE_GATE.get().defaultBlockState()
                    .setValue(RaceGateBlock.FACING, facing(gate.yaw()));
            if (!level.setBlock(gatePos, gateState, Block.UPDATE_ALL)) {
                // rollback writes every captured original, including the start block and any gates
                // not yet placed.
                rollback(level, originals);
                return false;
            }
        }

        // Gate block entities are configured only after every gate block exists. Each gate gets
        // the shared size and its own yaw.
        for (int i = 0; i < plan.gates().size(); i++) {
            if (!(level.getBlockEntity(positions.get(i + 1)) instanceof RaceGateBlockEntity gate)) {
                rollback(level, originals);
                return false;
            }
            gate.configureGenerated(profile.gateSize(), plan.gates().get(i).yaw());
        }

        // The start receives the gate positions in plan order, so the race route follows the ring
        // order the planner produced. Laps and gate size come from the profile.
        if (!(level.getBlockEntity(startPos) instanceof RaceStartBlockEntity start)
                || !start.installGeneratedRoute(positions.subList(1, positions.size()), profile.laps(),
                profile.gateSize(), plan.start().yaw())) {
            rollback(level, originals);
            return false;
        }
        return true;
    }

    private static void rollback(ServerLevel level, Map<BlockPos, BlockState> originals) {
        // The results of setBlock are not checked during rollback.
        originals.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
    }

    /**
     * Checks a square of (2 * reach + 1)² chunks, for example 121 chunks for a reach of 5. It
     * stops at the first chunk that is not loaded.
     */
    private static boolean areaLoaded(ServerLevel level, int centerX, int centerZ, int reach) {
        for (int x = centerX - reach; x <= centerX + reach; x++) {
            for (int z = centerZ - reach; z <= centerZ + reach; z++) {
                if (!level.hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static BlockPos toBlockPos(RoutePlanner.Point point) {
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * Rounds the yaw to its nearest quarter turn, using Minecraft's yaw convention of 0 south, 90
     * west, 180 north and 270 east. For example, 44 gives 89/90 = 0, which is SOUTH; 45 gives 1,
     * which is WEST; and 350 gives 395/90 = 4, which floorMod turns into 0, SOUTH.
     */
    private static Direction facing(int yaw) {
        return switch (Math.floorMod((yaw + 45) / 90, 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    private static long regionSeed(long worldSeed, int regionX, int regionZ) {
        // Multiplication binds tighter than xor, so each coordinate is scaled as a long, wrapping
        // on overflow, before being xored into the world seed. A given world and region always get
        // the same seed.
        return mix(worldSeed ^ regionX * 0x9e3779b97f4a7c15L ^ regionZ * 0xc2b2ae3d27d4eb4fL);
    }

    /**
     * This is a 64-bit xor-shift-multiply mixer. Nearby inputs give unrelated outputs, so
     * neighbouring regions do not get correlated chances or offsets.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static double unitDouble(long value) {
        // The top 53 bits of a further mix, scaled by 2^-53, give a double in [0, 1). The extra
        // mix keeps this value separate from the raw seed.
        return (mix(value) >>> 11) * 0x1.0p-53;
    }

    /**
     * The queue keeps arrival order and the set gives fast membership tests. Every method is
     * synchronized on the instance, so the two always change together.
     */
    private static final class PendingRegions {
        private final ArrayDeque<Long> queue = new ArrayDeque<>();
        private final Set<Long> entries = new HashSet<>();

        synchronized void offer(long region, int limit) {
            // A region that is already queued keeps its place rather than moving to the back.
            if (entries.contains(region)) {
                return;
            }
            // When the queue is full, the oldest regions are evicted first. The loop also shrinks
            // the queue if the configured limit was lowered.
            while (queue.size() >= limit) {
                entries.remove(queue.removeFirst());
            }
            queue.addLast(region);
            entries.add(region);
        }

        synchronized Long poll() {
            // The region also leaves the set, so it can be offered again, for example when it is
            // requeued.
            Long region = queue.pollFirst();
            if (region != null) {
                entries.remove(region);
            }
            return region;
        }

        synchronized int size() {
            return queue.size();
        }

        synchronized boolean isEmpty() {
            return queue.isEmpty();
        }
    }

    /**
     * Adapts a live ServerLevel to the planner's terrain probes.
     */
    private record LevelTerrain(ServerLevel level) implements RoutePlanner.Terrain {
        @Override
        public RoutePlanner.Surface surface(int x, int z) {
            // The heightmap gives the first free y above motion-blocking blocks, ignoring leaves,
            // so the ground is the block below it. Because leaves are ignored, the ground under a
            // canopy is found, and the clearance checks later test the leaves themselves.
            int airY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            int groundY = airY - 1;
            // A height outside the build range is reported as unsafe.
            if (groundY < level.getMinY() || groundY >= level.getMaxY()) {
                return new RoutePlanner.Surface(groundY, false);
            }
            BlockPos ground = new BlockPos(x, groundY, z);
            BlockState state = level.getBlockState(ground);
            // Safe ground needs no fluid, a non-empty collision shape and a sturdy top face.
            boolean safe = level.getFluidState(ground).isEmpty()
                    && !state.getCollisionShape(level, ground).isEmpty()
                    && state.isFaceSturdy(level, ground, Direction.UP);
            return new RoutePlanner.Surface(groundY, safe);
        }

        @Override
        public boolean isClear(int x, int y, int z) {
            if (y < level.getMinY() || y > level.getMaxY()) {
                return false;
            }
            BlockPos pos = new BlockPos(x, y, z);
            // A position counts as clear when it has no fluid and nothing to collide with.
            return level.getFluidState(pos).isEmpty()
                    && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
        }

        @Override
        public boolean canPlaceAnchor(int x, int y, int z) {
            if (y < level.getMinY() || y > level.getMaxY()) {
                return false;
            }
            BlockPos pos = new BlockPos(x, y, z);
            // An anchor needs a replaceable block with no fluid, the same test that place repeats
            // before writing.
            return level.getFluidState(pos).isEmpty() && level.getBlockState(pos).canBeReplaced();
        }
    }

    private NaturalTrackGenerator() {}
}
