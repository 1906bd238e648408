package org.zenremex.fpv;

import com.mojang.logging.LogUtils;

import java.util.List;

import org.slf4j.Logger;

/**
 * Lowers the log level of loggers listed in the quiet-loggers common config
 * (entries {@code "name=LEVEL"}; the level defaults to WARN).
 *
 * <p>Uses Log4j Core ({@code Configurator}) reflectively so it degrades to a
 * warning if unavailable. Applies once, after the common config has loaded.
 */
public final class LogQuieter {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static boolean applied;

    private LogQuieter() {}

    /**
     * Safe to call repeatedly. For example, "com.example=ERROR" sets that logger to ERROR,
     * "com.example" alone means WARN, and entries with a blank name are skipped. Once applied,
     * later config reloads are not re-applied.
     */
    public static void apply() {
        if (applied || !CommonConfig.SPEC.isLoaded()) return;
        List<? extends String> entries = CommonConfig.QUIET_LOGGERS.get();
        if (entries == null || entries.isEmpty()) {
            applied = true;
            return;
        }
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            String name = (eq < 0 ? entry : entry.substring(0, eq)).trim();
            // An entry like "a=" yields an empty level, which Log4j's toLevel maps to the WARN
            // default passed in.
            String level = eq < 0 ? "WARN" : entry.substring(eq + 1).trim();
            if (name.isEmpty()) continue;
            if (setLevel(name, level)) {
                LOGGER.info("Quieted logger {} to {}", name, level);
            }
        }
        applied = true;
    }

    /**
     * Catching Throwable also covers a missing Log4j Core class. In that case this logs a warning,
     * returns false, and apply still marks itself done. setAllLevels also changes the levels of
     * descendant loggers.
     */
    private static boolean setLevel(String name, String level) {
        try {
            Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level");
            Object lvl = levelClass.getMethod("toLevel", String.class, levelClass)
                .invoke(null, level, levelClass.getField("WARN").get(null));
            Class<?> configurator = Class.forName("org.apache.logging.log4j.core.config.Configurator");
            configurator.getMethod("setAllLevels", String.class, levelClass)
                .invoke(null, name, lvl);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("Could not quiet logger {}: {}", name, t.toString());
            return false;
        }
    }
}
