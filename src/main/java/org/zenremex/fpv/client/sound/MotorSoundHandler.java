package org.zenremex.fpv.client.sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.NpcDroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;

/**
 * Per-craft motor-loop lifecycle: one looping instance for every rendered
 * drone, plane or NPC drone, started when the craft shows up in the rendered
 * entities and stopped once the craft is gone or the sound engine has dropped it.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class MotorSoundHandler {

    private MotorSoundHandler() {
    }

    private static final int SWEEP_INTERVAL = 10;
    private static final int STARTUP_GRACE = 60;

    private record Loop(DroneMotorSound sound, int startedAt) {
    }

    /**
     * Keyed by entity id, so each craft has at most one loop.
     */
    private static final Map<Integer, Loop> LOOPS = new HashMap<>();
    private static int tickCount;

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Only client-level unloads clear loops.
        if (event.getLevel().isClientSide()) clearAll();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every loop is stopped.
        if (mc.level == null) {
            clearAll();
            return;
        }
        // While paused, tickCount stands still, so neither the grace period nor the sweep
        // advances.
        if (mc.isPaused()) return;
        tickCount++;

        // re-tune the moment the camera changes in or out of a craft, or a
        // virtual assembly swaps prop tier: relative (first-person) and
        // positional loops differ and a SoundInstance cannot switch, so
        // restart just for those, carrying the current loudness across so
        // it does not hiccup
        retuneStaleLoops(mc);

        if (tickCount % SWEEP_INTERVAL != 0) return;

        // Runs every SWEEP_INTERVAL ticks. It drops loops whose craft died or left the level, or
        // whose sound has stopped.
        LOOPS.values().removeIf(loop -> {
            Entity craft = loop.sound().craft();
            boolean gone = craft.isRemoved() || !craft.isAlive()
                    || craft.level() != mc.level;
            // safety net: if the sound engine is no longer playing the loop
            // after the 3s startup grace, drop it so the craft can start a
            // fresh one
            boolean lost = loop.sound().isStopped()
                    || (tickCount - loop.startedAt() > STARTUP_GRACE
                    && !mc.getSoundManager().isActive(loop.sound()));
            if (gone || lost) {
                mc.getSoundManager().stop(loop.sound());
                return true;
            }
            return false;
        });

        // Starts a loop at loudness 0 for any rendered flier without one, including crafts whose
        // loop the sweep above just dropped.
        for (Entity entity : mc.level.entitiesForRendering()) {
            boolean flier = entity instanceof DroneEntity
                    || entity instanceof PlaneEntity
                    || entity instanceof NpcDroneEntity;
            if (flier && !LOOPS.containsKey(entity.getId())) start(mc, entity, 0f);
        }
    }

    private static void retuneStaleLoops(Minecraft mc) {
        // Stale crafts are collected first and restarted afterwards, so LOOPS is not modified
        // while it is being iterated.
        List<Entity> stale = null;
        for (Loop loop : LOOPS.values()) {
            DroneMotorSound sound = loop.sound();
            Entity craft = sound.craft();
            // Removed crafts are left to the sweep.
            if (craft.isRemoved() || craft.level() != mc.level) continue;
            boolean firstPerson = isPilotView(mc, craft);
            if (firstPerson != sound.isFirstPerson()
                    || DroneMotorSound.tierOf(craft) != sound.tier()) {
                if (stale == null) stale = new ArrayList<>();
                stale.add(craft);
            }
        }
        if (stale == null) return;
        for (Entity craft : stale) {
            Loop old = LOOPS.remove(craft.getId());
            mc.getSoundManager().stop(old.sound());
            start(mc, craft, old.sound().loudness());
        }
    }

    private static void start(Minecraft mc, Entity craft, float loudness) {
        DroneMotorSound loop = new DroneMotorSound(craft, isPilotView(mc, craft), loudness);
        LOOPS.put(craft.getId(), new Loop(loop, tickCount));
        mc.getSoundManager().play(loop);
    }

    private static boolean isPilotView(Minecraft mc, Entity craft) {
        Entity camera = mc.getCameraEntity();
        // Pilot view means the camera is the craft itself or is riding it.
        return camera != null && (camera == craft || camera.getVehicle() == craft);
    }

    private static void clearAll() {
        if (LOOPS.isEmpty()) return;
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        for (Loop loop : LOOPS.values()) manager.stop(loop.sound());
        LOOPS.clear();
    }
}
