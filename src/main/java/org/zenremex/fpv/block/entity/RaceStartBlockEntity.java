/*
 * Times piloted drones and planes through a start frame, an ordered route of gate blocks and, for
 * straight courses, a separate finish frame, and keeps a sorted board of the best times per
 * course. Each server tick rebuilds a course key from the geometry, drops runs that became
 * invalid, and gathers piloted vehicles near the course or already in a run. It then builds the
 * path each one flew since the previous tick and tests that path against the start, gate and
 * finish planes in path order, which starts runs, advances gates, counts laps and finishes runs.
 * Config setters and route marking invalidate the course, which aborts every run and hides results
 * until a tick can build the key again. Finished runs add a board entry and submit a ghost
 * recording, and all persistent state is saved with the block entity and synced to clients.
 */
package org.zenremex.fpv.block.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.race.GhostFrame;
import org.zenremex.fpv.race.RacePlaneCrossing;

/**
 * Race start: an oriented start frame, a configured lap count and a results board
 * of the fastest completions (saved with the block entity). The clock starts when a
 * piloted vehicle actually crosses the start plane.
 */
public class RaceStartBlockEntity extends BlockEntity {

    /**
     * recordResult sorts the board by time and trims it to this many entries, so the slowest
     * entries drop off first.
     */
    public static final int MAX_RESULTS = 15;
    public static final int DEFAULT_START_COLOR = 0xFF40E040;
    /**
     * Blocks added on every side of courseBounds when scanning for vehicles each tick; a vehicle
     * farther out is only seen while it is already in a run.
     */
    private static final double TRACK_MARGIN = 48.0;

    /**
     * One board entry. timeTicks counts game ticks, which formatTime converts at 50 ms each.
     * courseKey ties the entry to a course geometry; it is null for entries loaded without one
     * until refreshCourseIdentity stamps them.
     */
    public record Result(String player, UUID playerId, int timeTicks, int laps, String courseKey) {
    }

    /**
     * State of one pilot's active run, keyed by the pilot's UUID.
     */
    private static final class Progress {
        /**
         * Game time when the run began; finishRun subtracts it to get the elapsed ticks, and
         * cleanupRuns aborts the run once 6000 ticks have passed.
         */
        long startTime;
        /**
         * 1-based current lap, set to 1 by startRun and raised by onCrossStart until it reaches
         * laps.
         */
        int lap;
        /** Index into the route of the next gate to cross. */
        int nextGate;
        /** Entity the run started on; a vehicle swap aborts the run outright. */
        UUID vehicleId;
        /**
         * Last position of the run's vehicle. It is used as the start of the next path only when
         * previousPositionTick equals the current game time minus one.
         */
        Vec3 previousPosition;
        long previousPositionTick;
        /**
         * Course key at the moment the run started; cleanupRuns aborts the run once this no longer
         * equals activeCourseKey.
         */
        String courseKey;
        // last timer state pushed to the HUD, to avoid re-sending it every tick
        int lastSentLap = -1, lastSentGate = -1;
        /**
         * Vehicle kind from modelTypeOf, stored with the ghost recording.
         */
        int modelType;
        /**
         * One frame per tick, capped at 6000, which matches the 6000-tick run limit in
         * cleanupRuns.
         */
        final List<GhostFrame> frames = new ArrayList<>();
    }

    /** Lap count of a lap course. */
    private int laps = 3;
    private int color = DEFAULT_START_COLOR; // frame colour
    /**
     * size is the frame aperture in blocks (2..15), and half of it is the crossing radius; yaw is
     * in degrees 0..359, pitch is -90..90 and offset is 0..12 blocks along the normal. Unlike
     * color, all four are part of the course key.
     */
    private int size = 6, yaw = 0, pitch = 0, offset = 0;
    private final List<Result> results = new ArrayList<>();
    /** Gates to cross in order; back through the start (or through the finish) completes a lap. */
    private final List<BlockPos> route = new ArrayList<>();
    /** Optional separate finish frame for straight routes. */
    private BlockPos finishPos;
    /** Geometry/route identity of the current course; keys results and ghosts. */
    private String activeCourseKey;
    /**
     * Set by invalidateCourse. While it is true, getResults returns nothing; refreshCourseIdentity
     * clears it once a course key can be built. It is persisted so a reload keeps results hidden.
     */
    private boolean courseDirty;
    /** Transient route-marking controller (not persisted — marking ends on reload). */
    private UUID markingPlayer;

    /**
     * Active runs keyed by pilot UUID, so each pilot has at most one run.
     */
    private final java.util.Map<UUID, Progress> runs = new java.util.HashMap<>();
    /**
     * Last position and tick of every piloted vehicle seen, whether or not it is in a run. This
     * lets a pilot without a run have a previous position, so a start crossing can be detected.
     * The maps are pruned every tick to the vehicles seen that tick.
     */
    private final Map<UUID, Vec3> observedVehiclePositions = new HashMap<>();
    private final Map<UUID, Long> observedVehicleTicks = new HashMap<>();

    public RaceStartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RACE_START.get(), pos, state);
    }

    // --- config ------------------------------------------------------------

    public int getLaps() { return laps; }
    public int getColor() { return color; }
    public int getSize() { return size; }
    public int getYaw() { return yaw; }
    public int getPitch() { return pitch; }
    public int getOffset() { return offset; }
    /** First checkpoint of the marked route (a gate), or null for a plain laps start. */
    public BlockPos getFirstRoutePos() { return route.isEmpty() ? null : route.get(0); }
    public BlockPos getFinishPos() { return finishPos; }

    /** Finish centre — the start frame in a lap run, the marked finish frame otherwise. */
    public net.minecraft.world.phys.Vec3 finishCenter() {
        // Uses the same height rule as frameCenter but with no offset shift: for finishPos y=64
        // and size 6, the centre sits at y 64 + 3 + 1 = 68.
        if (finishPos != null)
            return net.minecraft.world.phys.Vec3.atBottomCenterOf(finishPos)
                    .add(0.0, size / 2.0 + 1.0, 0.0);
        return frameCenter();
    }

    /** Direction from the last route gate to the finish frame; the start normal without a finish. */
    public net.minecraft.world.phys.Vec3 finishNormal() {
        // A lap course finishes through the start frame, so its finish normal is the start normal.
        if (finishPos == null) return normalVec();
        // Points from the last gate's centre (the start frame's centre when the route is empty) to
        // the finish centre, so the finish counts when flown away from the last gate.
        Vec3 straight = finishCenter().subtract(
                routeCenterAt(route.isEmpty() ? null : route.get(route.size() - 1)));
        // When the two centres nearly coincide (under 0.001 blocks apart), fall back to the start
        // normal instead of normalising a zero vector.
        if (straight.lengthSqr() < 1.0e-6) return normalVec();
        return straight.normalize();
    }

    private net.minecraft.world.phys.Vec3 normalVec() {
        Vector3f n = normal();
        return new net.minecraft.world.phys.Vec3(n.x, n.y, n.z);
    }

    /**
     * A null position stands for the start frame; a gate block entity supplies its own configured
     * centre; any other block falls back to its block centre.
     */
    private Vec3 routeCenterAt(BlockPos pos) {
        if (pos == null) return frameCenter();
        if (level != null && level.getBlockEntity(pos) instanceof RaceGateBlockEntity gate)
            return gate.center();
        return Vec3.atCenterOf(pos);
    }

    public void setLaps(int n) {
        // Clamped to 1..50, so 0 becomes 1 and 99 becomes 50. An unchanged value returns early, so
        // active runs are not aborted for nothing.
        int value = Math.max(1, Math.min(50, n));
        if (laps == value) return;
        laps = value;
        invalidateCourse();
        sync();
    }

    /** Cycle the frame colour through {@link RaceGateBlockEntity#PALETTE}. */
    public void cycleColor() {
        // A colour missing from the palette leaves idx at 0, so the next colour is PALETTE[1].
        // Colour is not in the course key, so no invalidation happens here.
        int idx = 0;
        for (int i = 0; i < RaceGateBlockEntity.PALETTE.length; i++)
            if (RaceGateBlockEntity.PALETTE[i] == color) { idx = i; break; }
        color = RaceGateBlockEntity.PALETTE[(idx + 1) % RaceGateBlockEntity.PALETTE.length];
        sync();
    }

    public void setSize(int s) {
        // Clamped to 2..15 blocks; an unchanged value returns before runs are aborted.
        int value = Math.max(2, Math.min(15, s));
        if (size == value) return;
        size = value;
        invalidateCourse();
        sync();
    }

    public void adjustYaw(int d) {
        int old = yaw;
        // floorMod keeps yaw within 0..359: 350 + 15 gives 5, and 0 - 10 gives 350. The course is
        // invalidated only on a real change, but sync always runs.
        yaw = Math.floorMod(yaw + d, 360);
        if (yaw != old) invalidateCourse();
        sync();
    }

    public void adjustPitch(int d) {
        int old = pitch;
        // Pitch is clamped, not wrapped: 80 + 15 gives 90.
        pitch = Math.max(-90, Math.min(90, pitch + d));
        if (pitch != old) invalidateCourse();
        sync();
    }

    /** Reverse the frame's normal. */
    public void flipNormal() {
        // With the formulas in normal(), adding 180° to yaw and negating pitch yields exactly the
        // negated vector. The course is always invalidated because the key changes.
        yaw = Math.floorMod(yaw + 180, 360);
        pitch = -pitch;
        invalidateCourse();
        sync();
    }

    public void setOffset(int o) {
        int old = offset;
        // Clamped to 0..12 blocks along the normal.
        offset = Math.max(0, Math.min(12, o));
        if (offset != old) invalidateCourse();
        sync();
    }

    /** Orient the frame's normal along the given face. */
    public void initOrientationFromFacing(Direction face) {
        Vector3f n = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
        // The inverse of normal() for a unit axis: UP gives pitch 90, DOWN gives -90, and
        // horizontal faces give 0.
        pitch = Math.round((float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, n.y)))));
        // atan2(-x, z) inverts normal(): SOUTH (0,0,1) gives 0, WEST (-1,0,0) gives 90, NORTH
        // gives -180, which becomes 180 after floorMod, and EAST gives -90, which becomes 270.
        yaw = Math.round((float) Math.toDegrees(Math.atan2(-n.x, n.z)));
        yaw = Math.floorMod(yaw, 360);
        invalidateCourse();
        sync();
    }

    /**
     * Unit vector (-sin yaw · cos pitch, sin pitch, cos yaw · cos pitch): yaw 0 and pitch 0 point
     * to +Z, yaw 90 points to -X, and pitch 90 points straight up.
     */
    public Vector3f normal() {
        float y = (float) Math.toRadians(yaw);
        float p = (float) Math.toRadians(pitch);
        float horiz = (float) Math.cos(p);
        return new Vector3f((float) (-Math.sin(y) * horiz), (float) Math.sin(p), (float) (Math.cos(y) * horiz));
    }

    /**
     * Horizontally at the block centre, vertically at the block base plus size/2 + 1, then shifted
     * offset blocks along the normal. For block (10,64,20), size 6, yaw 0 and offset 2, the result
     * is (10.5, 68.0, 22.5).
     */
    public Vec3 frameCenter() {
        Vector3f n = normal();
        return new Vec3(
                worldPosition.getX() + 0.5 + n.x * offset,
                worldPosition.getY() + size / 2.0 + 1.0 + n.y * offset,
                worldPosition.getZ() + 0.5 + n.z * offset);
    }

    public int getRouteSize() { return route.size(); }

    /**
     * Empty while the course is dirty. Before any key exists every entry is shown; after that,
     * only entries whose key equals the active one.
     */
    public List<Result> getResults() {
        if (courseDirty) return List.of();
        if (activeCourseKey == null) return List.copyOf(results);
        return results.stream().filter(r -> Objects.equals(activeCourseKey, r.courseKey())).toList();
    }

    public AABB getRenderBoundingBox() { return renderBoundingBox(); }

    /** Union of the drawn frame, the first route gate and the finish frame. */
    public AABB renderBoundingBox() {
        Vec3 c = frameCenter();
        double frameReach = size * 0.75 + Math.abs(offset) + 2.0;
        AABB box = new AABB(c.x - frameReach, c.y - frameReach, c.z - frameReach,
                c.x + frameReach, c.y + frameReach, c.z + frameReach);
        if (!route.isEmpty()) box = box.minmax(new AABB(route.get(0)).inflate(2.0));
        if (finishPos != null) box = box.minmax(new AABB(finishPos).inflate(size * 0.75 + 2.0));
        return box;
    }

    /**
     * Clears entries of every course, not just the active one.
     */
    public void clearResults() {
        results.clear();
        sync();
    }

    // --- route marking ------------------------------------------------------

    /** Start marking a manual course: the previous route and finish are cleared in one go. */
    public void beginMarking(ServerPlayer player) {
        clearRouteIndices();
        route.clear();
        finishPos = null;
        invalidateCourse();
        markingPlayer = player.getUUID();
        runs.clear();
        observedVehiclePositions.clear();
        observedVehicleTicks.clear();
        sync();
        player.sendSystemMessage(Component.translatable("msg.fpv.race_mark_begin"));
    }

    /** Append a gate to the route (dedupes re-clicks on the same gate in a row). */
    public void addGateToRoute(ServerPlayer player, BlockPos gatePos) {
        if (markingPlayer == null || !markingPlayer.equals(player.getUUID())) return;
        if (!route.isEmpty() && route.get(route.size() - 1).equals(gatePos)) return;
        if (!(level.getBlockEntity(gatePos) instanceof RaceGateBlockEntity gate)) return;
        route.add(gatePos);
        invalidateCourse();
        // The route size after the add is this gate's 1-based position.
        gate.setRouteIndex(route.size());   // 1-based route order
        // The first gate links back to the start block.
        gate.setPrevRoutePos(route.size() > 1 ? route.get(route.size() - 2) : worldPosition);
        gate.clearNextRoutePos();           // the tail has no next gate yet
        // The former tail now points forward to the new gate.
        if (route.size() > 1 && level.getBlockEntity(route.get(route.size() - 2))
                instanceof RaceGateBlockEntity prev)
            prev.setNextRoutePos(gatePos);
        sync();
        player.sendSystemMessage(Component.translatable("msg.fpv.race_mark_add", route.size()));
    }

    /** End marking: the marked route stays. */
    public void finishMarking(ServerPlayer player) {
        if (markingPlayer == null || !markingPlayer.equals(player.getUUID())) return;
        markingPlayer = null;
        if (!route.isEmpty() && level.getBlockEntity(route.get(route.size() - 1))
                instanceof RaceGateBlockEntity last)
            last.setNextRoutePos(worldPosition);
        sync();
        player.sendSystemMessage(Component.translatable("msg.fpv.race_mark_done", route.size()));
    }

    /**
     * Replaces the route with a marked one, links each gate to its neighbours and ends
     * marking. A finish at this block means a lap course.
     */
    public void finishMarking(ServerPlayer player, List<BlockPos> markedRoute, BlockPos markedFinishPos) {
        clearRouteIndices();
        route.clear();
        route.addAll(markedRoute);
        finishPos = markedFinishPos.equals(worldPosition) ? null : markedFinishPos;
        invalidateCourse();
        for (int i = 0; i < route.size(); i++)
            if (level.getBlockEntity(route.get(i)) instanceof RaceGateBlockEntity gate) {
                gate.setRouteIndex(i + 1);
                gate.setPrevRoutePos(i > 0 ? route.get(i - 1) : worldPosition);
                // The last gate points to the finish frame on a straight course, or back to the
                // start block on a lap course.
                BlockPos next = i + 1 < route.size() ? route.get(i + 1)
                        : finishPos != null ? finishPos : worldPosition;
                gate.setNextRoutePos(next);
            }
        markingPlayer = null;
        runs.clear();
        observedVehiclePositions.clear();
        observedVehicleTicks.clear();
        sync();
        player.sendSystemMessage(Component.translatable("msg.fpv.race_mark_done", route.size()));
    }

    public boolean isMarkedBy(ServerPlayer player) {
        return markingPlayer != null && markingPlayer.equals(player.getUUID());
    }

    /** Atomically installs a generated lap course; fails if any gate is unloaded or missing. */
    public boolean installGeneratedRoute(List<BlockPos> generatedRoute, int generatedLaps,
                                         int generatedSize, int generatedYaw) {
        if (!(level instanceof ServerLevel) || generatedRoute.isEmpty()
                || generatedRoute.stream().distinct().count() != generatedRoute.size()) return false;
        List<RaceGateBlockEntity> gates = new ArrayList<>(generatedRoute.size());
        for (BlockPos pos : generatedRoute) {
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof RaceGateBlockEntity g))
                return false;
            gates.add(g);
        }

        clearRouteIndices();
        route.clear();
        route.addAll(generatedRoute);
        finishPos = null;
        laps = Math.max(1, Math.min(50, generatedLaps));
        size = Math.max(2, Math.min(15, generatedSize));
        yaw = Math.floorMod(generatedYaw, 360);
        pitch = 0;
        offset = 0;
        markingPlayer = null;
        invalidateCourse();
        for (int i = 0; i < gates.size(); i++) {
            RaceGateBlockEntity gate = gates.get(i);
            gate.setRouteIndex(i + 1);
            gate.setPrevRoutePos(i == 0 ? worldPosition : generatedRoute.get(i - 1));
            gate.setNextRoutePos(i + 1 < gates.size() ? generatedRoute.get(i + 1) : worldPosition);
        }
        sync();
        return true;
    }

    /**
     * Gates in unloaded chunks are skipped and keep their old index and links.
     */
    private void clearRouteIndices() {
        if (level == null) return;
        for (BlockPos p : route)
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof RaceGateBlockEntity g) {
                g.setRouteIndex(0);
                g.clearPrevRoutePos();
                g.clearNextRoutePos();
            }
    }

    // --- server tick ---------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, RaceStartBlockEntity be) {
        // Casts to ServerLevel, so this ticker must only be registered on the server side.
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        // Returns false while any route gate is unloaded or missing; new runs cannot start then,
        // but existing runs keep going.
        boolean courseReady = refreshCourseIdentity(level);
        cleanupRuns(level);
        Vec3 startCenter = frameCenter();
        Vector3f startNormal = normal().normalize();
        Vec3 finishCenter = finishCenter();
        // Vec3.ZERO is never used, because finishNormal is only read when finishPos is set.
        Vec3 finishNormal = finishPos != null ? finishNormal() : Vec3.ZERO;

        // vehicles near the course, plus any vehicle of an active run wherever it is
        AABB box = courseBounds().inflate(TRACK_MARGIN);
        Map<UUID, Entity> vehicles = new LinkedHashMap<>();
        for (Entity vehicle : level.getEntitiesOfClass(Entity.class, box,
                e -> e instanceof DroneEntity || e instanceof PlaneEntity))
            vehicles.put(vehicle.getUUID(), vehicle);
        // Vehicles already in a run are added by UUID even outside the scan box, so leaving the
        // area does not freeze the run. The map de-duplicates vehicles found both ways.
        for (Progress progress : runs.values()) {
            Entity vehicle = level.getEntity(progress.vehicleId);
            if (vehicle != null) vehicles.put(vehicle.getUUID(), vehicle);
        }

        for (Entity v : vehicles.values()) {
            ServerPlayer pilot = pilotOf(v);
            // Unpiloted vehicles get no observation entry, so when they gain a pilot their first
            // tick only observes.
            if (pilot == null) continue;
            Progress prog = runs.get(pilot.getUUID());
            Vec3 current = v.position();
            // A previous position counts only if the vehicle was observed exactly one tick ago;
            // any gap yields null, so a teleport or a re-entry cannot be treated as a flight
            // through a plane.
            Vec3 previous = observedVehicleTicks.getOrDefault(v.getUUID(), Long.MIN_VALUE) == level.getGameTime() - 1
                    ? observedVehiclePositions.get(v.getUUID()) : null;
            if (prog != null) {
                // A pilot on a different vehicle than the run started with loses the run.
                if (!v.getUUID().equals(prog.vehicleId)) {
                    abortRun(pilot, prog, false);
                    prog = null;
                } else previous = prog.previousPositionTick == level.getGameTime() - 1 ? prog.previousPosition : null;
            }
            // Here the path would have no start point, so only the current position is stored.
            if (previous == null) {
                // First tick in this area is never a crossing: entry/re-entry observes state.
                observedVehiclePositions.put(v.getUUID(), current);
                observedVehicleTicks.put(v.getUUID(), level.getGameTime());
                if (prog != null) { prog.previousPosition = current; prog.previousPositionTick = level.getGameTime(); }
                continue;
            }
            // A gate broken during a run aborts it with a message; the position is still recorded,
            // so the next tick has a valid previous point.
            if (prog != null && hasMissingLoadedGate(level)) {
                abortRun(pilot, prog, true);
                observedVehiclePositions.put(v.getUUID(), current);
                observedVehicleTicks.put(v.getUUID(), level.getGameTime());
                continue;
            }

            // previous position, drone substeps and current position form one piecewise path.
            List<Vec3> path = flownPath(v, previous, current);
            // Fraction along the whole path where the start plane is crossed along its normal
            // within the aperture, or NaN if it is not crossed.
            double startCrossing = crossing(path, startCenter, startNormal, size / 2.0);
            boolean startedNow = false;
            // A run starts only with no active run, a built course key, a non-empty route and no
            // broken gate; a start block without gates never times anything.
            if (prog == null && courseReady && !route.isEmpty() && !Double.isNaN(startCrossing)
                    && !hasMissingLoadedGate(level)) {
                startRun(level, pilot, v, previous);
                prog = runs.get(pilot.getUUID());
                startedNow = true;
            }

            if (prog != null) {
                // On a straight course a fresh run counts only gates crossed after the start
                // crossing, while an ongoing run uses -1 so the whole path counts.
                if (finishPos != null) {
                    double finishCrossing = crossing(path, finishCenter, finishNormal, size / 2.0);
                    processStraightSegment(level, pilot, prog, v, path,
                            startedNow ? startCrossing : -1.0, finishCrossing);
                } else if (startedNow) {
                    advanceGates(level, pilot, prog, path, startCrossing, 1.0);
                } else {
                    processLapSegment(level, pilot, prog, v, path, startCrossing);
                }

                // Re-read, because the calls above may have aborted, finished or restarted the
                // run.
                prog = runs.get(pilot.getUUID());
                if (prog != null) {
                    prog.previousPosition = current;
                    prog.previousPositionTick = level.getGameTime();
                    pushHud(pilot, prog, false);
                }
                // At most 6000 frames are kept, which is 5 minutes at 50 ms per tick.
                if (prog != null && prog.frames.size() < 6000)
                    prog.frames.add(captureFrame(v));
            }
            // Observation is updated for every piloted vehicle, in a run or not, so a start
            // crossing can be detected on its next move.
            observedVehiclePositions.put(v.getUUID(), current);
            observedVehicleTicks.put(v.getUUID(), level.getGameTime());
        }
        // Forgets vehicles not gathered this tick, so a vehicle that returns later starts with an
        // observation-only tick.
        observedVehiclePositions.keySet().retainAll(vehicles.keySet());
        observedVehicleTicks.keySet().retainAll(vehicles.keySet());
    }

    /**
     * Handles the order within one tick on a lap course: first the gates before the start crossing
     * (or along the whole path), then the start crossing, then the gates after it on the possibly
     * new progress. If the path hits the last gate at 0.3 and the start at 0.6, the lap closes at
     * 0.6 and gates beyond 0.6 count toward the next lap.
     */
    private void processLapSegment(ServerLevel level, ServerPlayer pilot, Progress prog,
                                   Entity vehicle, List<Vec3> path, double startCrossing) {
        double beforeStart = Double.isNaN(startCrossing) ? 1.0 : startCrossing;
        // False means the run was aborted while checking gates.
        if (!advanceGates(level, pilot, prog, path, -1.0, beforeStart)) return;
        if (Double.isNaN(startCrossing)) return;
        // path.get(0) is the previous position, which a restart keeps as the run's previous point.
        onCrossStart(level, pilot, prog, vehicle, path.get(0));
        Progress currentProgress = runs.get(pilot.getUUID());
        if (currentProgress != null) advanceGates(level, pilot, currentProgress, path,
                startCrossing, 1.0);
    }

    /**
     * A finish crossing is ignored if it is absent or lies at or before segmentStart, for example
     * a finish plane hit before the start plane in the tick the run began; then only gates are
     * checked. Otherwise gates up to the finish are checked, then the finish, then the leftover
     * gates if the run is still active.
     */
    private void processStraightSegment(ServerLevel level, ServerPlayer pilot, Progress prog,
                                        Entity vehicle, List<Vec3> path,
                                        double segmentStart, double finishCrossing) {
        if (Double.isNaN(finishCrossing) || finishCrossing <= segmentStart) {
            advanceGates(level, pilot, prog, path, segmentStart, 1.0);
            return;
        }
        if (!advanceGates(level, pilot, prog, path, segmentStart, finishCrossing)) return;
        onCrossFinish(level, pilot, prog, vehicle);
        Progress currentProgress = runs.get(pilot.getUUID());
        if (currentProgress != null)
            advanceGates(level, pilot, currentProgress, path, finishCrossing, 1.0);
    }

    /**
     * Walks the route from nextGate. Each gate must be hit strictly after the previous hit (the
     * cursor) and no later than through, with a 1e-9 tolerance. With after -1 and through 1, gate
     * 0 at 0.2 advances, but gate 1 at 0.1 stops the walk, because order along the path is
     * enforced. An unloaded next gate just stops the walk; a missing one aborts the run. The
     * result tells whether this progress is still the pilot's current run.
     */
    private boolean advanceGates(ServerLevel level, ServerPlayer pilot, Progress prog,
                                 List<Vec3> path, double after, double through) {
        double cursor = after;
        while (prog.nextGate < route.size()) {
            BlockPos gatePos = route.get(prog.nextGate);
            if (!level.isLoaded(gatePos)) return true;
            RaceGateBlockEntity gate = gateAt(level, gatePos);
            if (gate == null) { abortRun(pilot, prog, true); return false; }
            double hit = gateCrossing(path, gate.center(), gate.normal(), gate.getSize() / 2.0);
            if (Double.isNaN(hit) || hit <= cursor + 1.0e-9 || hit > through + 1.0e-9) break;
            prog.nextGate++;
            cursor = hit;
        }
        return runs.get(pilot.getUUID()) == prog;
    }

    /**
     * Gates in unloaded chunks are not counted as missing.
     */
    private boolean hasMissingLoadedGate(ServerLevel level) {
        for (BlockPos gatePos : route)
            if (level.isLoaded(gatePos) && gateAt(level, gatePos) == null) return true;
        return false;
    }

    /**
     * remove(key, value) succeeds only if this exact progress is still current, so a second abort
     * of the same run sends nothing. On success the pilot gets a RaceTimerPacket with lap 0 and
     * time -1.
     */
    private void abortRun(ServerPlayer pilot, Progress prog, boolean missingGate) {
        if (!runs.remove(pilot.getUUID(), prog)) return;
        if (missingGate)
            pilot.sendSystemMessage(Component.translatable("msg.fpv.race_invalid_gate"));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pilot,
                new org.zenremex.fpv.network.RaceTimerPacket(0, totalLaps(), prog.startTime,
                        prog.nextGate, route.size(), -1));
    }

    private static double crossing(List<Vec3> path, Vec3 center, Vector3f normal, double halfAperture) {
        return crossing(path, center, new Vec3(normal.x, normal.y, normal.z), halfAperture);
    }

    /** Route gates may be crossed from either configured face. */
    private static double gateCrossing(List<Vec3> path, Vec3 center, Vector3f normal,
                                       double halfAperture) {
        double forward = crossing(path, center, normal, halfAperture);
        double backward = crossing(path, center, new Vector3f(normal).negate(), halfAperture);
        if (Double.isNaN(forward)) return backward;
        if (Double.isNaN(backward)) return forward;
        return Math.min(forward, backward);
    }

    /**
     * Returns the first segment with a hit, turned into a whole-path fraction (i + t) / segments:
     * t = 0.5 on the second of four segments gives 0.375. A path of fewer than two points (a
     * vehicle that did not move) yields NaN.
     */
    private static double crossing(List<Vec3> path, Vec3 center, Vec3 normal, double halfAperture) {
        int segments = path.size() - 1;
        if (segments < 1) return Double.NaN;
        for (int i = 0; i < segments; i++) {
            Vec3 from = path.get(i), to = path.get(i + 1);
            double t = RacePlaneCrossing.crossingParameter(from.x, from.y, from.z,
                    to.x, to.y, to.z, center.x, center.y, center.z,
                    normal.x, normal.y, normal.z, halfAperture);
            if (!Double.isNaN(t)) return (i + t) / segments;
        }
        return Double.NaN;
    }

    /**
     * Path flown this tick: the previous position, a drone's recorded substeps and the
     * current position, without consecutive duplicate points.
     */
    private static List<Vec3> flownPath(Entity vehicle, Vec3 previous, Vec3 current) {
        List<Vec3> path = new ArrayList<>();
        path.add(previous);
        if (vehicle instanceof DroneEntity drone)
            for (Vec3 point : drone.lastTickPath())
                if (!point.equals(path.get(path.size() - 1))) path.add(point);
        if (!current.equals(path.get(path.size() - 1))) path.add(current);
        return path;
    }

    /**
     * With every gate passed, the start crossing either finishes the run (on lap >= laps) or
     * begins the next lap. For laps 3, it moves lap 1 to 2 and finishes on lap 3. With gates
     * missing, the run restarts with a new start time and lap 1.
     */
    private void onCrossStart(ServerLevel level, ServerPlayer pilot, Progress prog,
                              Entity vehicle, Vec3 previousPosition) {
        if (finishPos != null) return; // straight: only the finish frame ends the run
        if (prog.nextGate >= route.size()) {
            if (prog.lap >= laps) {
                finishRun(level, pilot, prog, laps, vehicle);
            } else {
                prog.lap++;
                prog.nextGate = 0;
                pilot.sendSystemMessage(Component.translatable("msg.fpv.race_lap", prog.lap, laps));
                pushHud(pilot, prog, true);
            }
        } else {
            // gates missed this lap → crossing the start again restarts the run
            startRun(level, pilot, vehicle, previousPosition);
        }
    }

    /**
     * A straight run is recorded as a single lap; crossing the finish with gates missing leaves
     * the run active.
     */
    private void onCrossFinish(ServerLevel level, ServerPlayer pilot, Progress prog, Entity vehicle) {
        if (prog.nextGate >= route.size()) finishRun(level, pilot, prog, 1, vehicle);
        // else: gates missed → ignore (re-cross to finish)
    }

    /**
     * The final vehicle pose is appended before the ghost is built. The run is removed before the
     * timer packet, which reports every gate passed and the elapsed time.
     */
    private void finishRun(ServerLevel level, ServerPlayer pilot, Progress prog,
                           int resultLaps, Entity vehicle) {
        int time = (int) (level.getGameTime() - prog.startTime);
        appendFinalFrame(prog, vehicle);
        recordResult(new Result(pilot.getName().getString(), pilot.getUUID(), time,
                resultLaps, prog.courseKey));
        saveGhostIfRecord(level, pilot, prog, time);
        runs.remove(pilot.getUUID());
        pilot.sendSystemMessage(Component.translatable("msg.fpv.race_finish", formatTime(time)));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pilot,
                new org.zenremex.fpv.network.RaceTimerPacket(0, totalLaps(), prog.startTime,
                        route.size(), route.size(), time));
    }

    /**
     * Replaces any existing progress for this pilot. The given position is stamped as last tick's,
     * so it counts as a valid previous point. Ghost data is sent with the same start time as the
     * run.
     */
    private void startRun(ServerLevel level, ServerPlayer pilot, Entity vehicle,
                          Vec3 previousPosition) {
        Progress p = new Progress();
        p.startTime = level.getGameTime();
        p.lap = 1;
        p.nextGate = 0;
        p.vehicleId = vehicle.getUUID();
        p.previousPosition = previousPosition;
        p.previousPositionTick = level.getGameTime() - 1;
        p.modelType = modelTypeOf(vehicle);
        p.courseKey = activeCourseKey;
        runs.put(pilot.getUUID(), p);
        pilot.sendSystemMessage(finishPos != null
                ? Component.translatable("msg.fpv.race_start_straight")
                : Component.translatable("msg.fpv.race_start", laps));
        pushHud(pilot, p, true);
        sendGhosts(level, pilot, p.startTime);
    }

    /**
     * At the 6000-frame cap the last frame is overwritten, so the recording always ends at the
     * finishing pose.
     */
    private void appendFinalFrame(Progress progress, Entity vehicle) {
        GhostFrame frame = captureFrame(vehicle);
        if (progress.frames.size() < 6000) progress.frames.add(frame);
        else if (!progress.frames.isEmpty())
            progress.frames.set(progress.frames.size() - 1, frame);
    }

    /**
     * Aborts every run (online pilots get the abort packet, offline ones are just removed) and
     * forgets all observations, so no crossing can span a course change. activeCourseKey is left
     * alone; refreshCourseIdentity replaces it on the next tick.
     */
    private void invalidateCourse() {
        courseDirty = true;
        if (level instanceof ServerLevel serverLevel) {
            for (java.util.Map.Entry<UUID, Progress> entry : java.util.List.copyOf(runs.entrySet())) {
                ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) abortRun(player, entry.getValue(), false);
                else runs.remove(entry.getKey(), entry.getValue());
            }
            observedVehiclePositions.clear();
            observedVehicleTicks.clear();
        } else {
            runs.clear();
        }
    }

    /**
     * A null key (any gate unloaded or missing) returns false and leaves courseDirty set. The
     * first key is adopted and stamped onto entries that have none. A different key aborts runs
     * and clears the whole board. A dirty flag with an unchanged key, such as yaw changed and then
     * changed back, is cleared, so the old results show again.
     */
    private boolean refreshCourseIdentity(ServerLevel level) {
        String key = courseKey(level);
        if (key == null) return false;
        if (activeCourseKey == null) {
            activeCourseKey = key;
            for (int i = 0; i < results.size(); i++) {
                Result result = results.get(i);
                if (result.courseKey() == null)
                    results.set(i, new Result(result.player(), result.playerId(), result.timeTicks(),
                            result.laps(), key));
            }
            courseDirty = false;
            sync();
        } else if (!activeCourseKey.equals(key)) {
            invalidateCourse();
            activeCourseKey = key;
            results.clear();
            courseDirty = false;
            sync();
        }
        if (courseDirty) {
            courseDirty = false;
            sync();
        }
        return true;
    }

    /**
     * A run stays only while its pilot and vehicle both exist and are alive, that pilot still
     * controls that vehicle, under 6000 ticks have passed and its course key is still active.
     * Iterating over a copy lets abortRun remove entries during the loop.
     */
    private void cleanupRuns(ServerLevel level) {
        long now = level.getGameTime();
        for (java.util.Map.Entry<UUID, Progress> entry : java.util.List.copyOf(runs.entrySet())) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            Entity vehicle = level.getEntity(entry.getValue().vehicleId);
            ServerPlayer currentPilot = vehicle != null ? pilotOf(vehicle) : null;
            boolean valid = player != null && !player.isRemoved() && player.isAlive()
                    && vehicle != null && !vehicle.isRemoved() && vehicle.isAlive()
                    && currentPilot != null
                    && currentPilot.getUUID().equals(player.getUUID())
                    && now - entry.getValue().startTime <= 6000L;
            if (!valid || !Objects.equals(entry.getValue().courseKey, activeCourseKey)) {
                if (player != null) abortRun(player, entry.getValue(), false);
                else runs.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Concatenates the dimension, the start geometry, the lap count (1 for straight), each gate's
     * geometry, and the finish position or "start", plus the exact bits of the finish normal.
     * Colour is excluded, so recolouring keeps results. Any unloaded or missing gate makes the
     * whole key null.
     */
    private String courseKey(ServerLevel level) {
        StringBuilder sb = new StringBuilder(level.dimension().identifier().toString());
        appendGeometry(sb, worldPosition, size, yaw, pitch, offset);
        sb.append("|laps=").append(totalLaps());
        for (BlockPos p : route) {
            RaceGateBlockEntity gate = gateAt(level, p);
            if (gate == null) return null;
            appendGeometry(sb, p, gate.getSize(), gate.getYaw(), gate.getPitch(), gate.getOffset());
        }
        sb.append("|finish=").append(finishPos != null ? finishPos.asLong() : "start");
        if (finishPos != null) {
            Vec3 finishNormal = finishNormal();
            sb.append(':').append(Double.doubleToLongBits(finishNormal.x))
                    .append(':').append(Double.doubleToLongBits(finishNormal.y))
                    .append(':').append(Double.doubleToLongBits(finishNormal.z));
        }
        return sb.toString();
    }

    /**
     * Adds one segment such as "|<packed pos>:6:0:0:0" for position, size, yaw, pitch and offset.
     */
    private static void appendGeometry(StringBuilder sb, BlockPos pos, int size, int yaw, int pitch, int offset) {
        sb.append('|').append(pos.asLong()).append(':').append(size)
                .append(':').append(yaw).append(':').append(pitch).append(':').append(offset);
    }

    /**
     * The specific drone types are checked before the general ones; any other vehicle is type 0.
     */
    private static int modelTypeOf(Entity v) {
        if (v instanceof org.zenremex.fpv.entity.TinyWhoopDroneEntity) return 1;
        if (v instanceof org.zenremex.fpv.entity.CinewhoopDroneEntity) return 2;
        if (v instanceof org.zenremex.fpv.entity.PlaneEntity) return 3;
        return 0;
    }

    /**
     * Any entity that is neither a drone nor a plane records zero roll and throttle.
     */
    private static GhostFrame captureFrame(Entity v) {
        float roll = 0, throttle = 0;
        if (v instanceof DroneEntity d) { roll = d.getSyncedRoll(); throttle = d.getVisualThrottle(); }
        else if (v instanceof org.zenremex.fpv.entity.PlaneEntity p) { roll = p.getSyncedRoll(); throttle = p.getVisualThrottle(); }
        return new GhostFrame(v.getX(), v.getY(), v.getZ(), v.getYRot(), v.getXRot(), roll, throttle);
    }

    /**
     * submit returns bit flags; an overall record takes precedence over a personal best, so at
     * most one message is sent.
     */
    private void saveGhostIfRecord(ServerLevel level, ServerPlayer pilot, Progress prog, int time) {
        if (prog.frames.isEmpty()) return;
        org.zenremex.fpv.race.GhostRecording rec = org.zenremex.fpv.race.GhostRecording.of(
                pilot.getName().getString(), pilot.getUUID(), time, prog.modelType, prog.frames);
        int r = org.zenremex.fpv.race.GhostSavedData.get(level).submit(prog.courseKey, pilot.getUUID(), rec);
        // bit 2: overall record, bit 1: personal best
        if ((r & 2) != 0)
            pilot.sendSystemMessage(Component.translatable("msg.fpv.race_record_overall"));
        else if ((r & 1) != 0)
            pilot.sendSystemMessage(Component.translatable("msg.fpv.race_record_personal"));
    }

    /**
     * When the personal and overall bests are the same recording, the overall one is sent as null
     * and the flag is set, so the recording is not duplicated.
     */
    private void sendGhosts(ServerLevel level, ServerPlayer pilot, long startTime) {
        String key = activeCourseKey;
        org.zenremex.fpv.race.GhostSavedData data = org.zenremex.fpv.race.GhostSavedData.get(level);
        org.zenremex.fpv.race.GhostRecording personal = data.personalBest(key, pilot.getUUID());
        org.zenremex.fpv.race.GhostRecording overall = data.overallBest(key);
        boolean same = personal != null && personal.sameRecording(overall);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pilot,
                new org.zenremex.fpv.network.GhostDataPacket(
                        startTime, same, personal, same ? null : overall));
    }

    /**
     * Covers only block positions (start, gates, finish), not frame extents or offsets; the
     * TRACK_MARGIN inflation in tick covers what lies beyond them.
     */
    private AABB courseBounds() {
        int minX = worldPosition.getX(), minY = worldPosition.getY(), minZ = worldPosition.getZ();
        int maxX = minX + 1, maxY = minY + 1, maxZ = minZ + 1;
        for (BlockPos p : route) {
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX() + 1); maxY = Math.max(maxY, p.getY() + 1);
            maxZ = Math.max(maxZ, p.getZ() + 1);
        }
        if (finishPos != null) {
            minX = Math.min(minX, finishPos.getX()); minY = Math.min(minY, finishPos.getY());
            minZ = Math.min(minZ, finishPos.getZ());
            maxX = Math.max(maxX, finishPos.getX() + 1); maxY = Math.max(maxY, finishPos.getY() + 1);
            maxZ = Math.max(maxZ, finishPos.getZ() + 1);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** A marked straight race is one point-to-point segment; laps must not multiply it. */
    private int totalLaps() { return finishPos != null ? 1 : laps; }

    /**
     * Without force, a packet is sent only when the lap or the next gate changed since the last
     * send.
     */
    private void pushHud(ServerPlayer pilot, Progress prog, boolean force) {
        if (!force && prog.lastSentLap == prog.lap && prog.lastSentGate == prog.nextGate) return;
        prog.lastSentLap = prog.lap;
        prog.lastSentGate = prog.nextGate;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(pilot,
                new org.zenremex.fpv.network.RaceTimerPacket(prog.lap, totalLaps(), prog.startTime,
                        prog.nextGate, route.size(), -1));
    }

    /**
     * Keeps one entry per player per course: an equal or slower time is ignored, and a faster one
     * replaces the old entry. The sort is stable, so among equal times the older entry stays
     * ahead. Trimming may drop the new entry itself if it is the 16th.
     */
    private void recordResult(Result r) {
        Result previous = results.stream()
                .filter(existing -> java.util.Objects.equals(existing.courseKey(), r.courseKey()))
                .filter(existing -> samePlayer(existing, r)).findFirst().orElse(null);
        if (previous != null && previous.timeTicks() <= r.timeTicks()) return;
        if (previous != null) results.remove(previous);
        results.add(r);
        results.sort((a, b) -> Integer.compare(a.timeTicks(), b.timeTicks()));
        while (results.size() > MAX_RESULTS) results.remove(results.size() - 1);
        sync();
    }

    /**
     * Compares UUIDs when both entries have one, and otherwise falls back to comparing display
     * names.
     */
    private static boolean samePlayer(Result a, Result b) {
        if (a.playerId() != null && b.playerId() != null) return a.playerId().equals(b.playerId());
        return a.player().equals(b.player());
    }

    /** The gate BE at pos, or null if unloaded/missing. */
    private static RaceGateBlockEntity gateAt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos) instanceof RaceGateBlockEntity g ? g : null;
    }

    /**
     * A drone reports its race pilot itself; a plane counts only when its controlling passenger is
     * a server player.
     */
    private static ServerPlayer pilotOf(Entity v) {
        if (v instanceof org.zenremex.fpv.entity.DroneEntity d) return d.getRacePilot();
        if (v instanceof org.zenremex.fpv.entity.PlaneEntity p && p.getControllingPassenger() instanceof ServerPlayer sp)
            return sp;
        return null;
    }

    /**
     * At 50 ms per tick, 1234 ticks become 61700 ms, which formats as "1:01.700".
     */
    public static String formatTime(int ticks) {
        int ms = ticks * 50;
        int min = ms / 60000;
        int sec = (ms / 1000) % 60;
        int frac = ms % 1000;
        return String.format("%d:%02d.%03d", min, sec, frac);
    }

    // --- sync / persistence ----------------------------------------------------

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * A missing lap count reads as 0 and becomes 1, with no upper clamp here. Size is clamped, but
     * yaw, pitch and offset are taken as stored. Result fields that are missing become "", a null
     * id, time 0, laps 0 and a null course key. Runs and marking are not persisted.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        laps = Math.max(1, input.getIntOr("Laps", 0));
        color = input.getIntOr("Color", color);
        size = Math.max(2, Math.min(15, input.getIntOr("Size", size)));
        yaw = input.getIntOr("Yaw", yaw);
        pitch = input.getIntOr("Pitch", pitch);
        offset = input.getIntOr("Offset", offset);
        results.clear();
        for (ValueInput c : input.childrenListOrEmpty("Results"))
            results.add(new Result(c.getStringOr("Player", ""), c.read("PlayerId", net.minecraft.core.UUIDUtil.CODEC).orElse(null), c.getIntOr("Time", 0), c.getIntOr("Laps", 0), c.getString("CourseKey").orElse(null)));
        route.clear();
        input.listOrEmpty("Route", Codec.LONG).forEach(p -> route.add(BlockPos.of(p)));
        finishPos = input.getLong("FinishPos").map(BlockPos::of).orElse(null);
        activeCourseKey = input.getString("CourseKey").orElse(null);
        courseDirty = input.getBooleanOr("CourseDirty", false);
    }

    /**
     * The course key is written only when present, so loading yields null again; the player id is
     * stored as nullable.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Laps", laps);
        output.putInt("Color", color);
        output.putInt("Size", size);
        output.putInt("Yaw", yaw);
        output.putInt("Pitch", pitch);
        output.putInt("Offset", offset);
        var list = output.childrenList("Results");
        for (Result r : results) {
            var c = list.addChild();
            c.putString("Player", r.player());
            c.storeNullable("PlayerId", net.minecraft.core.UUIDUtil.CODEC, r.playerId());
            c.putInt("Time", r.timeTicks());
            c.putInt("Laps", r.laps());
            if (r.courseKey() != null) c.putString("CourseKey", r.courseKey());
        }
        var routeList = output.list("Route", Codec.LONG);
        for (BlockPos p : route) routeList.add(p.asLong());
        if (finishPos != null) output.putLong("FinishPos", finishPos.asLong());
        if (activeCourseKey != null) output.putString("CourseKey", activeCourseKey);
        output.putBoolean("CourseDirty", courseDirty);
    }

    /**
     * Sends the full saved state to clients, including results and route.
     */
    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
