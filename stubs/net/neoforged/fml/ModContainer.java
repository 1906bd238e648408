// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.fml;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A loaded mod: its id, its event bus and its configs. Registering a config reads its TOML file in the
 * config folder (written with defaults when missing) and posts {@link ModConfigEvent.Loading} on the
 * mod bus.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Path configDir;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus, Path configDir) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** The configs registered so far, in order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /** Uses the file name {@code <modid>-<type>.toml}, e.g. {@code fpv-client.toml}. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        for (ModConfig c : configs) {
            if (c.getFileName().equals(fileName)) {
                throw new IllegalStateException("Config file " + fileName + " is already registered by " + modId);
            }
        }
        Path path = configDir.resolve(fileName);
        try {
            java.nio.file.Files.createDirectories(configDir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        ModConfig config = new ModConfig(type, spec, modId, fileName, path);
        configs.add(config);
        spec.load(path);
        eventBus.post(new ModConfigEvent.Loading(config));
    }

    /** Reads the config's file again (after it was edited) and posts {@link ModConfigEvent.Reloading}. */
    public void reloadConfig(ModConfig config) {
        config.getSpec().load(config.getFullPath());
        eventBus.post(new ModConfigEvent.Reloading(config));
    }

    /**
     * Registers the static {@code @SubscribeEvent} methods of an {@link EventBusSubscriber} class, if the
     * class is meant for {@code dist}: a method whose event is an {@link IModBusEvent} listens on this
     * mod's bus, any other on {@link NeoForge#EVENT_BUS}. Returns whether the class was registered.
     */
    public boolean registerEventSubscriber(Class<?> type, Dist dist) {
        EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
        if (sub != null && !Arrays.asList(sub.value()).contains(dist)) return false;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Bad @SubscribeEvent method " + method + ": must be static and take one event");
            }
            addListener(method, method.getParameterTypes()[0].asSubclass(Event.class), subscribe);
        }
        return true;
    }

    private <T extends Event> void addListener(Method method, Class<T> eventType, SubscribeEvent subscribe) {
        IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? eventBus : NeoForge.EVENT_BUS;
        method.setAccessible(true);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new IllegalStateException(cause);
            }
        });
    }
}
