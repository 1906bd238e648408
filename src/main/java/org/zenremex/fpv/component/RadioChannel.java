package org.zenremex.fpv.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The radio's tuned channel, stored in the stack's custom data under {@code Channel}.
 *
 * <p>The stored value is clamped on every read, so a stack with no such value defaults to
 * {@link #DEFAULT}.
 *
 * <p>{@link #SWEEP} is a jammer setting, not a channel a receiver can tune to: a sweeping jammer
 * covers all {@value #COUNT} channels at once, so it reaches every craft no matter which one it
 * is tuned to.
 */
public final class RadioChannel {
    /**
     * Tunable channels run from DEFAULT through COUNT, that is 1 to 8.
     */
    public static final int COUNT = 8;

    /** Jam every channel at once. Only meaningful for the transmitter, never a receiver. */
    public static final int SWEEP = 0;

    /**
     * Also the lower bound of the valid range in clamp().
     */
    public static final int DEFAULT = 1;

    private static final String KEY = "Channel";

    private RadioChannel() {
    }

    /** Collapse anything out of range, including {@code 0}, to {@link #DEFAULT}. */
    public static int clamp(int channel) {
        return channel < DEFAULT || channel > COUNT ? DEFAULT : channel;
    }

    public static int of(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A missing key reads as SWEEP, which clamp turns into DEFAULT, so of() never returns
        // SWEEP, even for a stored 0.
        return data == null ? DEFAULT : clamp(data.copyTag().getIntOr(KEY, SWEEP));
    }

    public static void set(ItemStack stack, int channel) {
        // An empty stack gets no custom data written.
        if (stack.isEmpty()) {
            return;
        }
        // The value is clamped before storing, so set cannot store SWEEP either.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(KEY, clamp(channel)));
    }

    /** Step a tuned channel, wrapping back to {@link #DEFAULT}; {@link #SWEEP} is not reachable this way. */
    public static int next(int channel) {
        // Examples: 8 wraps to 1, and 3 steps to 4.
        return channel >= COUNT ? DEFAULT : clamp(channel) + 1;
    }

    /** The jammer's wrap, which does pass through {@link #SWEEP}. */
    public static int nextWithSweep(int channel) {
        // Cycle is 0, 1, …, 8, then back to 0; the input is not clamped.
        return channel >= COUNT ? SWEEP : channel + 1;
    }

    /** Whether a transmitter tuned to {@code jammer} blots out a receiver tuned to {@code craft}. */
    public static boolean reaches(int jammer, int craft) {
        // Only the craft side is clamped: a craft holding 0 or 12 counts as channel 1, so a jammer
        // on 1 reaches it.
        return jammer == SWEEP || jammer == clamp(craft);
    }

    public static Component name(int channel) {
        // SWEEP gets its own label; any other value is clamped first, so 9 displays as channel 1.
        return channel == SWEEP
                ? Component.translatable("radio.fpv.channel.sweep")
                : Component.translatable("radio.fpv.channel", clamp(channel));
    }
}
