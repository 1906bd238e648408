// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client;

/** Frame timing: how far between two ticks the frame is, and how many ticks the frame took. */
public class DeltaTracker {
    public static final DeltaTracker ZERO = new DeltaTracker(0f, 0f);
    public static final DeltaTracker ONE = new DeltaTracker(1f, 1f);

    private final float partialTick;
    private final float realtimeDeltaTicks;

    public DeltaTracker(float partialTick, float realtimeDeltaTicks) {
        this.partialTick = partialTick;
        this.realtimeDeltaTicks = realtimeDeltaTicks;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public float getRealtimeDeltaTicks() {
        return realtimeDeltaTicks;
    }
}
