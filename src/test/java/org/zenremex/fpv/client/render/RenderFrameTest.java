/*
 * Renders one frame piece by piece. It builds every registered entity renderer, spawns one of each
 * type on the client level and submits it into its own collector. It does the same for the mod's
 * block entity renderers, placing a matching block for each. It then has the client ride a drone
 * and posts ViewportEvent.ComputeCameraAngles to check the FPV camera. Last, it sets ghost
 * recordings and race state and posts SubmitCustomGeometryEvent to check that ghosts are drawn.
 * Ghost and race state are reset in finally.
 */
package org.zenremex.fpv.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.client.ClientRaceState;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.NpcDroneEntity;
import org.zenremex.fpv.race.GhostFrame;
import org.zenremex.fpv.race.GhostRecording;

/** J35: one frame through every registered renderer, the FPV camera and the ghosts. */
class RenderFrameTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void j35_oneFrameRunsEveryRendererTheFpvCameraAndTheGhosts() {
        StandInLauncher.Session session = Host.start();
        try {
            Minecraft mc = Minecraft.getInstance();
            LevelRenderState level = new LevelRenderState();
            // Each entity and block is placed 3 blocks further along X, so none share a spot.
            int x = 0;
            for (var e : EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(mc)).entrySet()) {
                Entity entity = e.getKey().create(mc.level, EntitySpawnReason.SPAWN_ITEM_USE);
                entity.setPos(x += 3, 70, 0);
                // An assembly with only a 5-inch frame, handed to modular and NPC drones; other
                // entity types ignore it.
                DroneAssembly a = new DroneAssembly(); // as the server syncs a built drone's parts
                a.frame = new ItemStack(ModComponents.FRAME_5INCH.get());
                if (entity instanceof ModularDroneEntity modular) modular.setAssembly(a);
                if (entity instanceof NpcDroneEntity npc) npc.setAssembly(a);
                mc.level.addFreshEntity(entity);
                EntityRenderer renderer = e.getValue();
                SubmitNodeCollector collector = new SubmitNodeCollector();
                // The render state is built at partial tick 0.5 and submitted into a fresh
                // collector, so the check below sees only this entity's output.
                renderer.submit(renderer.createRenderState(entity, 0.5f), new PoseStack(), collector, level.cameraRenderState);
                // Passes if either the geometry or the item submissions are non-empty.
                assertFalse(collector.geometry().isEmpty() && collector.items().isEmpty(), "nothing drawn for " + e.getKey());
            }

            var blockRenderers = BlockEntityRenderers.createBlockEntityRenderers(new BlockEntityRendererProvider.Context(mc));
            // The mod registers exactly three block entity renderers; adding one changes this
            // count.
            assertEquals(3, blockRenderers.size());
            for (var e : blockRenderers.entrySet()) {
                // Takes the first mod block whose default state the block entity type accepts;
                // orElseThrow fails when no mod block fits.
                BlockState state = ModBlocks.BLOCKS.getEntries().stream().map(h -> ((Block) h.get()).defaultBlockState())
                        .filter(e.getKey()::isValid).findFirst().orElseThrow();
                BlockPos pos = new BlockPos(x += 3, 64, 0);
                // Placing the block creates the block entity that is read on the next line; flag 3
                // means update neighbours and send to clients.
                mc.level.setBlock(pos, state, 3);
                BlockEntity be = mc.level.getBlockEntity(pos);
                var renderer = (BlockEntityRenderer) e.getValue();
                var renderState = renderer.createRenderState();
                // Extracts with the camera at the origin and null as the last argument; only
                // whether extraction and submission run through is checked.
                renderer.extractRenderState(be, renderState, 0.5f, Vec3.ZERO, null);
                renderer.submit(renderState, new PoseStack(), new SubmitNodeCollector(), level.cameraRenderState);
            }

            DroneEntity drone = ModEntities.RACING.get().create(mc.level, EntitySpawnReason.SPAWN_ITEM_USE);
            // Current and previous yaw are both 90, so interpolation at partial tick 0.5 still
            // gives 90.
            drone.setYRot(90);
            drone.yRotO = 90;
            mc.level.addFreshEntity(drone);
            assertTrue(session.client().startRiding(drone));
            // The event starts at zero angles; the mod's handler must overwrite them from the
            // ridden drone.
            ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(0.5f, 0, 0, 0));
            assertEquals(90f, angles.getYaw(), 1e-3, "the camera looks along the drone");
            assertEquals(-drone.getCameraAngle(), angles.getPitch(), 1e-3, "tilted up by the FPV camera angle");
            assertEquals(0f, angles.getRoll(), 1e-3);

            // A two-frame recording, used for both ghost slots.
            GhostRecording best = GhostRecording.of("Dev", UUID.randomUUID(), 40, 0,
                    List.of(new GhostFrame(1, 70, 1, 0, 0, 0, 0.5f), new GhostFrame(2, 70, 1, 0, 0, 0, 0.5f)));
            GhostRenderer.setGhosts(mc.level.getGameTime(), false, best, best);
            // Race state keyed to the current game time, like the ghosts above.
            ClientRaceState.set(1, 1, mc.level.getGameTime(), 0, 0, -1);
            SubmitNodeCollector collector = new SubmitNodeCollector();
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(level, collector));
            assertFalse(collector.geometry().isEmpty(), "the ghosts are drawn");
        } finally {
            // Resets ghosts and race state so later frames in other tests do not draw them.
            GhostRenderer.clear();
            ClientRaceState.set(0, 0, 0, 0, 0, -1);
            session.stop();
        }
    }
}
