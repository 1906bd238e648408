// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import java.nio.file.Path;

/** One registered config: its type, spec and file (in the container's config folder). */
public class ModConfig {
    /** CLIENT: client only; LOCAL: each side its own; SYNCED: the server's, sent to clients. */
    public enum Type {
        CLIENT,
        LOCAL,
        SYNCED;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;
    private final Path fullPath;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName, Path fullPath) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
        this.fullPath = fullPath;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return fullPath;
    }
}
