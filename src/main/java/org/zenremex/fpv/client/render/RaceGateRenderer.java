/*
 * Draws each race gate while a client race is active: the hoop, a curved ribbon towards the next
 * route point, the gate's route number and a green "GATE" tag on the gate to fly through next.
 * extractRenderState stores the block entity in the State, and submit later reads everything live
 * from it. Hoop and ribbon are written into one RaceFrames buffer of a per-call SubmitBuffers that
 * is flushed when render returns. All points are converted to coordinates relative to the gate's
 * block position. The ribbon is a cubic Bezier whose control points come from neighbouring route
 * blocks looked up in the level.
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
import org.joml.Vector3f;
import org.zenremex.fpv.block.RaceGateBlock;
import org.zenremex.fpv.block.entity.RaceGateBlockEntity;
import org.zenremex.fpv.block.entity.RaceStartBlockEntity;
import org.zenremex.fpv.client.ClientRaceState;

/** Draws a race gate hoop, its route line to the next gate and its labels. */
public class RaceGateRenderer implements BlockEntityRenderer<RaceGateBlockEntity, RaceGateRenderer.State> {

    /**
     * Carries only the block entity, so colour, size and route data are read at submit time rather
     * than copied during extraction.
     */
    public static class State extends BlockEntityRenderState {
        RaceGateBlockEntity be;
    }

    private final Font font;

    public RaceGateRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RaceGateBlockEntity be, State state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.be = be;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Geometry is only recorded during render; the flush afterwards is what hands it to the
        // collector.
        SubmitBuffers buf = new SubmitBuffers(collector);
        render(state.be, pose, buf, camera);
        buf.flush();
    }

    private void render(RaceGateBlockEntity be, PoseStack pose, SubmitBuffers buf, CameraRenderState camera) {
        // Outside an active race nothing is drawn, not even the hoop or labels.
        if (!ClientRaceState.active()) return;
        int c = be.getColor();
        // Alpha comes from the colour's top byte, e.g. 0x80FF0000 gives 128/255 ≈ 0.50, and a zero
        // byte falls back to fully opaque.
        float a = ((c >> 24) & 0xFF) / 255f;
        if (a <= 0f) a = 1f;
        // getSize is used as a diameter, so r is the hoop radius.
        float r = be.getSize() / 2f;
        Vec3 worldCenter = be.center();
        Vector3f center = local(be.getBlockPos(), worldCenter);
        Vector3f n = be.normal().normalize();

        VertexConsumer vc = buf.getBuffer(RaceFrames.type());
        Matrix4f mat = pose.last().pose();

        int idx = be.getRouteIndex();
        int hit = ClientRaceState.gatesHit();
        // A route index of 0 or less means the gate is not on the route; next marks the gate just
        // after the last one hit, e.g. with 2 gates hit, gate 3.
        boolean next = idx > 0 && idx == hit + 1;
        // Gates already passed (1 to hit) lose their hoop; with hit = 2, gates 1 and 2 are hidden,
        // gate 3 uses NEXT/WHITE and gates 4 and on use their own shades.
        if (idx <= 0 || idx > hit) {
            float[] main = next ? RaceFrames.NEXT : RaceFrames.shade(c, 1.0f);
            float[] alt = next ? RaceFrames.WHITE : RaceFrames.shade(c, 0.32f);
            RaceFrames.hoop(vc, mat, center, n, r, RaceGateBlock.FRAME_RADIUS, main, alt, a);
        }
        // The segment leaving the last gate hit leads to the next gate, so with hit = 2 only gate
        // 2's line is highlighted.
        boolean activeSegment = idx > 0 && idx == hit;
        float[] lineColor = activeSegment ? RaceFrames.NEXT : RaceFrames.shade(c, 0.85f);
        renderRouteLine(be, center, vc, mat, lineColor, a);

        if (idx > 0) renderLabel(String.valueOf(idx), center, pose, buf, camera, 0.05f, 0xFFFFFFFF);
        if (next) {
            Vector3f[] b = RaceFrames.basis(n);
            // The tag sits along b[1] at the radius plus 0.9 from the centre, outside the rim.
            Vector3f label = new Vector3f(center).add(new Vector3f(b[1]).mul(r + 0.9f));
            renderLabel("GATE", label, pose, buf, camera, 0.09f, 0xFF40FF60);
        }
    }

    /**
     * Subtracting in double before the float cast keeps precision at large world coordinates.
     */
    private static Vector3f local(BlockPos origin, Vec3 world) {
        return new Vector3f(
                (float) (world.x - origin.getX()),
                (float) (world.y - origin.getY()),
                (float) (world.z - origin.getZ()));
    }

    private static void renderRouteLine(RaceGateBlockEntity be, Vector3f from, VertexConsumer vc,
                                        Matrix4f mat, float[] color, float alpha) {
        BlockPos next = be.getNextRoutePos();
        if (next == null) return;
        // Lines from passed gates other than the last one hit are skipped; with hit = 3, gates 1
        // and 2 draw none while gate 3 draws the highlighted one, and off-route gates always draw.
        if (be.getRouteIndex() > 0 && be.getRouteIndex() < ClientRaceState.gatesHit()) return;
        Vec3 source = be.center();
        BlockPos origin = be.getBlockPos();
        // With no previous route block, prevPoint equals from, which tangent and curveHandle then
        // handle as a one-sided case.
        Vec3 prevTarget = routeCenter(be, be.getPrevRoutePos(), source);
        Vec3 target = routeCenter(be, next, source);
        // The point after the target only exists when the target is a gate; otherwise it falls
        // back to the target itself.
        Vec3 nextTarget = routeCenter(be, nextNextPos(be, next), target);
        Vector3f prevPoint = local(origin, prevTarget);
        Vector3f to = local(origin, target);
        Vector3f nextPoint = local(origin, nextTarget);
        float handleOut = curveHandle(from, prevPoint, to);
        float handleIn = curveHandle(to, from, nextPoint);
        // The outgoing control point follows the prev-to-target direction and the incoming one the
        // from-to-after-next direction, giving a smooth curve through consecutive gates.
        Vector3f p1 = new Vector3f(from).add(tangent(from, prevPoint, to, handleOut));
        Vector3f p2 = new Vector3f(to).sub(tangent(to, from, nextPoint, handleIn));
        List<Vector3f> points = new ArrayList<>();
        points.add(new Vector3f(from));
        // 24 steps plus the start give 25 points, and t = 1 lands exactly on the target.
        for (int i = 1; i <= 24; i++) {
            float t = i / 24.0f;
            points.add(cubic(from, p1, p2, to, t));
        }
        RaceFrames.ribbon(vc, mat, points, 0.11f, color, alpha, true);
    }

    /**
     * Null positions use the caller's fallback; gates and start blocks give their frame centres,
     * and any other block its cube centre.
     */
    private static Vec3 routeCenter(RaceGateBlockEntity be, BlockPos pos, Vec3 fallback) {
        if (pos == null) return fallback;
        Level level = be.getLevel();
        if (level != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof RaceGateBlockEntity next) return next.center();
            if (blockEntity instanceof RaceStartBlockEntity start) return start.frameCenter();
        }
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Looks one step further only through a gate; a missing level, null position or non-gate block
     * gives null.
     */
    private static BlockPos nextNextPos(RaceGateBlockEntity be, BlockPos pos) {
        Level level = be.getLevel();
        if (level == null || pos == null || !(level.getBlockEntity(pos) instanceof RaceGateBlockEntity next))
            return null;
        return next.getNextRoutePos();
    }

    /**
     * The direction runs from the previous to the next neighbour; if they coincide (within 0.01
     * block) it falls back to point-to-next, and if that is also degenerate the handle contributes
     * nothing.
     */
    private static Vector3f tangent(Vector3f point, Vector3f prevPoint, Vector3f nextPoint, float handle) {
        Vector3f t = new Vector3f(nextPoint).sub(prevPoint);
        if (t.lengthSquared() < 1.0e-4f) t.set(nextPoint).sub(point);
        if (t.lengthSquared() < 1.0e-4f) return new Vector3f();
        return t.normalize().mul(handle);
    }

    /**
     * span is the shorter neighbour distance (the longer if one is zero); turn maps the bend's
     * cosine to 0 straight, 0.5 right angle, 1 reversal. Example: span 10 with a right angle gives
     * 10 × 0.555 = 5.55; span 1 gives max(1.2, 0.28) = 1.2, then the 0.85 cap wins.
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
     * Standard cubic Bezier in Bernstein form; t = 0 returns a and t = 1 returns d.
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

    private void renderLabel(String s, Vector3f at, PoseStack pose, SubmitBuffers buf,
                             CameraRenderState camera, float scale, int color) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Rotating by the camera orientation keeps the label facing the viewer; the negated x and
        // y scale flip the text upright and readable.
        pose.rotate(camera.orientation);
        pose.scale(-scale, -scale, scale);
        buf.collector().submitText(
                pose,
                -font.width(s) / 2f, -4f,
                Component.literal(s).getVisualOrderText(),
                false,
                Font.DisplayMode.SEE_THROUGH,
                15728880,
                color,
                0,
                0);
        pose.popPose();
    }

    /**
     * Hoops and ribbons extend well beyond the block, so off-screen rendering stays on and the
     * visible range reaches 256 blocks.
     */
    public boolean shouldRenderOffScreen() { return true; }

    public int getViewDistance() { return 256; }

    @Override
    public AABB getRenderBoundingBox(RaceGateBlockEntity be) { return be.getRenderBoundingBox(); }
}
