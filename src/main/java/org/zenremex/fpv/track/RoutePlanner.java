/*
 * Plans a closed ring made of a start node and its gates around a jittered centre, driven by a
 * seeded SplittableRandom and terrain probes. Each attempt builds a candidate and rejects it on
 * unsafe ground, an uneven start area, a blocked anchor, a blocked clearance sphere, too steep a
 * slope or an obstructed segment, and the first candidate that passes is returned. Every terrain
 * probe is counted by a BudgetTerrain, and running out ends planning with an empty result. The
 * same seed, profile and terrain always give the same plan.
 */
package org.zenremex.fpv.track;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SplittableRandom;

public final class RoutePlanner {
    /**
     * This is the probe limit used by the overload that takes no budget.
     */
    public static final int DEFAULT_TERRAIN_CHECK_BUDGET = 250_000;

    public interface Terrain {
        Surface surface(int x, int z);

        boolean isClear(int x, int y, int z);

        boolean canPlaceAnchor(int x, int y, int z);
    }

    /**
     * y is the height of the ground block itself, not the free block above it.
     */
    public record Surface(int y, boolean safe) {}
    public record Point(int x, int y, int z) {}
    public record Center(double x, double y, double z) {}
    /**
     * yaw is in whole degrees, 0..359, and points toward the next node in the ring.
     */
    public record Node(Point anchor, Center center, int yaw) {}

    public record PlacementPlan(Node start, List<Node> gates) {
        public PlacementPlan {
            // The list is copied because callers pass a subList view of a mutable list.
            gates = List.copyOf(gates);
        }
    }

    public Optional<PlacementPlan> plan(
            long seed,
            int originX,
            int originZ,
            TrackProfile profile,
            Terrain terrain) {
        return plan(seed, originX, originZ, profile, terrain, DEFAULT_TERRAIN_CHECK_BUDGET);
    }

    public Optional<PlacementPlan> plan(
            long seed,
            int originX,
            int originZ,
            TrackProfile profile,
            Terrain terrain,
            int terrainCheckBudget) {
        // A budget of zero or less returns empty without reading any terrain.
        if (terrainCheckBudget <= 0) {
            return Optional.empty();
        }
        BudgetTerrain budgetTerrain = new BudgetTerrain(terrain, terrainCheckBudget);
        // Each attempt takes a split child stream. However many values a rejected candidate draws,
        // the next attempt's centre and rotation do not change.
        SplittableRandom random = new SplittableRandom(seed);
        try {
            for (int attempt = 0; attempt < profile.candidateAttempts(); attempt++) {
                // For radius 30 the shift is 10, and the centre moves by -10..10 on each axis,
                // because nextInt's upper bound is exclusive. Radii below 3 still allow a shift of
                // 1.
                int shift = Math.max(1, profile.radius() / 3);
                int centerX = originX + random.nextInt(-shift, shift + 1);
                int centerZ = originZ + random.nextInt(-shift, shift + 1);
                double rotation = random.nextDouble(Math.PI * 2.0);
                Optional<PlacementPlan> candidate = candidate(
                        random.split(), centerX, centerZ, rotation, profile, budgetTerrain);
                if (candidate.isPresent()) {
                    return candidate;
                }
            }
        } catch (BudgetExceeded ignored) {
            // The budget ran out partway through, so all remaining attempts are abandoned.
            return Optional.empty();
        }
        return Optional.empty();
    }

    /** A value in (-j, j); a jitter of 0, which a profile may set, gives 0. */
    private static double jitter(SplittableRandom random, double j) {
        return j > 0 ? random.nextDouble(-j, j) : 0;
    }

    private Optional<PlacementPlan> candidate(
            SplittableRandom random,
            int centerX,
            int centerZ,
            double rotation,
            TrackProfile profile,
            Terrain terrain) {
        // The count includes the start, which is index 0, followed by the gates in ring order.
        int count = profile.gateCount() + 1;
        List<Point> horizontal = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly around the circle before jitter. For example, 4 gates give
            // 5 points 72 degrees apart.
            double angle = rotation + (Math.PI * 2.0 * i / count)
                    + jitter(random, profile.angularJitter());
            double radius = profile.radius()
                    * (1.0 + jitter(random, profile.radialJitter()));
            // Only x and z of these points are read later; heights come from the surface samples.
            horizontal.add(new Point(
                    centerX + (int) Math.round(Math.cos(angle) * radius),
                    0,
                    centerZ + (int) Math.round(Math.sin(angle) * radius)));
        }

        List<Surface> surfaces = new ArrayList<>(count);
        for (Point point : horizontal) {
            Surface surface = terrain.surface(point.x(), point.z());
            // Any unsafe ground under the start or a gate rejects the whole candidate.
            if (!surface.safe()) {
                return Optional.empty();
            }
            surfaces.add(surface);
        }
        if (!safeStart(horizontal.get(0), surfaces.get(0), profile, terrain)) {
            return Optional.empty();
        }

        List<Node> nodes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Point point = horizontal.get(i);
            Surface surface = surfaces.get(i);
            // The modulo makes the last gate face the start, which closes the loop.
            Point next = horizontal.get((i + 1) % count);
            int yaw = yaw(point, next);
            int anchorY;
            if (i == 0) {
                // The start block sits directly on the ground.
                anchorY = surface.y() + 1;
            } else {
                // Gate center = groundY + height, with the center half a gate above the floor.
                double centerY = surface.y() + profile.height();
                // For groundY 64, height 6 and gateSize 3, centerY is 70 and anchorY is floor(70 -
                // 1 - 1.5) = 67. The recomputed centre below is then 69.5.
                anchorY = (int) Math.floor(centerY - 1.0 - profile.gateSize() / 2.0);
            }
            if (!terrain.canPlaceAnchor(point.x(), anchorY, point.z())) {
                return Optional.empty();
            }
            // The centre is the middle of the anchor column, one block above the anchor plus half
            // the gate size. The start node uses the same formula on top of its ground-level
            // anchor.
            Center center = new Center(
                    point.x() + 0.5,
                    anchorY + 1.0 + profile.gateSize() / 2.0,
                    point.z() + 0.5);
            if (!clearSphere(center, profile.clearanceRadius(), terrain)) {
                return Optional.empty();
            }
            nodes.add(new Node(new Point(point.x(), anchorY, point.z()), center, yaw));
        }

        for (int i = 0; i < count; i++) {
            Center from = nodes.get(i).center();
            Center to = nodes.get((i + 1) % count).center();
            double horizontalDistance = Math.hypot(to.x() - from.x(), to.z() - from.z());
            // The slope uses ground heights, not gate centres. A 6-block rise over 30 blocks gives
            // 0.2, which is compared with maxSlope. A horizontal gap under 1 block is rejected
            // outright, which also avoids dividing by zero.
            if (horizontalDistance < 1.0
                    || Math.abs(surfaces.get((i + 1) % count).y() - surfaces.get(i).y())
                    / horizontalDistance > profile.maxSlope()) {
                return Optional.empty();
            }
            if (!clearSegment(from, to, profile, terrain)) {
                return Optional.empty();
            }
        }
        // nodes is a subList view here; PlacementPlan copies it.
        return Optional.of(new PlacementPlan(nodes.get(0), nodes.subList(1, nodes.size())));
    }

    /**
     * Samples a square of (2 * radius + 1)² columns, 25 for a radius of 2. Every sample must be
     * safe and within startFlatness blocks of the start's ground height.
     */
    private boolean safeStart(Point point, Surface center, TrackProfile profile, Terrain terrain) {
        int radius = profile.startPlatformRadius();
        for (int x = point.x() - radius; x <= point.x() + radius; x++) {
            for (int z = point.z() - radius; z <= point.z() + radius; z++) {
                Surface sample = terrain.surface(x, z);
                if (!sample.safe() || Math.abs(sample.y() - center.y()) > profile.startFlatness()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean clearSegment(Center from, Center to, TrackProfile profile, Terrain terrain) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double dz = to.z() - from.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // For a 20-block segment with a step of 4, there are 5 intervals and 6 spheres, including
        // both ends. A zero-length segment still takes 1 interval.
        int samples = Math.max(1, (int) Math.ceil(distance / profile.segmentSampleStep()));
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            Center point = new Center(from.x() + dx * t, from.y() + dy * t, from.z() + dz * t);
            if (!clearSphere(point, profile.clearanceRadius(), terrain)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans a cube of side 2 * reach + 1 around the block that contains the centre and tests block
     * centres against the radius. The && stops cells outside the sphere from calling isClear, so
     * only cells inside it use up budget.
     */
    private boolean clearSphere(Center center, double radius, Terrain terrain) {
        int reach = (int) Math.ceil(radius);
        double radiusSquared = radius * radius;
        int centerX = (int) Math.floor(center.x());
        int centerY = (int) Math.floor(center.y());
        int centerZ = (int) Math.floor(center.z());
        for (int x = centerX - reach; x <= centerX + reach; x++) {
            for (int y = centerY - reach; y <= centerY + reach; y++) {
                for (int z = centerZ - reach; z <= centerZ + reach; z++) {
                    double dx = (x + 0.5) - center.x();
                    double dy = (y + 0.5) - center.y();
                    double dz = (z + 0.5) - center.z();
                    if (dx * dx + dy * dy + dz * dz <= radiusSquared
                            && !terrain.isClear(x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * atan2(-dx, dz) in degrees matches Minecraft's yaw convention. A step toward +z gives 0, a
     * step toward -x gives 90 and a step toward +x gives -90, which floorMod turns into 270.
     */
    private static int yaw(Point from, Point to) {
        return Math.floorMod(
                (int) Math.round(Math.toDegrees(
                        Math.atan2(-(to.x() - from.x()), to.z() - from.z()))),
                360);
    }

    /**
     * Each plan call creates a new instance, so the budget is not shared between calls.
     */
    private static final class BudgetTerrain implements Terrain {
        private final Terrain delegate;
        private int remaining;

        private BudgetTerrain(Terrain delegate, int budget) {
            this.delegate = delegate;
            this.remaining = budget;
        }

        private void consume() {
            // The post-decrement allows exactly budget calls and throws on the next one. With a
            // budget of 1, the first call passes and the second throws.
            if (remaining-- <= 0) {
                throw BudgetExceeded.INSTANCE;
            }
        }

        @Override
        public Surface surface(int x, int z) {
            consume();
            return delegate.surface(x, z);
        }

        @Override
        public boolean isClear(int x, int y, int z) {
            consume();
            return delegate.isClear(x, y, z);
        }

        @Override
        public boolean canPlaceAnchor(int x, int y, int z) {
            consume();
            return delegate.canPlaceAnchor(x, y, z);
        }
    }

    private static final class BudgetExceeded extends RuntimeException {
        /**
         * One shared instance is enough because nothing reads its stack or message. The super call
         * turns off suppression and the stack trace, so throwing it records no call site.
         */
        private static final BudgetExceeded INSTANCE = new BudgetExceeded();

        private BudgetExceeded() {
            super(null, null, false, false);
        }
    }
}
