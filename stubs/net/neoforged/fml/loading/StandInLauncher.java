// Stand-in for the host (the NeoForge loader), see README: the start of the mod in the stand-in host.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the loader's part and no more: reads the mod id from the mod file {@value #MOD_FILE} on the class
 * path, builds the mod bus, constructs the {@code @Mod} class of that id with it
 * and a mod container, registers the {@code @EventBusSubscriber} classes (client and server in one
 * process), posts the registration and setup events, then starts a server with one overworld level
 * and logs one player in, who is also the one client. The mod is loaded once per process, as in the
 * game: its registries are global.
 */
public final class StandInLauncher {
    private static final String MOD_FILE = "META-INF/neoforge.mods.toml";
    private static StandInLauncher loaded;

    public final IEventBus modBus;
    public final ModContainer container;
    public final Object mod;
    public final List<Class<?>> subscribers = new ArrayList<>();
    private final List<String> summary = new ArrayList<>();

    /** A running server with its overworld and the one player logged in. */
    public record Session(MinecraftServer server, ServerLevel level, ServerPlayer player, LocalPlayer client) {
        public void tick(int ticks) {
            for (int i = 0; i < ticks; i++) {
                server.tickServer();
                Minecraft.getInstance().tick();
            }
        }

        public void stop() {
            server.stop();
            Minecraft.getInstance().disconnect();
            NetworkRegistry.disconnectClient();
        }
    }

    private StandInLauncher(Path configDir) throws ReflectiveOperationException, IOException {
        Config entry = modEntry();
        String modId = entry.get("modId");
        List<Class<?>> classes = modClasses();
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class on the class path"));
        note("mod file %s: %s (%s %s)", MOD_FILE, modId, entry.get("displayName"), entry.get("version"));
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(modId, modBus, configDir);
        List<Path> existing = Files.isDirectory(configDir) ? Files.list(configDir).toList() : List.of();
        mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(EventBusSubscriber.class) && container.registerEventSubscriber(c, Dist.CLIENT)) {
                subscribers.add(c);
            }
        }
        note("mod %s constructed; %d @EventBusSubscriber classes registered", modId, subscribers.size());
        container.getConfigs().forEach(c -> note("config %s %s", existing.contains(c.getFullPath()) ? "read from" : "written with defaults to", c.getFullPath()));

        RegisterEvent.postAll(modBus);
        BuiltInRegistries.all().forEach(r -> {
            long ours = r.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
            if (ours > 0) note("registry %s: %d %s entries", r.key().identifier(), ours, modId);
        });
        EntityAttributeCreationEvent attributes = modBus.post(new EntityAttributeCreationEvent());
        attributes.getAttributes().forEach(DefaultAttributes::put);
        note("entity attributes: %d", attributes.getAttributes().size());
        note("spawn placements: %d", modBus.post(new RegisterSpawnPlacementsEvent()).getPlacements().size());
        modBus.post(new RegisterPayloadHandlersEvent());
        note("payloads: %d", NetworkRegistry.registrations().size());
        modBus.post(new FMLCommonSetupEvent());

        Minecraft mc = Minecraft.getInstance();
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        note("key mappings: %d", mc.options.keyMappings.size());
        modBus.post(new RegisterMenuScreensEvent());
        note("menu screens: %d", BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals(modId)).filter(id -> MenuScreens.hasScreen(BuiltInRegistries.MENU.getValue(id))).count());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        note("renderers: %d entity, %d block entity", EntityRenderers.providers().size(), BlockEntityRenderers.providers().size());
        note("item model properties: %d conditional, %d range select",
                modBus.post(new RegisterConditionalItemModelPropertyEvent()).registered().size(),
                modBus.post(new RegisterRangeSelectItemModelPropertyEvent()).registered().size());
        modBus.post(new FMLClientSetupEvent());
    }

    /** Loads the mod on first call, with its config files in {@code configDir}; later calls return it. */
    public static synchronized StandInLauncher load(Path configDir) {
        if (loaded == null) {
            try {
                loaded = new StandInLauncher(configDir);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not construct the mod", e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loaded;
    }

    /** Loads the mod with its config files in {@code fpv.configDir} (default {@code run/config}). */
    public static StandInLauncher load() {
        return load(Path.of(System.getProperty("fpv.configDir", "run/config")));
    }

    /**
     * Starts a server with one overworld level, hands it the main resources as its data pack and logs
     * one player in, who is also the client's player.
     */
    public Session startServer() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        server.start();
        server.reloadResources(ResourceManager.fromClassLoader(StandInLauncher.class.getClassLoader()));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev");
        server.setSingleplayerOwner(profile.id());
        ServerPlayer player = new ServerPlayer(server, level, profile);
        ClientLevel clientLevel = new ClientLevel();
        LocalPlayer client = new LocalPlayer(clientLevel, profile);
        Minecraft mc = Minecraft.getInstance();
        mc.setSingleplayerServer(server);
        mc.login(clientLevel, client, new ClientPacketListener());
        NetworkRegistry.connectClient(player, () -> mc.player);
        server.getPlayerList().placeNewPlayer(player);
        return new Session(server, level, player, client);
    }

    public List<String> summary() {
        return Collections.unmodifiableList(summary);
    }

    private void note(String format, Object... args) {
        summary.add(String.format(format, args));
    }

    /** The first {@code [[mods]]} entry of the mod file on the class path: no mod file, no mod. */
    private static Config modEntry() throws IOException {
        URL file = StandInLauncher.class.getClassLoader().getResource(MOD_FILE);
        if (file == null) throw new IllegalStateException("no " + MOD_FILE + " on the class path: no mod to load");
        try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(in).get("mods");
            if (mods == null || mods.isEmpty()) throw new IllegalStateException(MOD_FILE + " names no [[mods]]");
            return mods.get(0);
        }
    }

    /** The classes in the class-path folders outside the host's packages, not initialised. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(""))) {
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = root.relativize(file).toString().replace('\\', '/');
                        if (!name.endsWith(".class") || name.startsWith("net/") || name.startsWith("com/")) continue;
                        Class<?> c;
                        try {
                            c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        } catch (ClassNotFoundException | LinkageError notOnThisPath) {
                            continue; // a class file under a folder that is no class-path root of its own
                        }
                        if (Modifier.isPublic(c.getModifiers()) || c.isAnnotationPresent(EventBusSubscriber.class)) out.add(c);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Loads the mod, runs a server for some ticks (200, or the first argument) and stops, printing what it did. */
    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 200;
        StandInLauncher launcher = load();
        Session session = launcher.startServer();
        launcher.note("server started with %s; player %s logged in", session.level().dimension().identifier(), session.player().getGameProfile().name());
        session.tick(ticks);
        launcher.note("ticks run: %d", session.server().getTickCount());
        session.stop();
        launcher.note("server stopped");
        launcher.summary().forEach(System.out::println);
    }
}
