// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client's language, English: the texts of every {@code assets/<namespace>/lang/en_us.json} on the
 * class path, by translation key, read on first use.
 */
public final class Language {
    private static Language instance;

    private final Map<String, String> texts = new HashMap<>();

    private Language() {
        ResourceManager assets = ResourceManager.fromClassLoader(Language.class.getClassLoader(), "assets");
        for (Resource file : assets.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
            try (Reader in = file.openAsReader()) {
                JsonParser.parseReader(in).getAsJsonObject().entrySet()
                        .forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    /** The text for the key, or the key itself when no file has it. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }
}
