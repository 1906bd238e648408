// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.model.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/**
 * A humanoid rig: head, body, two arms (3 pixels wide when slim, else 4) and two legs, in the
 * usual y-down model space with the root at the neck (feet 24 pixels below).
 */
public class PlayerModel {
    public final ModelPart root;
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        this.slim = slim;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** The part tree for the rig. */
    public static ModelPart createMesh(boolean slim) {
        float arm = slim ? 3 : 4;
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(-4, -8, -4, 4, 0, 4).setInitialPose(0, 0, 0, 0, 0, 0));
        parts.put("body", part(-4, 0, -2, 4, 12, 2).setInitialPose(0, 0, 0, 0, 0, 0));
        parts.put("right_arm", part(-arm + 1, -2, -2, 1, 10, 2).setInitialPose(-5, 2, 0, 0, 0, 0));
        parts.put("left_arm", part(-1, -2, -2, arm - 1, 10, 2).setInitialPose(5, 2, 0, 0, 0, 0));
        parts.put("right_leg", part(-2, 0, -2, 2, 12, 2).setInitialPose(-1.9F, 12, 0, 0, 0, 0));
        parts.put("left_leg", part(-2, 0, -2, 2, 12, 2).setInitialPose(1.9F, 12, 0, 0, 0, 0));
        // Only six cubes and no overlay layers: the game's player model also has hat, jacket,
        // sleeve and trouser parts, and its createMesh takes a cube deformation and returns a mesh
        // definition rather than baked parts.
        return new ModelPart(List.of(), parts).setInitialPose(0, 0, 0, 0, 0, 0);
    }

    private static ModelPart part(float x1, float y1, float z1, float x2, float y2, float z2) {
        return new ModelPart(List.of(new ModelPart.Cube(x1, y1, z1, x2, y2, z2)), Map.of());
    }

    public boolean slim() {
        return slim;
    }

    public List<ModelPart> allParts() {
        return root.getAllParts();
    }

    public void resetPose() {
        for (ModelPart p : allParts()) p.resetPose();
    }

    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(poseStack, buffer, light, overlay, color);
    }
}
