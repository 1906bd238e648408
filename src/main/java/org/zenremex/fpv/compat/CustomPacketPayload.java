package org.zenremex.fpv.compat;

import net.minecraft.resources.ResourceLocation;

/**
 * Lightweight 1.21-style payload descriptor.
 */
public interface CustomPacketPayload {
    /**
     * Returns the payload's type descriptor.
     */
    Type<? extends CustomPacketPayload> type();

    /**
     * Payload type identified by a resource location (namespace:path).
     */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) { }
}
