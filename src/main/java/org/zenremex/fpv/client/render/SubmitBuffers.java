/*
 * Each renderer creates one SubmitBuffers per submit call, asks it for VertexConsumers by
 * RenderType, writes geometry into them, then calls flush. flush turns each non-empty recorder
 * into one custom-geometry submission and empties the map, so getBuffer afterwards starts new
 * recorders. Items skip recording and go straight to the collector. The Recorder stores vertices
 * in two flat primitive lists, and each setter patches only the most recent vertex.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Bridges immediate-mode geometry builders to the submit-node pipeline.
 * <p>
 * Geometry builders emit into whatever VertexConsumer getBuffer(RenderType) returns. This records
 * vertices into a per-RenderType buffer and replays them in flush() through submitCustomGeometry
 * with an identity PoseStack, so callers must already bake their transform into the coordinates.
 */
public final class SubmitBuffers {
    /**
     * Shared by all instances; this class never pushes onto or changes it, so recorded coordinates
     * pass through untransformed.
     */
    private static final PoseStack IDENTITY = new PoseStack();

    private final SubmitNodeCollector collector;
    /**
     * Insertion order makes flush submit render types in the order they were first requested.
     */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    public SubmitBuffers(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    public SubmitNodeCollector collector() {
        return collector;
    }

    public VertexConsumer getBuffer(RenderType type) {
        // Asking twice for the same type returns the same recorder, so geometry appends to it.
        return recorders.computeIfAbsent(type, t -> new Recorder());
    }

    /** Submits an item with the given display context; custom pose transforms must be applied by the caller. */
    public void item(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, int light, Level level) {
        if (stack.isEmpty()) return;
        ItemStackRenderState state = new ItemStackRenderState();
        // Resolves the stack's model into a fresh state, passing null and 0 for the last two
        // arguments.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, context, level, null, 0);
        state.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, 0);
    }

    public void item(ItemStack stack, PoseStack poseStack, int light) {
        // Shortcut with the NONE display context and no level.
        item(stack, ItemDisplayContext.NONE, poseStack, light, null);
    }

    /** Call once, at the end of submit(). */
    public void flush() {
        for (Map.Entry<RenderType, Recorder> e : recorders.entrySet()) {
            Recorder rec = e.getValue();
            // Types requested but never written to produce no submission.
            if (rec.vertexCount() == 0) continue;
            // The lambda keeps its own reference to rec, so replay still works after
            // recorders.clear() below.
            collector.submitCustomGeometry(IDENTITY, e.getKey(), (pose, consumer) -> rec.replay(consumer));
        }
        recorders.clear();
    }

    /** Full-attribute vertex recorder. Unset color defaults to opaque white; uv, overlay and light to 0. */
    private static final class Recorder implements VertexConsumer {
        // Per vertex: 8 floats (x y z u v nx ny nz) + 3 ints (argb, overlayUV, lightUV) -- one
        // backing array each, no per-vertex allocation.
        private final FloatArrayList floats = new FloatArrayList();
        /**
         * Three ints per vertex, the overlay and light each packed as u in the low 16 bits and v
         * in the high 16.
         */
        private final IntArrayList ints = new IntArrayList();
        /**
         * Number of vertices added; both lists hold exactly count records.
         */
        private int count;

        int vertexCount() {
            return count;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Appends a complete default record: uv 0, normal (0, 1, 0), opaque white, overlay and
            // light 0. The setters then overwrite fields of this vertex.
            count++;
            floats.add(x);
            floats.add(y);
            floats.add(z);
            floats.add(0f);
            floats.add(0f);
            floats.add(0f);
            floats.add(1f);
            floats.add(0f);
            ints.add(0xFFFFFFFF);
            ints.add(0);
            ints.add(0);
            return this;
        }

        /**
         * Offset of the latest vertex; a setter must follow at least one addVertex, since count 0
         * gives a negative index.
         */
        private int fBase() {
            return (count - 1) * 8;
        }

        private int iBase() {
            return (count - 1) * 3;
        }

        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Masks each channel to 8 bits and packs as ARGB, e.g. (255, 0, 0, 128) gives
            // 0x80FF0000.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }

        @Override
        public VertexConsumer setColor(int argb) {
            ints.set(iBase(), argb);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            floats.set(fBase() + 3, u);
            floats.set(fBase() + 4, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Example: (3, 7) packs to 0x00070003; replay unpacks it with the same layout.
            ints.set(iBase() + 1, (u & 0xFFFF) | ((v & 0xFFFF) << 16));
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            ints.set(iBase() + 2, (u & 0xFFFF) | ((v & 0xFFFF) << 16));
            return this;
        }

        /**
         * Accepted for the chain but not stored; setLineWidth below is the same.
         */
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            floats.set(fBase() + 5, x);
            floats.set(fBase() + 6, y);
            floats.set(fBase() + 7, z);
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        /**
         * Re-emits each vertex in recorded order with every attribute; the unsigned shift keeps
         * the high 16 bits from sign-extending.
         */
        void replay(VertexConsumer out) {
            for (int i = 0; i < count; i++) {
                int f = i * 8;
                int n = i * 3;
                int overlay = ints.getInt(n + 1);
                int light = ints.getInt(n + 2);
                out.addVertex(floats.getFloat(f), floats.getFloat(f + 1), floats.getFloat(f + 2))
                        .setColor(ints.getInt(n))
                        .setUv(floats.getFloat(f + 3), floats.getFloat(f + 4))
                        .setUv1(overlay & 0xFFFF, overlay >>> 16)
                        .setUv2(light & 0xFFFF, light >>> 16)
                        .setNormal(floats.getFloat(f + 5), floats.getFloat(f + 6), floats.getFloat(f + 7));
            }
        }
    }
}
