/*
 * Tracks a fractional playback position from 0 to frameCount - 1. Each advance stores the old
 * position and moves by the current speed, so renderFrame can blend the two by the partial tick.
 * Pausing, scrubbing and speed changes all act on that same position and stay within the frames.
 */
package org.zenremex.fpv.replay;

/**
 * The playback head through one recording: play/pause, cycled speeds and scrubbing, all clamped
 * to the recording's frames.
 */
public final class ReplayTimeline {
    private static final float[] SPEEDS = {0.5f, 1.0f, 2.0f, 4.0f};
    private final double lastFrame;
    private int speedIndex = 1;
    private boolean paused;
    private double previousFrame;
    private double frame;

    public ReplayTimeline(int frameCount) {
        if (frameCount <= 0) {
            throw new IllegalArgumentException("frameCount must be positive");
        }
        // frameCount 1 gives lastFrame 0, so playback pauses on its first advance.
        lastFrame = frameCount - 1.0;
    }

    public void advance() {
        if (paused) {
            return;
        }
        // Reaching the end pauses playback, and unpausing at the end pauses again on the next
        // advance.
        if (frame >= lastFrame) {
            paused = true;
            return;
        }
        previousFrame = frame;
        // The step is capped at the end: at speed 2 from frame 98 with lastFrame 99, frame becomes
        // 99, not 100.
        frame = Math.min(lastFrame, frame + speed());
    }

    public void togglePaused() {
        paused = !paused;
        // Syncing previousFrame stops renderFrame from blending from a stale position after a
        // pause toggle.
        previousFrame = frame;
    }

    public boolean paused() {
        return paused;
    }

    public float cycleSpeed() {
        speedIndex = (speedIndex + 1) % SPEEDS.length;
        return speed();
    }

    public float speed() {
        return SPEEDS[speedIndex];
    }

    public void scrub(double frames) {
        frame = clamp(frame + frames);
        // A jump must not be drawn as a slide from the old position, so both ends of the blend
        // move together.
        previousFrame = frame;
    }

    public double frame() {
        return frame;
    }

    /**
     * The frame position to render: interpolated between the previous and current playback ticks.
     * Frozen while paused.
     */
    public double renderFrame(float partialTick) {
        if (paused) {
            return frame;
        }
        // partialTick is clamped to 0..1, so rendering never overshoots either tick.
        float partial = Math.max(0.0f, Math.min(1.0f, partialTick));
        return previousFrame + (frame - previousFrame) * partial;
    }

    public double lastFrame() {
        return lastFrame;
    }

    private double clamp(double value) {
        return Math.max(0.0, Math.min(lastFrame, value));
    }
}
