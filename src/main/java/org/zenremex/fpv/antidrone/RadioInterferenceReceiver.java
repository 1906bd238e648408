/*
 * Contract for jammable objects: they take a source id, strength and duration, while operator,
 * owner and channel default to null, null and the default channel.
 */
package org.zenremex.fpv.antidrone;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.zenremex.fpv.component.RadioChannel;

public interface RadioInterferenceReceiver {
    void applyRadioInterference(long sourceId, float strength, int durationTicks);

    default ServerPlayer radioOperator() {
        return null;
    }

    default UUID radioOwnerId() {
        return null;
    }

    default int radioChannel() {
        return RadioChannel.DEFAULT;
    }
}
