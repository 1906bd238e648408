/*
 * Draws a race start block that has a route: its start hoop and a "START" plate always, and during
 * a race also a finish hoop with a "FINISH" plate when a separate finish is set, plus a
 * highlighted ribbon to the first gate until any gate is hit. Like the gate renderer,
 * extractRenderState keeps the block entity, submit records into a SubmitBuffers and flushes it,
 * and every point is made relative to the start block's position. The curve helpers are the same
 * ones the gate renderer uses, but the first segment starts straight because there is no previous
 * route point.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.zenremex.fpv.client.ClientRaceState;

/** Draws the start hoop, the optional finish hoop and the first route segment. */
public class RaceStartRenderer implements BlockEntityRenderer<RaceStartBlockEntity, RaceStartRenderer.State> {

    /**
     * Holds the live block entity; all drawing data is read from it at submit time.
     */
    public static class State extends BlockEntityRenderState {
        RaceStartBlockEntity be;
    }

    private final Font font;

    public RaceStartRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RaceStartBlockEntity be, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.be = be;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // render only records vertices; flush submits them to the collector.
        SubmitBuffers buf = new SubmitBuffers(collector);
        render(state.be, pose, buf, camera);
        buf.flush();
    }

    private void render(RaceStartBlockEntity be, PoseStack pose, SubmitBuffers buf, CameraRenderState camera) {
        // A start with no route draws nothing, including its hoop and START plate.
        if (be.getRouteSize() <= 0) return;

        int c = be.getColor();
        // A zero alpha byte is treated as fully opaque.
        float a = ((c >> 24) & 0xFF) / 255f;
        if (a <= 0f) a = 1f;
        Matrix4f mat = pose.last().pose();
        BlockPos origin = be.getBlockPos();
        float r = be.getSize() / 2f;
        Vector3f center = local(origin, be.frameCenter());
        Vector3f n = be.normal().normalize();
        // Read once so the finish hoop and the first segment agree within one frame.
        boolean racing = ClientRaceState.active();
        Vector3f finishCenter = null, finishNormal = null;
        // A separately placed finish appears only while racing.
        if (racing && be.getFinishPos() != null) {
            Vec3 fn = be.finishNormal();
            Vector3f fv = new Vector3f((float) fn.x, (float) fn.y, (float) fn.z);
            // A near-zero finish normal skips the finish hoop and plate, since both need a
            // direction to orient them.
            if (fv.lengthSquared() > 1e-6f) {
                finishNormal = fv;
                finishCenter = local(origin, be.finishCenter());
            }
        }

        VertexConsumer vc = buf.getBuffer(RaceFrames.type());
        // Start hoop in the block colour with white alternate, frame radius 0.32; the finish hoop
        // uses the same radius in white and dark.
        RaceFrames.hoop(vc, mat, center, n, r, 0.32f,
                RaceFrames.shade(c, 1.0f), RaceFrames.WHITE, a);
        if (finishCenter != null) {
            RaceFrames.hoop(vc, mat, finishCenter, finishNormal, r, 0.32f,
                    RaceFrames.WHITE, RaceFrames.DARK, a);
        }
        if (racing) renderFirstSegment(be, vc, mat, a);
        // The START plate is drawn whether or not a race is running.
        renderPlateText(pose, buf, center, n, r, "START", 0xFF40FF40);
        if (finishCenter != null) renderPlateText(pose, buf, finishCenter, finishNormal, r, "FINISH", 0xFFFFFFFF);
    }

    /**
     * The plate sits along b[1] at the radius plus 1 and 0.36 along b[2], and faces along the hoop
     * normal rather than the camera, so it reads like a fixed sign.
     */
    private void renderPlateText(PoseStack pose, SubmitBuffers buf, Vector3f center, Vector3f normal,
                                 float r, String text, int color) {
        Vector3f[] b = RaceFrames.basis(normal);
        Vector3f p = new Vector3f(center).add(new Vector3f(b[1]).mul(r + 1.0f))
                .add(new Vector3f(b[2]).mul(0.36f));
        pose.pushPose();
        pose.translate(p.x, p.y, p.z);
        pose.rotate(new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f),
                new Vector3f(normal).normalize()));
        // Negated x and y flip the text upright; 0.14 sets its size in blocks per font unit.
        pose.scale(-0.14f, -0.14f, 0.14f);
        buf.collector().submitText(
                pose,
                -font.width(text) / 2f, -4f,
                Component.literal(text).getVisualOrderText(),
                false,
                Font.DisplayMode.SEE_THROUGH,
                15728880,
                color,
                0,
                0);
        pose.popPose();
    }

    /**
     * Subtracting in double before casting keeps precision far from the world origin.
     */
    private static Vector3f local(BlockPos origin, Vec3 world) {
        return new Vector3f(
                (float) (world.x - origin.getX()),
                (float) (world.y - origin.getY()),
                (float) (world.z - origin.getZ()));
    }

    /**
     * Shown only before the first gate is hit; returns early with no first route block, no level,
     * or when start and target coincide.
     */
    private static void renderFirstSegment(RaceStartBlockEntity be, VertexConsumer vc,
                                           Matrix4f mat, float alpha) {
        if (ClientRaceState.gatesHit() > 0) return;
        BlockPos first = be.getFirstRoutePos();
        if (first == null) return;
        Level level = be.getLevel();
        if (level == null) return;
        // Non-gate first blocks are aimed at their cube centre with no look-ahead; a gate gives
        // its frame centre and the point after it.
        Vec3 target = new Vec3(first.getX() + 0.5, first.getY() + 0.5, first.getZ() + 0.5);
        Vec3 nextTarget = target;
        BlockEntity blockEntity = level.getBlockEntity(first);
        if (blockEntity instanceof RaceGateBlockEntity gate) {
            target = gate.center();
            nextTarget = routeCenter(level, gate.getNextRoutePos(), target);
        }
        BlockPos origin = be.getBlockPos();
        Vector3f from = local(origin, be.frameCenter());
        Vector3f to = local(origin, target);
        Vector3f nextPoint = local(origin, nextTarget);
        Vector3f dir = new Vector3f(to).sub(from);
        if (dir.lengthSquared() < 1.0e-4f) return;
        // Passing from as its own previous point makes inLen zero, so span is the full distance
        // and turn stays 0; a 10-block segment gives max(1.2, 2.8) = 2.8, below the 8.5 cap.
        float handleOut = curveHandle(from, from, to);
        float handleIn = curveHandle(to, from, nextPoint);
        // With no earlier point, the curve leaves the start hoop straight towards the target.
        Vector3f p1 = new Vector3f(from).add(dir.normalize().mul(handleOut));
        Vector3f p2 = new Vector3f(to).sub(tangent(to, from, nextPoint, handleIn));
        List<Vector3f> points = new ArrayList<>();
        points.add(new Vector3f(from));
        for (int i = 1; i <= 24; i++) {
            float t = i / 24.0f;
            points.add(cubic(from, p1, p2, to, t));
        }
        // This segment is always drawn in the highlight colour, matching the next-gate hoop.
        RaceFrames.ribbon(vc, mat, points, 0.11f, RaceFrames.NEXT, alpha, true);
    }

    /**
     * The caller has already checked level for null; unknown blocks use their cube centre.
     */
    private static Vec3 routeCenter(Level level, BlockPos pos, Vec3 fallback) {
        if (pos == null) return fallback;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof RaceGateBlockEntity gate) return gate.center();
        if (blockEntity instanceof RaceStartBlockEntity start) return start.frameCenter();
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Falls back to point-to-next and then to a zero vector when directions collapse below 0.01
     * block.
     */
    private static Vector3f tangent(Vector3f point, Vector3f prevPoint, Vector3f nextPoint, float handle) {
        Vector3f t = new Vector3f(nextPoint).sub(prevPoint);
        if (t.lengthSquared() < 1.0e-4f) t.set(nextPoint).sub(point);
        if (t.lengthSquared() < 1.0e-4f) return new Vector3f();
        return t.normalize().mul(handle);
    }

    /**
     * Handle grows with the bend: 0.28 of span when straight, up to 0.83 on reversal, then clamped
     * to at least 1.2 and at most 0.85 × span.
     */
    private static float curveHandle(Vector3f point, Vector3f prevPoint, Vector3f nextPoint) {
        float inLen = point.distance(prevPoint);
        float outLen = point.distance(nextPoint);
        float span = Math.min(inLen, outLen);
        if (span < 1.0e-4f) span = Math.max(inLen, outLen);
        if (span < 1.0e-4f) return 0.0f;
        Vector3f in = new Vector3f(point).sub(prevPoint);
        Vector3f out = new Vector3f(nextPoint).sub(point);
        float turn = 0.0f;
        if (in.lengthSquared() >= 1.0e-4f && out.lengthSquared() >= 1.0e-4f) {
            turn = (1.0f - Math.max(-1.0f, Math.min(1.0f, in.normalize().dot(out.normalize())))) * 0.5f;
        }
        float handle = span * (0.28f + 0.55f * turn);
        return Math.min(span * 0.85f, Math.max(1.2f, handle));
    }

    /**
     * Cubic Bezier evaluated per axis; endpoints are returned exactly at t = 0 and 1.
     */
    private static Vector3f cubic(Vector3f a, Vector3f b, Vector3f c, Vector3f d, float t) {
        float inv = 1.0f - t;
        float inv2 = inv * inv;
        float t2 = t * t;
        return new Vector3f(
                inv2 * inv * a.x + 3f * inv2 * t * b.x + 3f * inv * t2 * c.x + t2 * t * d.x,
                inv2 * inv * a.y + 3f * inv2 * t * b.y + 3f * inv * t2 * c.y + t2 * t * d.y,
                inv2 * inv * a.z + 3f * inv2 * t * b.z + 3f * inv * t2 * c.z + t2 * t * d.z);
    }

    /**
     * The hoops and ribbon extend beyond the block, so off-screen culling is off and range is 256
     * blocks.
     */
    public boolean shouldRenderOffScreen() { return true; }

    public int getViewDistance() { return 256; }

    @Override
    public AABB getRenderBoundingBox(RaceStartBlockEntity be) { return be.getRenderBoundingBox(); }
}
