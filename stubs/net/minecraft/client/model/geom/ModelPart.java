// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A posable part of a model: a pivot (in 1/16 block units), a rotation (radians, applied Z, Y, X),
 * boxes and child parts. Rendering emits each box's six faces into the consumer.
 */
public final class ModelPart {
    /** A box, in pixels relative to the pivot. */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private float initX, initY, initZ, initXRot, initYRot, initZRot;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = new LinkedHashMap<>(children);
    }

    /** Sets the pivot and makes the current pose the one {@link #resetPose()} returns to. */
    public ModelPart setInitialPose(float x, float y, float z, float xRot, float yRot, float zRot) {
        initX = this.x = x;
        initY = this.y = y;
        initZ = this.z = z;
        initXRot = this.xRot = xRot;
        initYRot = this.yRot = yRot;
        initZRot = this.zRot = zRot;
        return this;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void resetPose() {
        x = initX;
        y = initY;
        z = initZ;
        xRot = initXRot;
        yRot = initYRot;
        zRot = initZRot;
    }

    /** This part and all parts below it. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> out = new ArrayList<>();
        out.add(this);
        for (ModelPart child : children.values()) out.addAll(child.getAllParts());
        return out;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        // The game also applies the part's x, y and z scale at this point; this stub has no scale
        // fields.
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        Matrix4f m = poseStack.last().pose();
        for (Cube c : cubes) emit(buffer, m, c, light, overlay, color);
        for (ModelPart child : children.values()) child.render(poseStack, buffer, light, overlay, color);
        poseStack.popPose();
    }

    private static void emit(VertexConsumer b, Matrix4f m, Cube c, int light, int overlay, int color) {
        float x1 = c.minX / 16f, y1 = c.minY / 16f, z1 = c.minZ / 16f;
        float x2 = c.maxX / 16f, y2 = c.maxY / 16f, z2 = c.maxZ / 16f;
        float[][] faces = {
            {x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, 0, -1, 0},
            {x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, 0, 1, 0},
            {x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, 0, 0, -1},
            {x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, 0, 0, 1},
            {x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, -1, 0, 0},
            {x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, 1, 0, 0}};
        for (float[] f : faces) {
            for (int i = 0; i < 4; i++) {
                // Unlike the game, which maps each face to its own region of the texture, every
                // face here spans the whole texture from UV 0 to 1.
                b.addVertex(m, f[i * 3], f[i * 3 + 1], f[i * 3 + 2]).setColor(color).setUv(i == 1 || i == 2 ? 1 : 0,
                        i >= 2 ? 1 : 0).setOverlay(overlay).setLight(light).setNormal(f[12], f[13], f[14]);
            }
        }
    }
}
