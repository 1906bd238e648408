/*
 * Draws translucent box models for race ghosts and replay playback during the custom geometry
 * pass. setGhosts stores tinted recordings and a start tick in static state; each frame the game
 * time since that tick plus the partial tick becomes a fractional frame index, while replays take
 * theirs from ReplayManager. Both paths blend two neighbouring frames, position linearly and
 * orientation by quaternion slerp, then build a quad or plane shape from boxes in camera-relative
 * space. All geometry goes into one translucent entity buffer that is flushed once after drawing.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;
import org.zenremex.fpv.client.ClientRaceState;
import org.zenremex.fpv.client.ReplayManager;
import org.zenremex.fpv.race.GhostFrame;
import org.zenremex.fpv.race.GhostRecording;
import org.zenremex.fpv.replay.ReplayRecording;

/**
 * Renders recorded runs in-world. Two modes share the pipeline:
 *
 * <ul>
 *   <li><b>Race ghosts</b> ({@link #setGhosts}): translucent past runs,
 *       personal best tinted cyan (purple when it is also the overall best),
 *       overall best tinted gold, advancing with the race timer.
 *   <li><b>Replay clip</b> ({@link ReplayManager}): the current playback
 *       recording, drawn with its saved model type.
 * </ul>
 *
 * Positions are interpolated with the partial tick, so playback is smooth
 * at any framerate.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class GhostRenderer {
    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /**
     * Every face maps this whole texture from UV (0,0) to (1,1), tinted by the ghost or replay
     * colour.
     */
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("fpv", "textures/entity/drone.png");

    /** Translucency of ghost geometry. */
    private static final float ALPHA = 0.42F;

    /**
     * The r, g and b values are per-vertex colour multipliers in the 0 to 1 range.
     */
    private record Ghost(GhostRecording rec, float r, float g, float b) {}

    /**
     * Static state written by setGhosts and clear and read every frame by onRenderLevel.
     */
    private static final List<Ghost> GHOSTS = new java.util.ArrayList<>();
    /**
     * Game tick that frame 0 of every ghost lines up with; one recorded frame is consumed per tick
     * of elapsed time.
     */
    private static long startTime;

    /** Install ghosts for a new starting-gate lap. {@code personalIsOverall} =
     *  the personal best is also the overall best (tinted purple). */
    public static void setGhosts(
            long startTime,
            boolean personalIsOverall,
            GhostRecording personal,
            GhostRecording overall) {
        // Replaces the previous set instead of appending, so at most two ghosts are held, personal
        // first and then overall.
        GHOSTS.clear();
        GhostRenderer.startTime = startTime;
        if (personal != null) {
            if (personalIsOverall) {
                GHOSTS.add(new Ghost(personal, 0.75F, 0.45F, 1.0F)); // purple = your best, also overall best
            } else {
                GHOSTS.add(new Ghost(personal, 0.3F, 0.85F, 1.0F)); // cyan = your best
            }
        }
        // Added whenever given, independent of personalIsOverall, so both recordings are drawn if
        // both are passed.
        if (overall != null) {
            GHOSTS.add(new Ghost(overall, 1.0F, 0.8F, 0.25F)); // gold = overall best
        }
    }

    /**
     * Leaves startTime untouched; the next setGhosts call overwrites it.
     */
    public static void clear() {
        GHOSTS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(SubmitCustomGeometryEvent event) {
        if (mc().level == null) return;
        // Stored ghosts only show while ClientRaceState reports an active race, so they stay
        // hidden between races without being cleared.
        boolean renderRaceGhosts = !GHOSTS.isEmpty() && ClientRaceState.active();
        ReplayRecording replay = ReplayManager.playback();
        if (!renderRaceGhosts && replay == null) return;

        float partial = mc().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Example: startTime 1000, game time 1012 and partial 0.5 give elapsed 12.5, which blends
        // frames 12 and 13 halfway.
        float elapsed = mc().level.getGameTime() - startTime + partial;
        // A start tick still in the future pins the ghosts to their first frame.
        if (elapsed < 0) elapsed = 0;

        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // A fresh identity PoseStack, so each model's placement comes only from its translation
        // relative to the camera.
        PoseStack pose = new PoseStack();
        SubmitBuffers buffers = new SubmitBuffers(event.getSubmitNodeCollector());
        VertexConsumer vc =
                buffers.getBuffer(RenderTypes.entityTranslucent(TEXTURE));

        if (renderRaceGhosts) {
            for (Ghost ghost : GHOSTS) {
                drawGhost(ghost, elapsed, cam, pose, vc);
            }
        }
        if (replay != null) {
            drawReplay(replay, ReplayManager.renderFrame(partial), cam, pose, vc);
        }
        // Must run after all drawing so the collected geometry is submitted for this frame.
        buffers.flush();
    }

    private static void drawGhost(
            Ghost ghost,
            float elapsed,
            Vec3 cam,
            PoseStack pose,
            VertexConsumer vc) {
        GhostRecording rec = ghost.rec();
        int n = rec.frameCount();
        if (n == 0) return;
        // Past the end the ghost parks on its final pose: with n = 50 and elapsed 80, idxf is 49,
        // i0 and i1 are both 49 and t is 0.
        float idxf = Math.min(elapsed, n - 1f);
        int i0 = (int) Math.floor(idxf);
        int i1 = Math.min(i0 + 1, n - 1);
        float t = idxf - i0;

        GhostFrame f0 = rec.frame(i0);
        GhostFrame f1 = rec.frame(i1);
        drawModel(rec.modelType(), f0, f1, t, cam, pose, vc, ghost.r(), ghost.g(), ghost.b());
    }

    private static void drawReplay(
            ReplayRecording replay,
            double frame,
            Vec3 cam,
            PoseStack pose,
            VertexConsumer vc) {
        // frame is expected to lie between 0 and frameCount - 1; only i1 is clamped to the last
        // index.
        int i0 = (int) Math.floor(frame);
        int i1 = Math.min(i0 + 1, replay.frameCount() - 1);
        float t = (float) (frame - i0);
        // Replays are drawn with a fixed red-orange tint.
        drawModel(
                replay.modelType(),
                replay.frame(i0),
                replay.frame(i1),
                t,
                cam,
                pose,
                vc,
                1F,
                0.35F,
                0.22F);
    }

    private static void drawModel(
            int modelType,
            GhostFrame f0,
            GhostFrame f1,
            float t,
            Vec3 cam,
            PoseStack pose,
            VertexConsumer vc,
            float r,
            float g,
            float b) {
        // Position is blended linearly between the two frames by t in the range 0 to 1.
        double x = Mth.lerp(t, f0.x(), f1.x());
        double y = Mth.lerp(t, f0.y(), f1.y());
        double z = Mth.lerp(t, f0.z(), f1.z());
        // Drones spin/flip constantly, so blend orientation as quaternions
        // instead of raw angles.
        Quaternionf q = modelQuat(f0.yaw(), f0.pitch(), f0.roll())
                .slerp(modelQuat(f1.yaw(), f1.pitch(), f1.roll()), t);

        // Each model is pushed and popped so its translation, rotation and scale do not leak into
        // the next one.
        pose.pushPose();
        // Subtracting the camera position in doubles keeps the float coordinates small even far
        // from the world origin.
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        pose.rotate(q);
        float s = scaleFor(modelType);
        pose.scale(s, s, s);
        org.joml.Matrix4f mat = pose.last().pose();
        int light = 15728880; // full brightness

        // Only model type 3 uses the plane shape; every other type, including unknown ones, draws
        // the quad.
        if (modelType == 3) { // plane: fuselage + wing + tail
            drawPlane(vc, mat, light, r, g, b);
        } else {
            drawQuad(vc, mat, light, r, g, b);
        }
        pose.popPose();
    }

    /**
     * Rotations are applied yaw, then pitch, then roll, each about the already-rotated axes, with
     * yaw mirrored as 180 - yaw and pitch and roll negated.
     */
    private static Quaternionf modelQuat(float yaw, float pitch, float roll) {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(180 - yaw))
                .rotateX((float) Math.toRadians(-pitch))
                .rotateZ((float) Math.toRadians(-roll));
    }

    /**
     * Uniform scale per model type; any type not listed falls back to 0.6.
     */
    private static float scaleFor(int modelType) {
        return switch (modelType) {
            case 1 -> 0.35F;
            case 2 -> 0.5F;
            case 3 -> 1.0F; // plane
            default -> 0.6F; // quad (body is ~0.36 wide)
        };
    }

    private static void drawQuad(
            VertexConsumer vc,
            org.joml.Matrix4f mat,
            int light,
            float r,
            float g,
            float b) {
        // Body + four X arms with motor pods -- a recognisable ghost drone.
        box(vc, mat, light, -0.18F, -0.06F, -0.14F, 0.18F, 0.06F, 0.18F, r, g, b);
        // Arms reach the four corners at (±0.5, ±0.5), each about 0.707 long before the model
        // scale.
        float half = 0.5F;
        float thickness = 0.03F;
        float[][] corners = {
            {half, -half}, {-half, -half}, {half, half}, {-half, half}
        };
        for (float[] c : corners) {
            float cx = c[0], cz = c[1];
            // Each arm runs from the centre to its tip, drawn along x in a frame turned about y
            // so that x points at the tip.
            org.joml.Matrix4f arm = new org.joml.Matrix4f(mat)
                    .rotateY((float) Math.atan2(-cz, cx));
            // Example: corner (0.5, -0.5) gives atan2(0.5, 0.5) = 45 degrees, which turns local x
            // toward (0.707, 0, -0.707), and a length of 0.707 ends the arm exactly at the corner.
            box(vc, arm, light, 0, -thickness, -thickness,
                    (float) Math.sqrt(cx * cx + cz * cz), thickness, thickness, r, g, b);
            // Motor pod: a thin 0.4 by 0.4 plate centred on the arm tip, drawn in the unrotated
            // frame.
            box(vc, mat, light, cx - 0.2F, 0.03F, cz - 0.2F, cx + 0.2F, 0.05F, cz + 0.2F,
                    r, g, b);
        }
    }

    /**
     * The plane faces along z: a fuselage from -0.5 to 0.5, a 1.4-wide wing near the middle, a
     * tailplane at the z = 0.5 end and an upright fin above it.
     */
    private static void drawPlane(
            VertexConsumer vc,
            org.joml.Matrix4f mat,
            int light,
            float r,
            float g,
            float b) {
        // Fuselage, wing, elevator, fin -- in model space.
        box(vc, mat, light, -0.08F, -0.05F, -0.5F, 0.08F, 0.06F, 0.5F, r, g, b);
        box(vc, mat, light, -0.7F, -0.01F, -0.05F, 0.7F, 0.02F, 0.18F, r, g, b);
        box(vc, mat, light, -0.25F, -0.01F, 0.38F, 0.25F, 0.02F, 0.5F, r, g, b);
        box(vc, mat, light, -0.02F, 0.02F, 0.4F, 0.02F, 0.22F, 0.5F, r, g, b);
    }

    /** Axis-aligned box: one quad per face, each with its own normal. */
    private static void box(
            VertexConsumer vc,
            org.joml.Matrix4f mat,
            int light,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float r,
            float g,
            float b) {
        // All faces share the fixed ALPHA; only the tint changes between ghosts and replays.
        float a = ALPHA;
        // Each face lists its four corners in a cycle around the face, so they form one quad, with
        // a unit normal pointing out of the box.
        addQuad(vc, mat, light, x1, y2, z1, x2, y2, z1, x2, y2, z2, x1, y2, z2, r, g, b, a, 0, 1, 0); // top
        addQuad(vc, mat, light, x1, y1, z1, x1, y1, z2, x2, y1, z2, x2, y1, z1, r, g, b, a, 0, -1, 0); // bottom
        addQuad(vc, mat, light, x1, y1, z1, x2, y1, z1, x2, y2, z1, x1, y2, z1, r, g, b, a, 0, 0, -1); // -z
        addQuad(vc, mat, light, x1, y1, z2, x1, y2, z2, x2, y2, z2, x2, y1, z2, r, g, b, a, 0, 0, 1); // +z
        addQuad(vc, mat, light, x2, y1, z1, x2, y1, z2, x2, y2, z2, x2, y2, z1, r, g, b, a, 1, 0, 0); // +x
        addQuad(vc, mat, light, x1, y1, z1, x1, y2, z1, x1, y2, z2, x1, y1, z2, r, g, b, a, -1, 0, 0); // -x
    }

    /**
     * Sets colour, UV, overlay, light and normal on each of the four vertices, with UVs stepping
     * (0,0), (1,0), (1,1), (0,1) in corner order.
     */
    private static void addQuad(
            VertexConsumer vc,
            org.joml.Matrix4f mat,
            int light,
            float ax,
            float ay,
            float az,
            float bx,
            float by,
            float bz,
            float cx,
            float cy,
            float cz,
            float dx,
            float dy,
            float dz,
            float r,
            float g,
            float b,
            float a,
            float nx,
            float ny,
            float nz) {
        vc.addVertex(mat, ax, ay, az).setColor(r, g, b, a).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(mat, bx, by, bz).setColor(r, g, b, a).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(mat, cx, cy, cz).setColor(r, g, b, a).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(mat, dx, dy, dz).setColor(r, g, b, a).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }
}
