package org.zenremex.fpv.replay;

import java.util.List;

import org.zenremex.fpv.race.GhostFrame;

/**
 * A finished recording: the model type the ghost is drawn with plus the ghost frames themselves.
 * Immutable.
 */
public record ReplayRecording(int modelType, List<GhostFrame> frames) {
    public static final int MAX_FRAMES = 600;

    public ReplayRecording {
        // Copying first freezes the frames against later changes to the caller's list, and
        // List.copyOf also rejects a null list or null frames.
        frames = List.copyOf(frames);
        if (modelType < 0 || modelType > 3) {
            throw new IllegalArgumentException("modelType out of range: " + modelType);
        }
        // A recording holds between 1 and MAX_FRAMES (600) frames.
        if (frames.isEmpty() || frames.size() > MAX_FRAMES) {
            throw new IllegalArgumentException("frame count out of range: " + frames.size());
        }
    }

    public int frameCount() {
        return frames.size();
    }

    public GhostFrame frame(int index) {
        return frames.get(index);
    }
}
