/*
 * Checks how the mod starts up with its config: the first start writes default config files and
 * applies the quieted logger levels, and the second start reads an edited common file. On that
 * second start, a whole number is accepted in a decimal setting and an out-of-range value is reset
 * to its default. It also checks that a quieted level reaches child loggers, and that the tick
 * monitor reports server time per tick in tenths of a millisecond. startTheGame runs each start in
 * a new JVM, so every start reads the files fresh.
 */
package org.zenremex.fpv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.neoforged.fml.loading.StandInLauncher;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J29: the config files across two starts, the quieted loggers and the tick monitor. */
class ConfigStartTest {
    @Test
    void j29_configFilesHoldDefaultsAndAFileEditedIsReadAtTheNextStart(@TempDir Path dir) throws Exception {
        // The temp dir starts empty, so this start creates every config file with its defaults.
        String first = startTheGame(dir);
        assertTrue(first.contains("Quieted logger dev.ryanhcode.sable to WARN"), first);
        assertTrue(first.contains("FPV Drones mod initialized!"), first);
        Path common = dir.resolve("fpv-common.toml");
        String defaults = Files.readString(common);
        assertTrue(defaults.contains("explosionPower = 4.0"));
        assertTrue(defaults.contains("physicsSubsteps = 4"));
        assertTrue(defaults.contains("quietLoggers = [\"dev.ryanhcode.sable=WARN\"]"));
        assertTrue(Files.readString(dir.resolve("fpv-explosives.toml")).contains("[explosives.warhead_he]"));
        assertTrue(Files.readString(dir.resolve("fpv-track-generation.toml")).contains("regionChance = 0.04"));
        assertTrue(Files.readString(dir.resolve("fpv-client.toml")).contains("deadband = 0.08"));

        // Three edits: 12 is a whole number in a decimal setting, 99 is outside the substeps
        // range, and the quiet list now names the mod's own package at ERROR.
        Files.writeString(common, defaults.replace("explosionPower = 4.0", "explosionPower = 12")
                .replace("physicsSubsteps = 4", "physicsSubsteps = 99")
                .replace("\"dev.ryanhcode.sable=WARN\"", "\"org.zenremex.fpv=ERROR\""));
        String second = startTheGame(dir);
        assertTrue(second.contains("server stopped"), second);
        // The mod's INFO lines are gone under ERROR, while "server stopped" still appears because
        // it is logged outside the mod's package.
        assertFalse(second.contains("FPV Drones mod initialized!"), "the mod's own INFO lines are quieted: " + second);
        String read = Files.readString(common);
        assertTrue(read.contains("explosionPower = 12\n"), "a whole number in a decimal setting is read");
        // The file is read after the second start, so this checks what that start wrote back.
        assertTrue(read.contains("physicsSubsteps = 4"), "an out-of-range value is put back to its default");
    }

    @Test
    void theQuietedLoggerHasTheConfiguredLevel() {
        Host.mod();
        assertEquals(List.of("dev.ryanhcode.sable=WARN"), CommonConfig.QUIET_LOGGERS.get());
        assertEquals(Level.WARN, LogManager.getLogger("dev.ryanhcode.sable").getLevel());
        // Only the parent name is configured, yet the child is expected at WARN too.
        assertEquals(Level.WARN, LogManager.getLogger("dev.ryanhcode.sable.physics").getLevel());
    }

    @Test
    void theTickMonitorReportsTheServerMspt() {
        StandInLauncher.Session session = Host.start();
        try {
            for (int i = 0; i < 10; i++) {
                // Ten 30 ms tasks read as 300 tenths; the check allows 180 up to 2999, that is 18
                // ms to just under 300 ms.
                session.server().execute(() -> sleep(30));
                session.tick(1);
            }
            int tenths = ServerTickMonitor.msptTenths();
            assertTrue(tenths >= 180 && tenths < 3000, "mspt in tenths: " + tenths);
        } finally {
            session.stop();
        }
    }

    /** Starts the game as a user would: a new JVM running the launcher, with its config files in {@code dir}. */
    private static String startTheGame(Path dir) throws Exception {
        // the game's class path: the mod and its libraries, without the tests and without empty entries
        String classPath = Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .split(File.pathSeparator)).filter(e -> !e.isEmpty() && !e.endsWith("test-classes"))
                .collect(Collectors.joining(File.pathSeparator));
        // The config dir property points the game at the temp dir, and stderr is merged into
        // stdout so all log lines land in one string.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dorg.apache.logging.log4j.level=INFO", "-Dfpv.configDir=" + dir, "-cp", classPath,
                StandInLauncher.class.getName(), "5").redirectErrorStream(true).start();
        // All output is read before waiting, so a full pipe cannot stall the child.
        String out = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails if the game is still running after 60 seconds, and shows the output if it exits
        // nonzero.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, game.exitValue(), out);
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the server thread still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
