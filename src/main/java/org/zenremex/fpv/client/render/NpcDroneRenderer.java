/*
 * Draws an NPC drone. extractRenderState keeps the entity, and submit wraps the collector in
 * SubmitBuffers, runs render, flushes once and then calls the base submit. render moves the
 * origin, yaws and tilts the model, applies the overall visual scale, and places each part through
 * part. Each part call pushes and pops its own pose.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.MountPoint;
import org.zenremex.fpv.entity.NpcDroneEntity;

/**
 * Renderer for {@link NpcDroneEntity}: draws its modular drone assembly,
 * facing the entity's body yaw and tilted forward with horizontal speed.
 * Props spin at a fixed rate, alternating direction per motor.
 */
public class NpcDroneRenderer extends EntityRenderer<NpcDroneEntity, NpcDroneRenderer.State> {

    /**
     * State holds the entity itself, so render reads its fields at submit time.
     */
    public static class State extends EntityRenderState {
        NpcDroneEntity entity;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("fpv", "textures/entity/drone.png");

    public NpcDroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NpcDroneEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // render depends on this reference; without it, state.entity stays null.
        state.entity = entity;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        SubmitBuffers buffer = new SubmitBuffers(collector);
        render(state.entity, state.partialTick, poseStack, buffer, state.lightCoords);
        buffer.flush();
        super.submit(state, poseStack, collector, camera);
    }

    private void render(NpcDroneEntity e, float partialTick, PoseStack pose, SubmitBuffers buffer, int packedLight) {
        DroneAssembly a = e.getAssembly();
        // The frame is drawn whether or not the spec is null. Mounted parts and motors need a
        // spec.
        FrameSpec spec = a.frameSpec();
        DroneVisual v = DroneVisual.of(spec);
        pose.pushPose();
        // Origin at the bounding-box center, as in ModularDroneRenderer.
        pose.translate(0, e.getBbHeight() * 0.5, 0);
        // rotLerp blends along the shorter way round, so 350° to 10° passes through 0°, not 180°.
        float yaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
        pose.rotate(Axis.YP.rotationDegrees(180 - yaw));
        // Forward tilt grows with horizontal speed, capped at 18°.
        float tilt = Mth.clamp((float) e.getDeltaMovement().horizontalDistance() * 55f, 0f, 18f);
        // The tilt comes after the yaw, so it turns about the drone's own sideways axis.
        pose.rotate(Axis.XP.rotationDegrees(-tilt));
        // This scale comes before the parts, so mount offsets and each part's own scale are
        // multiplied by it.
        pose.scale(v.scale(), v.scale(), v.scale());

        part(a.frame, pose, buffer, packedLight, 0, 0, 0, 0, v.frameScale());
        if (spec != null) {
            // Battery, camera and module at their mounts.
            part(a.battery, pose, buffer, packedLight, spec.batteryMount().x(), spec.batteryMount().y(), spec.batteryMount().z(), 0, v.batteryScale());
            part(a.camera, pose, buffer, packedLight, spec.cameraMount().x(), spec.cameraMount().y(), spec.cameraMount().z(), 0, v.cameraScale());
            part(a.module, pose, buffer, packedLight, spec.moduleMount().x(), spec.moduleMount().y(), spec.moduleMount().z(), 0, v.moduleScale());

            // The rate is a fixed 45° per tick and ignores throttle. For example, tick 10 with
            // partialTick 0.5 gives 472.5°.
            float spin = (e.tickCount + partialTick) * 45f;
            // Motors and props share index i, so both arrays need at least motorCount entries.
            for (int i = 0; i < spec.motorCount(); i++) {
                MountPoint m = spec.motorMounts().get(i);
                // Arm spread widens only the horizontal offsets; the height m.y() is kept.
                float x = m.x() * v.armSpread();
                float z = m.z() * v.armSpread();
                part(a.motors[i], pose, buffer, packedLight, x, m.y(), z, 0, v.motorScale());
                // Even indices spin forward and odd ones backward, so i=0 gets +spin and i=1 gets
                // −spin.
                part(a.props[i], pose, buffer, packedLight, x, m.y() + v.propLift(), z, (i % 2 == 0) ? spin : -spin, v.propScale());
            }
        }
        pose.popPose();
    }

    private void part(ItemStack stack, PoseStack pose, SubmitBuffers buffer, int light, float x, float y, float z, float spinDeg, float scale) {
        // Empty slots return before any push, so the pose stack stays balanced.
        if (stack.isEmpty()) {
            return;
        }
        pose.pushPose();
        pose.translate(x, y, z);
        // The translate comes before the scale, so the offset is in the parent's units while the
        // item is scaled.
        pose.scale(scale, scale, scale);
        if (spinDeg != 0) {
            pose.rotate(Axis.YP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, pose, light);
        pose.popPose();
    }
}
