/*
 * Spawns NPC drones from their spawn eggs and checks that each role is built and acts as expected:
 * every egg yields a frame and one of its allowed modules, the kamikaze rams and explodes, the
 * scout marks the player with glowing and an alert sound, the jammer weakens the signal of the
 * player's own drone, and village drones spawn over village chunks and hunt hostile drones but not
 * players. The hatch helper relies on place, drone and fly from the anti-drone block tests, which
 * act through the session's player and level.
 */
package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.block.AntiDroneBlocksTest.*;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.sound.ModSounds;

/** J24: NPC drones from their eggs, their roles, and village drones over new village chunks. */
class NpcDronesTest {
    /**
     * Takes the first drone of the requested type inside the egg's block; if none spawned, get(0)
     * throws and the test fails at that point.
     */
    static <T extends NpcDroneEntity> T hatch(StandInLauncher.Session s, Item egg, Class<T> type, BlockPos at) {
        place(s.player(), egg, at);
        return s.level().getEntitiesOfClass(type, new AABB(at)).get(0);
    }

    @Test
    void j24_eggsHatchRoleBuildsThatActOutTheirRoles() {
        StandInLauncher.Session s = Host.start();
        try {
            // Each egg maps to the modules its role may be built with, and the test accepts any of
            // them rather than one fixed module.
            Map<Item, List<ModuleType>> modules = Map.of(
                    ModItems.HOSTILE_DRONE_SPAWN_EGG.get(), List.of(ModuleType.WARHEAD),
                    ModItems.PATROL_DRONE_SPAWN_EGG.get(), List.of(ModuleType.DART_GUN, ModuleType.PAYLOAD_BAY, ModuleType.STORAGE),
                    ModItems.INTERCEPTOR_DRONE_SPAWN_EGG.get(), List.of(ModuleType.WARHEAD),
                    ModItems.BOMBER_DRONE_SPAWN_EGG.get(), List.of(ModuleType.PAYLOAD_BAY),
                    ModItems.ROCKET_DRONE_SPAWN_EGG.get(), List.of(ModuleType.ROCKET_POD),
                    ModItems.SCOUT_DRONE_SPAWN_EGG.get(), List.of(ModuleType.TARGETING),
                    ModItems.JAMMER_DRONE_SPAWN_EGG.get(), List.of(ModuleType.STORAGE),
                    ModItems.VILLAGE_DRONE_SPAWN_EGG.get(), List.of(ModuleType.DART_GUN, ModuleType.PAYLOAD_BAY, ModuleType.STORAGE));
            modules.forEach((egg, allowed) -> {
                // Every egg hatches at the same block, so each drone is discarded before the next
                // one, otherwise get(0) could return an earlier drone.
                NpcDroneEntity npc = hatch(s, egg, NpcDroneEntity.class, new BlockPos(6, 64, 6));
                assertNotNull(npc.getAssembly().frameSpec(), egg + " has a frame");
                assertTrue(allowed.contains(npc.getAssembly().moduleType()), egg + ": " + npc.getAssembly().moduleType());
                npc.discard();
            });

            HostileDroneEntity kamikaze = hatch(s, ModItems.HOSTILE_DRONE_SPAWN_EGG.get(), HostileDroneEntity.class, new BlockPos(5, 64, 5));
            // Waits up to 200 ticks and stops early once the kamikaze has removed itself.
            for (int i = 0; i < 200 && !kamikaze.isRemoved(); i++) s.tick(1);
            assertTrue(kamikaze.isRemoved(), "rammed home");
            // The explosion must come from this drone, not merely happen somewhere in the level.
            assertTrue(s.level().explosions().stream().anyMatch(e -> e.source() == kamikaze));
            // Heals the player so the blast damage does not affect the checks that follow.
            s.player().setHealth(s.player().getMaxHealth());

            // Counts the alert sounds played so far, so the check after the scout counts only new
            // alerts.
            long beeps = s.level().playedSounds().stream().filter(p -> p.sound() == ModSounds.DETECTOR_ALERT.get()).count();
            ScoutDroneEntity scout = hatch(s, ModItems.SCOUT_DRONE_SPAWN_EGG.get(), ScoutDroneEntity.class, new BlockPos(5, 64, 5));
            // Waits up to 40 ticks and stops early once the player is glowing.
            for (int i = 0; i < 40 && !s.player().hasEffect(MobEffects.GLOWING); i++) s.tick(1);
            assertTrue(s.player().hasEffect(MobEffects.GLOWING), "the scout marks the player");
            assertTrue(s.level().playedSounds().stream().filter(p -> p.sound() == ModSounds.DETECTOR_ALERT.get()).count() > beeps);
            scout.discard();

            DroneEntity mine = drone(s.player(), new BlockPos(0, 64, 2));
            assertTrue(s.player().startRiding(mine));
            fly(s, mine, 30);
            // The signal strength after 30 ticks of flight with no jammer is the baseline; after
            // the jammer hatches it must fall by more than 0.3.
            float clear = mine.getRssi();
            hatch(s, ModItems.JAMMER_DRONE_SPAWN_EGG.get(), JammerDroneEntity.class, new BlockPos(3, 64, 3));
            fly(s, mine, 20);
            assertTrue(mine.getRssi() < clear - 0.3f, "jammed: " + mine.getRssi() + " vs " + clear);
        } finally {
            s.stop();
        }
    }

    @Test
    void j24_villageDronesGuardVillagesInNewChunksAndHuntMobsNotPlayers() {
        StandInLauncher.Session s = Host.start();
        try {
            // a village over every loaded chunk east of x = 0
            s.level().structureManager().addStructure(StructureTags.VILLAGE, new AABB(0, -64, -1000, 1000, 320, 1000));
            // Fifteen ticks let the new chunks load and their village drones spawn.
            s.tick(15);
            List<VillageDroneEntity> guards = s.level().getEntitiesOfClass(VillageDroneEntity.class, new AABB(-200, -100, -200, 200, 400, 200));
            assertFalse(guards.isEmpty());
            for (VillageDroneEntity g : guards) {
                // Each guard's anchor lies over the village to the east of x 0 and 7 blocks above
                // the world surface at its column.
                assertTrue(g.anchor.getX() > 0, "over the village: " + g.anchor);
                int surface = s.level().getHeight(Heightmap.Types.WORLD_SURFACE, g.anchor.getX(), g.anchor.getZ());
                assertEquals(surface + 7, g.anchor.getY());
                // The spawned guards are discarded so that only the hatched guard below is left to
                // pick targets.
                g.discard();
            }

            VillageDroneEntity guard = hatch(s, ModItems.VILLAGE_DRONE_SPAWN_EGG.get(), VillageDroneEntity.class, new BlockPos(2, 64, 2));
            s.tick(40);
            // After 40 ticks near the player, the guard still has no target.
            assertNull(guard.getTarget(), "players are left alone");
            s.player().setGameMode(GameType.CREATIVE); // out of the raider's reach
            HostileDroneEntity raider = hatch(s, ModItems.HOSTILE_DRONE_SPAWN_EGG.get(), HostileDroneEntity.class, new BlockPos(-4, 64, 4));
            // Waits up to 60 ticks for the guard to pick a target, which must be the hostile
            // drone.
            for (int i = 0; i < 60 && guard.getTarget() == null; i++) s.tick(1);
            assertSame(raider, guard.getTarget());
        } finally {
            s.stop();
        }
    }
}
