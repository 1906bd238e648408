// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.syncher;

/** What owns a {@link SynchedEntityData}: told when one of its values changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
