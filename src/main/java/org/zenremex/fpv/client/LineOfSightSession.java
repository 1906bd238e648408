package org.zenremex.fpv.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.entity.DroneEntity;

/**
 * The drone this client watches from outside in a line-of-sight session, by entity id. The server
 * sets it with LineOfSightPacket and sends -1 when the session ends.
 */
public final class LineOfSightSession {
    private static int droneId = -1;

    private LineOfSightSession() {}

    /** A negative id clears the session. */
    public static void set(int id) {
        droneId = id < 0 ? -1 : id;
    }

    public static void clear() {
        droneId = -1;
    }

    /** The live drone with the session's id in the client level, else null. */
    public static DroneEntity drone() {
        if (droneId < 0) return null;
        Level level = Minecraft.getInstance().level;
        if (level == null) return null;
        Entity e = level.getEntity(droneId);
        return e instanceof DroneEntity d && d.isAlive() ? d : null;
    }
}
