/*
 * Tracks jamming from several sources, each holding one strength until its expiry tick; the
 * effective strength is the strongest live source.
 */
package org.zenremex.fpv.antidrone;

import java.util.HashMap;
import java.util.Map;

public final class RadioJamState {
    private static final int MAX_DURATION_TICKS = 400;

    private record Source(float strength, long expiresAt) {}

    private final Map<Long, Source> sources = new HashMap<>();
    private float strength;

    public void apply(long sourceId, float value, int durationTicks, long now) {
        if (!Float.isFinite(value) || value <= 0.0f || durationTicks <= 0) return;
        // A repeat from the same source replaces its entry; strength is capped at 1 and duration
        // at 400 ticks.
        sources.put(sourceId, new Source(Math.min(1.0f, value), now + Math.min(durationTicks, MAX_DURATION_TICKS)));
        refresh(now);
    }

    public float refresh(long now) {
        // An entry expires once now reaches expiresAt, and strength() returns the value cached
        // here, which is 0 when no entries remain.
        sources.values().removeIf(source -> source.expiresAt() <= now);
        float max = 0.0f;
        for (Source source : sources.values()) max = Math.max(max, source.strength());
        strength = max;
        return max;
    }

    public float strength() {
        return strength;
    }
}
