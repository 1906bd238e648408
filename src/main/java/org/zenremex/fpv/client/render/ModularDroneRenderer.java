package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameRole;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.assembly.MountPoint;

/**
 * Renders a modular drone from its assembled parts: frame, battery, camera,
 * module, firmware, motors and props, each placed at the frame's mount points.
 *
 * <p>Orientation is interpolated between the previous and current
 * yaw/pitch/roll with a quaternion slerp. When the local camera views through
 * this drone in first person, the body is hidden and, if enabled in the
 * config, only the front motors and props are drawn in the FPV viewmodel pose.
 */
public class ModularDroneRenderer extends EntityRenderer<ModularDroneEntity, ModularDroneRenderer.State> {

    public static class State extends EntityRenderState {
        ModularDroneEntity entity;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("fpv", "textures/entity/drone.png");

    public ModularDroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ModularDroneEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Keeps a reference to the live entity. Rotations, roll and tickCount are read from it at
        // submit time, not copied into the state.
        state.entity = entity;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // A new SubmitBuffers wraps this call's collector. It is flushed before the base submit
        // runs.
        SubmitBuffers buffer = new SubmitBuffers(collector);
        render(state.entity, state.partialTick, poseStack, buffer, state.lightCoords);
        buffer.flush();
        super.submit(state, poseStack, collector, camera);
    }

    private void render(ModularDroneEntity entity, float partialTick, PoseStack poseStack, SubmitBuffers buffer, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        // Viewing through this drone (or riding it) in first person: only the
        // props are drawn, in the viewmodel pose.
        boolean fpvSelf = mc.getCameraEntity() != null
                && (mc.getCameraEntity() == entity || mc.getCameraEntity().getVehicle() == entity)
                && mc.options.getCameraType() == CameraType.FIRST_PERSON;
        DroneAssembly assembly = entity.getAssembly();
        FrameSpec spec = assembly.frameSpec();
        if (fpvSelf) {
            if (Config.FPV_PROPS_IN_VIEW.get()) {
                // Push and pop keep the viewmodel transform off the caller's stack.
                poseStack.pushPose();
                DroneRenderer.applyFpvViewmodelPose(poseStack, entity, partialTick);
                // Drone scale times the configured viewmodel scale.
                float s = DroneVisual.of(spec).scale() * Config.FPV_PROPS_SCALE.get().floatValue();
                poseStack.scale(s, s, s);
                renderAssembly(entity, assembly, spec, poseStack, buffer, packedLight, partialTick, true);
                poseStack.popPose();
            }
            // Returns before the world-space body pass. In first person the body never draws, and
            // with the config option off nothing draws at all.
            return;
        }
        poseStack.pushPose();
        // Lift the pivot to the bounding-box center so the drone rotates about its middle instead
        // of about its feet.
        poseStack.translate(0.0F, entity.getBbHeight() / 2.0F, 0.0F);
        // Both orientations become quaternions before blending, so the turn takes the short way
        // across the ±180° yaw wrap. For example, yaw 179 to -179 turns 2°, where a plain angle
        // lerp would sweep through 0.
        Quaternionf q = new Quaternionf(modelQuat(entity.yRotO, entity.xRotO, entity.getPrevRoll()))
                .slerp(modelQuat(entity.getYRot(), entity.getXRot(), entity.getRoll()), partialTick);
        poseStack.rotate(q);
        // Tailsitters fly nose-up.
        if (spec != null && spec.isTailsitter()) {
            // Applied after the body rotation, so nose-up is relative to the drone's own frame.
            poseStack.rotate(Axis.XP.rotationDegrees(90.0F));
        }
        float s = DroneVisual.of(spec).scale();
        poseStack.scale(s, s, s);
        renderAssembly(entity, assembly, spec, poseStack, buffer, packedLight, partialTick, false);
        poseStack.popPose();
    }

    /**
     * Renders the assembly in the current (already scaled) model space.
     * {@code propsOnly} is the in-view FPV case: only motors and props are
     * drawn, without frame, battery, camera, module or firmware, and motors
     * behind the center (z > 0) are skipped.
     */
    private void renderAssembly(ModularDroneEntity entity, DroneAssembly assembly, FrameSpec spec,
                                PoseStack poseStack, SubmitBuffers buffer, int packedLight, float partialTick,
                                boolean propsOnly) {
        DroneVisual v = DroneVisual.of(spec);
        if (!propsOnly) {
            // The frame is drawn even when spec is null. Everything mounted below needs spec.
            FrameModels.render(assembly.frame, poseStack, buffer, packedLight, v.frameScale());
        }
        if (spec != null) {
            // Battery, camera, module and firmware at their mounts.
            if (!propsOnly) {
                renderPart(assembly.battery, poseStack, buffer, packedLight, spec.batteryMount().x(), spec.batteryMount().y(), spec.batteryMount().z(), 0, v.batteryScale());
                renderCameraPart(assembly.camera, poseStack, buffer, packedLight, spec.cameraMount().x(), spec.cameraMount().y(), spec.cameraMount().z(), v.cameraScale());
                renderPart(assembly.module, poseStack, buffer, packedLight, spec.moduleMount().x(), spec.moduleMount().y(), spec.moduleMount().z(), 0, v.moduleScale());
                // The firmware sits slightly above and ahead of the module.
                renderPart(assembly.firmware, poseStack, buffer, packedLight, spec.moduleMount().x(), spec.moduleMount().y() + 0.06F, spec.moduleMount().z() - 0.09F, 0, v.electronicsScale());
            }

            // Degrees of prop rotation, growing with time and throttle. At throttle 0.5 that is
            // 20° per tick, or 400°/s at 20 ticks/s. At throttle 0 the spin stays 0, so renderPart
            // skips the rotation and the props stand still.
            float spin = (entity.tickCount + partialTick) * entity.getVisualThrottle() * 40f;
            // Interceptors mount their motors and props as forward-facing rotors.
            boolean axial = spec.role() == FrameRole.INTERCEPTOR;
            for (int i = 0; i < spec.motorCount(); i++) {
                // Requires motorMounts, motors and props to each hold at least motorCount entries.
                MountPoint m = spec.motorMounts().get(i);
                float x = m.x() * v.armSpread();
                float z = m.z() * v.armSpread();
                // Only mounts strictly behind the center are dropped. A motor at z == 0 is still
                // drawn in view.
                if (propsOnly && z > 0) continue;
                // Even motor indices spin one way and odd ones the other.
                float s = (i % 2 == 0) ? spin : -spin;
                if (axial) {
                    renderRotorPart(assembly.motors[i], poseStack, buffer, packedLight, x, m.y(), z, 0, v.motorScale());
                    // For axial rotors, propLift offsets along z, the rotor axis, instead of along
                    // y.
                    renderRotorPart(assembly.props[i], poseStack, buffer, packedLight, x, m.y(), z + v.propLift(), s, v.propScale());
                } else {
                    renderPart(assembly.motors[i], poseStack, buffer, packedLight, x, m.y(), z, 0, v.motorScale());
                    renderPart(assembly.props[i], poseStack, buffer, packedLight, x, m.y() + v.propLift(), z, s, v.propScale());
                }
            }
        }
    }

    private void renderPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light, float x, float y, float z, float spinDeg, float scale) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.scale(scale, scale, scale);
        // A spin of exactly 0 skips the rotation. The scale is uniform, so spinning after scaling
        // gives the same result as before.
        if (spinDeg != 0) {
            poseStack.rotate(Axis.YP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    /**
     * Like {@link #renderPart}, but rotated 90° about X first, so the optional
     * spin turns about the forward axis.
     */
    private void renderRotorPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light, float x, float y, float z, float spinDeg, float scale) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.rotate(Axis.XP.rotationDegrees(90.0F));
        poseStack.scale(scale, scale, scale);
        if (spinDeg != 0) {
            poseStack.rotate(Axis.YP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    /** The FPV camera at its mount, tilted 22.5° about X. */
    private void renderCameraPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light, float x, float y, float z, float scale) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.rotate(Axis.XP.rotationDegrees(22.5F));
        poseStack.scale(scale, scale, scale);
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    /**
     * Rotation order is yaw, then pitch, then roll. Pitch and roll therefore act about the drone's
     * own yawed axes. The 180 - yaw term matches the yaw convention NpcDroneRenderer uses. Pitch
     * and roll are negated into model space.
     */
    private static Quaternionf modelQuat(float yaw, float pitch, float roll) {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(180.0F - yaw))
                .rotateX((float) Math.toRadians(-pitch))
                .rotateZ((float) Math.toRadians(-roll));
    }
}
