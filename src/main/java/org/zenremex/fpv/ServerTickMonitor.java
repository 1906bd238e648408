package org.zenremex.fpv;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks an exponential moving average of the server tick duration (MSPT).
 */
@EventBusSubscriber(modid = Fpv.MODID)
public final class ServerTickMonitor {
    private static long tickStart;
    private static double msptAvg;

    private ServerTickMonitor() {}

    @SubscribeEvent
    public static void pre(ServerTickEvent.Pre event) {
        tickStart = System.nanoTime();
    }

    @SubscribeEvent
    public static void post(ServerTickEvent.Post event) {
        // Skips a post event that arrives before any pre event has recorded a start time.
        if (tickStart == 0) return;
        double ms = (System.nanoTime() - tickStart) / 1_000_000.0;
        // The first sample seeds the average, and later samples get a weight of 0.1. For example,
        // an average of 50 ms and a 60 ms tick give 51 ms.
        msptAvg = msptAvg <= 0 ? ms : msptAvg * 0.9 + ms * 0.1;
    }

    /** Current average server MSPT, in tenths of a millisecond. */
    public static int msptTenths() {
        // Reports 12.34 ms as 123. The value is capped at 60,000 tenths (6,000 ms), so it always
        // fits an int.
        return (int) Math.min(60_000, Math.round(msptAvg * 10));
    }
}
