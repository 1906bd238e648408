// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.packs.resources;

/** Reloads its data from the data packs' resources whenever they are (re)loaded. */
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
