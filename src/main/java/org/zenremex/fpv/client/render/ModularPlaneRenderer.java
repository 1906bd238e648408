/*
 * Draws a modular plane's camera, motors and props over the plane body by overriding renderExtras.
 * The extras come from the entity's assembly and frame spec. Each part is drawn by renderPart,
 * which pushes and pops its own pose, so parts never shift one another.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.assembly.MountPoint;
import org.zenremex.fpv.entity.PlaneEntity;

/** The plane body with the modular assembly's camera, motors and props drawn
 *  at the frame's mount points, scaled by the build's visual settings. */
public class ModularPlaneRenderer extends PlaneRenderer {
    public ModularPlaneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    protected void renderExtras(PlaneEntity entity, float partialTick, PoseStack poseStack, SubmitBuffers buffer, int packedLight) {
        // Only a ModularPlaneEntity has an assembly, so other planes get no extras.
        if (!(entity instanceof ModularPlaneEntity plane)) {
            return;
        }
        DroneAssembly a = plane.getAssembly();
        FrameSpec spec = a.frameSpec();
        // Without a frame spec there are no mount points, so nothing is drawn beyond the body.
        if (spec == null) {
            return;
        }
        DroneVisual v = DroneVisual.of(spec);
        // Camera at its mount.
        renderPart(a.camera, poseStack, buffer, packedLight, spec.cameraMount(), 0, v.cameraScale(), false);
        // Spin is in degrees. For example, tick 100, partialTick 0.5 and throttle 0.5 give 100.5 ×
        // 0.5 × 40 = 2010°. At zero throttle the spin is 0 and renderPart skips the rotation.
        float spin = (entity.tickCount + partialTick) * entity.getVisualThrottle() * 40f;
        for (int i = 0; i < spec.motorCount(); i++) {
            MountPoint m = spec.motorMounts().get(i);
            // Mounts behind the center (z > 0) are pushers and get turned to face aft.
            boolean pusher = m.z() > 0;
            // Mount coordinates are used as they are, without arm spread, and every prop gets the
            // same spin sign.
            renderPart(a.motors[i], poseStack, buffer, packedLight, m, 0, v.motorScale(), pusher);
            renderPart(a.props[i], poseStack, buffer, packedLight, m, spin, v.propScale(), pusher);
        }
    }

    private void renderPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light, MountPoint at, float spinDeg, float scale, boolean flip) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(at.x(), at.y(), at.z());
        poseStack.scale(scale, scale, scale);
        if (flip) {
            // Turn 180° about Y before the spin.
            poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
        }
        if (spinDeg != 0) {
            // The spin is about Z, the fore-aft axis along which mount z is measured. Because it
            // comes after the flip, pusher props still turn about their own axis.
            poseStack.rotate(Axis.ZP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }
}
