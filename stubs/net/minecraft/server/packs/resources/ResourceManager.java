// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The data packs' files, {@code data/<namespace>/<path>} (or the resource packs' {@code assets/...}), known
 * by {@code namespace:path}.
 */
public interface ResourceManager {
    /** The files under {@code data/<any namespace>/<directory>/} whose id passes the filter, by id. */
    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);

    /**
     * The data packs on the class path: every {@code data/} folder or jar entry the class loader
     * finds (the mod's own resources among them).
     */
    static ResourceManager fromClassLoader(ClassLoader loader) {
        return fromClassLoader(loader, "data");
    }

    /** The same for the packs under {@code root}: {@code data}, or {@code assets} for the client's resources. */
    static ResourceManager fromClassLoader(ClassLoader loader, String root) {
        // The game's ResourceManager has no such factory and is built from the loaded packs; here
        // every listResources call rescans the class path for root folders and jars, and when two
        // packs hold the same id, the one the class loader lists first is kept.
        return (directory, filter) -> {
            Map<Identifier, Resource> found = new TreeMap<>(Comparator.comparing(Identifier::toString));
            try {
                Enumeration<URL> packs = loader.getResources(root);
                while (packs.hasMoreElements()) {
                    URL pack = packs.nextElement();
                    if (pack.getProtocol().equals("jar")) {
                        listJar(((JarURLConnection) pack.openConnection()).getJarFileURL(), root, directory, filter, found);
                    } else {
                        listFolder(Paths.get(pack.toURI()), directory, filter, found);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            return found;
        };
    }

    private static void listFolder(Path pack, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found)
            throws IOException {
        try (Stream<Path> namespaces = Files.list(pack)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(directory);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        String path = ns.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.tryParse(ns.getFileName() + ":" + path);
                        if (id != null && filter.test(id)) found.putIfAbsent(id, new Resource(() -> Files.newInputStream(file)));
                    }
                }
            }
        }
    }

    private static void listJar(URL jarUrl, String root, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> found)
            throws IOException, URISyntaxException {
        Path jarPath = Paths.get(jarUrl.toURI());
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(root + "/")) continue;
                String[] parts = name.split("/", 3);
                if (parts.length < 3 || !parts[2].startsWith(directory + "/")) continue;
                Identifier id = Identifier.tryParse(parts[1] + ":" + parts[2]);
                if (id == null || !filter.test(id)) continue;
                found.putIfAbsent(id, new Resource(() -> {
                    JarFile open = new JarFile(jarPath.toFile());
                    return new java.io.FilterInputStream(open.getInputStream(open.getJarEntry(name))) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            open.close();
                        }
                    };
                }));
            }
        }
    }
}
