/*
 * Checks the mod's English texts in two ways. One test runs a rules command on a fresh server and
 * compares the last message the player received with an exact English sentence that has its values
 * filled in. The other test collects the translation keys the mod's sources write as literals,
 * plus the description ids of every item, block and entity registered under the fpv namespace. It
 * then asserts that each of these keys has an entry in en_us.json, and it needs only the loaded
 * mod, not a running server.
 */
package org.zenremex.fpv;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The mod's texts in English: assets/fpv/lang/en_us.json, read by the host's client language. */
class LanguageTest {
    /** A key written as a whole literal: {@code translatable("key")} or {@code translatable("key", ...)}. */
    private static final Pattern LITERAL_KEY = Pattern.compile("\\btranslatable\\(\\s*\"([^\"]+)\"\\s*[,)]");

    @Test
    void aRuleShownByCommandReadsAsEnglishWithItsValues() {
        StandInLauncher.Session s = Host.start();
        try {
            // Builds a command source for the session's player at permission level 2.
            CommandSourceStack op = new CommandSourceStack(s.server(), s.player(), PermissionSet.forLevel(2));
            // The command must report a result of 1; the leading slash is allowed because this is
            // the prefixed form of the call.
            assertEquals(1, s.server().getCommands().performPrefixedCommand(op, "/fpv rules motorPower"));
            List<Player.ReceivedMessage> kept = s.player().getReceivedMessages();
            // Only the newest message is compared, so messages received earlier in the session do
            // not matter.
            assertEquals("motorPower is 1 (default 1, range 0.2 .. 5)", kept.get(kept.size() - 1).text().getString());
        } finally {
            // Runs in finally so that a failed assertion still stops the session's server.
            s.stop();
        }
    }

    @Test
    void everyLiteralKeyAndEveryRegisteredItemBlockAndEntityHasAnEntry() throws Exception {
        // Loading the mod fills the registries with fpv entries before they are read below.
        Host.mod();
        // A TreeSet drops repeated keys and keeps them sorted, so a failure lists the missing keys
        // in order.
        Set<String> keys = new TreeSet<>();
        Path sources = Path.of("src/main/java/org/zenremex/fpv");
        try (Stream<Path> files = Files.walk(sources)) {
            // The cast to Iterable lets a for-each loop consume the stream while
            // try-with-resources closes the directory walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                if (file.startsWith(sources.resolve("compat"))) continue; // left out of the build
                // The pattern needs a closing quote right before a comma or parenthesis, so
                // translatable("fpv.x", n) yields fpv.x, while a key built by concatenation or
                // passed in a variable is not collected.
                Matcher m = LITERAL_KEY.matcher(Files.readString(file));
                while (m.find()) if (!m.group(1).startsWith("gui.")) keys.add(m.group(1)); // gui.* are the game's
            }
        }
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            // Items contribute their own description id rather than a key built here.
            if (id.getNamespace().equals("fpv")) keys.add(BuiltInRegistries.ITEM.getValue(id).getDescriptionId());
        }
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            // Block keys are built directly from the id, so fpv:race_gate gives
            // block.fpv.race_gate.
            if (id.getNamespace().equals("fpv")) keys.add("block.fpv." + id.getPath());
        }
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (id.getNamespace().equals("fpv")) keys.add(BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescriptionId());
        }
        Set<String> english;
        // Reads the language file from the classpath as UTF-8 and keeps only its top-level keys.
        try (Reader in = new InputStreamReader(getClass().getResourceAsStream("/assets/fpv/lang/en_us.json"), StandardCharsets.UTF_8)) {
            english = JsonParser.parseReader(in).getAsJsonObject().keySet();
        }
        // This floor stops the test from passing when the scan finds almost nothing, for example
        // after a wrong source path.
        assertTrue(keys.size() > 250, keys.size() + " keys found");
        // Only keys without English text are left; extra entries in the file are never reported.
        keys.removeAll(english);
        // Comparing against an empty set prints the leftover keys when the test fails.
        assertEquals(Set.of(), keys, "keys with no English text");
    }
}
