// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.saveddata;

/** Data kept with a level; {@link #setDirty} marks it for the next save. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
