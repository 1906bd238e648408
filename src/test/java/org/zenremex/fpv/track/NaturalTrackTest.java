/*
 * Checks that a new region gets a looped race course built from the shipped track profile, and
 * that a profile set drops a file that fails to parse, picks profiles by seed and empties on an
 * empty reload. The generation test starts a host session, forces every region to get a course,
 * lays flat stone, ticks, then reads the race start and gate block entities and the generator's
 * log. The profile test feeds a fake pack built by pack to a TrackProfiles instance and reads the
 * captured log and TrackProfiles.select. The config values and the profile set outlive a test, so
 * each test puts them back in its finally block.
 */
package org.zenremex.fpv.track;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.TrackGenerationConfig;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;

/** J27: natural tracks from the shipped track profile, and the profile set they are picked from. */
class NaturalTrackTest {
    @Test
    void j27_aNewRegionGetsALoopedCourseFromTheShippedProfile() {
        Session s = Host.start();
        // Saved so the finally block can put these values back; later tests in the same run would
        // otherwise see every region get a course at a spacing of 8 chunks.
        double chance = TrackGenerationConfig.REGION_CHANCE.get();
        int spacing = TrackGenerationConfig.SPACING_CHUNKS.get();
        try {
            // The test expects the session start to have loaded the shipped profile already, so
            // seed 0 gives one with 8 gates before anything here touches the profile set.
            assertEquals(8, TrackProfiles.select(0).gateCount(), "the shipped profile is loaded at the start");
            // A chance of 1.0 makes region 0 certain to get a course, so the test does not depend
            // on the seed.
            TrackGenerationConfig.REGION_CHANCE.set(1.0);
            TrackGenerationConfig.SPACING_CHUNKS.set(8);
            // Flat ground under region 0 (chunks 0..7) and its course's reach; the player stands in
            // chunk 4, 4, so the first tick loads every chunk of the region as new.
            for (int x = -80; x < 208; x++) {
                // Chunks 0..7 are blocks 0..127, and a margin of 80 on each side gives -80..207,
                // or 288 blocks along each axis.
                for (int z = -80; z < 208; z++) s.level().setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 2);
            }
            // Block 72 lies in chunk 72 >> 4 = 4, so the player stands near the middle of region
            // 0, on the stone at y 63.
            s.player().setPos(72.5, 64, 72.5);
            // Only lines from NaturalTrackGenerator's logger during the five ticks are kept, for
            // the check at the end.
            List<String> log = capture(NaturalTrackGenerator.class, () -> s.tick(5));

            List<RaceStartBlockEntity> starts = s.level().blockEntities().stream()
                    .filter(RaceStartBlockEntity.class::isInstance).map(RaceStartBlockEntity.class::cast).toList();
            // The test expects exactly one race start, so region 0 must not be given a second
            // course and no other region may get one.
            assertEquals(1, starts.size());
            RaceStartBlockEntity start = starts.get(0);
            // The route size equals the shipped profile's gate count that is checked at the start
            // of the test.
            assertEquals(8, start.getRouteSize());
            assertEquals(3, start.getLaps());
            assertEquals(5, start.getSize());
            assertNull(start.getFinishPos(), "a looped course");
            RaceGateBlockEntity first = (RaceGateBlockEntity) s.level().getBlockEntity(start.getFirstRoutePos());
            // The first gate has index 1 and points back to the start block, so the start comes
            // before index 1 in the chain.
            assertEquals(1, first.getRouteIndex());
            assertEquals(start.getBlockPos(), first.getPrevRoutePos());
            // distinct() counts route indices rather than block entities, so the check asks for
            // eight different indices among the gates.
            assertEquals(8, s.level().blockEntities().stream().filter(RaceGateBlockEntity.class::isInstance)
                    .map(RaceGateBlockEntity.class::cast).map(RaceGateBlockEntity::getRouteIndex).distinct().count());
            // log::toString is a message supplier, so a failure prints every captured line.
            assertTrue(log.stream().anyMatch(l -> l.contains("Generated FPV track at")), log::toString);
        } finally {
            TrackGenerationConfig.REGION_CHANCE.set(chance);
            TrackGenerationConfig.SPACING_CHUNKS.set(spacing);
            // Stopped last, after the config values are restored, even when an assertion fails.
            s.stop();
        }
    }

    @Test
    void aProfileSetSkipsABadFileAndPicksTheSameProfileForTheSameSeed() {
        TrackProfiles profiles = new TrackProfiles();
        try {
            // The set is read through pack, so each file's id becomes test:track_profiles/<name>.
            // bad.json sets laps to 0, which TrackProfile.fromJson refuses.
            List<String> log = capture(TrackProfiles.class, () -> profiles.onResourceManagerReload(pack(Map.of(
                    "six.json", TrackProfileTest.PROFILE,
                    "five.json", TrackProfileTest.PROFILE.replace("\"gate_count\":6", "\"gate_count\":5"),
                    "bad.json", TrackProfileTest.PROFILE.replace("\"laps\":2", "\"laps\":0")))));
            // The expected id shows that TrackProfiles lists the directory track_profiles and that
            // the error names the file it skipped.
            assertTrue(log.stream().anyMatch(l -> l.startsWith("ERROR") && l.contains("test:track_profiles/bad.json")), log::toString);
            // Two of the three files load: six.json and five.json.
            assertTrue(log.contains("INFO Loaded 2 track profile(s)"), log::toString);

            // Seeds -4..3 give eight picks, and the test expects both the 5-gate and the 6-gate
            // profile among them.
            Set<Integer> picked = LongStream.range(-4, 4).mapToObj(TrackProfiles::select).map(TrackProfile::gateCount)
                    .collect(Collectors.toSet());
            assertEquals(Set.of(5, 6), picked);
            for (long seed : new long[] {-7, 0, 3, 0x9e3779b97f4a7c15L}) {
                // Picks must not vary between calls, for negative seeds, zero and a large 64-bit
                // constant alike.
                assertEquals(TrackProfiles.select(seed), TrackProfiles.select(seed));
            }

            // An empty pack leaves no profiles, and then select gives null instead of throwing.
            profiles.onResourceManagerReload(pack(Map.of()));
            assertNull(TrackProfiles.select(42));
        } finally {
            // select is static, so the set loaded here stays in place after the test; reloading
            // from the test class loader gives later tests the shipped profiles again.
            profiles.onResourceManagerReload(ResourceManager.fromClassLoader(getClass().getClassLoader()));
        }
    }

    /**
     * Fakes a resource manager as a lambda that ignores the filter and returns every file under
     * namespace test, at the path directory/name.
     */
    static ResourceManager pack(Map<String, String> files) {
        return (directory, filter) -> {
            // Sorting by the id's text keeps the resource order the same on every run, although
            // Map.of has no fixed iteration order.
            Map<Identifier, Resource> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
            // Each Resource opens a new stream over the text on each call, so the same file can be
            // read more than once.
            files.forEach((name, text) -> found.put(Identifier.fromNamespaceAndPath("test", directory + "/" + name),
                    new Resource(() -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))));
            return found;
        };
    }

    /** The lines the class's logger writes while the action runs, as "LEVEL message". */
    static List<String> capture(Class<?> owner, Runnable action) {
        // Cast to the log4j core Logger, since only that class can add an appender and change its
        // level.
        Logger logger = (Logger) LogManager.getLogger(owner);
        List<String> lines = new ArrayList<>();
        // Named capture, with no filter or layout, and set to ignore exceptions.
        AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        org.apache.logging.log4j.Level level = logger.getLevel();
        // log4j does not pass events to an appender that has not been started, so this must come
        // before the action runs.
        appender.start();
        logger.addAppender(appender);
        // INFO lets the info lines through even when the logger is configured at a higher level;
        // the old level saved above is restored afterwards.
        logger.setLevel(org.apache.logging.log4j.Level.INFO);
        try {
            action.run();
        } finally {
            // Runs even when the action throws, so a failing test leaves no appender or changed
            // level on a shared logger.
            logger.setLevel(level);
            logger.removeAppender(appender);
        }
        return lines;
    }
}
