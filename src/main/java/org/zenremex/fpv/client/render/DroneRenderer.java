/*
 * Draws drone entities as a stack of item models plus coloured boxes, picking parts and layout
 * only by drone type. extractRenderState keeps a reference to the entity. submit wraps the
 * collector in SubmitBuffers, runs render, then flushes before handing off to the base submit.
 * When the viewer flies the drone in first person, render draws at most the front props in a
 * camera-relative viewmodel pose. Otherwise it places the model at mid-height, turns it by the
 * attitude interpolated between ticks, scales it, and draws the frame, electronics, motors,
 * spinning props, type-specific boxes and drop charges. Kamikaze drones skip the frustum test
 * within 1024 blocks.
 */
package org.zenremex.fpv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameRole;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.FrameSpecs;
import org.zenremex.fpv.assembly.MountPoint;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.CinewhoopDroneEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.KamikazeDroneEntity;
import org.zenremex.fpv.entity.RacingDroneEntity;
import org.zenremex.fpv.entity.RemoteRacingDroneEntity;
import org.zenremex.fpv.entity.TinyWhoopDroneEntity;

/**
 * Entity renderer that pairs DroneEntity with its own State, so the drawing code can read
 * drone-specific fields from the entity itself.
 */
public class DroneRenderer extends EntityRenderer<DroneEntity, DroneRenderer.State> {

    public static class State extends EntityRenderState {
        /**
         * Live entity reference set in extractRenderState. render reads position, rotation,
         * throttle and ammo from it at submit time, and takes only partialTick and light from the
         * state.
         */
        DroneEntity entity;
    }

    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("fpv", "textures/entity/drone.png");
    /**
     * Squared form of 1024 blocks, so distances can be compared without a square root.
     */
    private static final double FAR_RENDER_DISTANCE_SQR = 1024.0D * 1024.0D;

    public DroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public boolean shouldRender(DroneEntity entity, Frustum frustum, double camX, double camY, double camZ,
                                 float partialTicks) {
        // Only kamikaze drones get the long-range bypass. Every other type goes straight to the
        // base check.
        if (entity instanceof KamikazeDroneEntity) {
            double dx = entity.getX() - camX;
            double dy = entity.getY() - camY;
            double dz = entity.getZ() - camZ;

            // Squared distance from camera to drone. For example dx = 600, dy = 0, dz = 800 gives
            // 1,000,000, which is under 1,048,576, so the drone renders even if it is outside the
            // frustum.
            if (dx * dx + dy * dy + dz * dz < FAR_RENDER_DISTANCE_SQR) {
                return true;
            }
        }

        // Farther kamikaze drones and all other types use the base frustum and distance test.
        return super.shouldRender(entity, frustum, camX, camY, camZ, partialTicks);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DroneEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Must run every frame, because submit draws from this reference rather than from copied
        // values.
        state.entity = entity;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Every part from render is written into this wrapper. flush must follow render and come
        // before the base submit, so that output is handed over in one go.
        SubmitBuffers buffer = new SubmitBuffers(collector);
        render(state.entity, state.partialTick, poseStack, buffer, state.lightCoords);
        buffer.flush();
        super.submit(state, poseStack, collector, camera);
    }

    private void render(DroneEntity entity, float partialTick, PoseStack poseStack, SubmitBuffers buffer, int packedLight) {
        Minecraft mc = Minecraft.getInstance();
        // True when the camera is the drone itself or an entity riding it, and the view is first
        // person. Third-person views of one's own drone take the normal path.
        boolean fpvSelf = mc.getCameraEntity() != null
                && (mc.getCameraEntity() == entity || mc.getCameraEntity().getVehicle() == entity)
                && mc.options.getCameraType() == CameraType.FIRST_PERSON;

        // In own-FPV view the full body is never drawn, so it cannot block the camera. The branch
        // returns early, so with FPV_PROPS_IN_VIEW off nothing is drawn at all.
        if (fpvSelf) {
            if (Config.FPV_PROPS_IN_VIEW.get()) {
                poseStack.pushPose();
                applyFpvViewmodelPose(poseStack, entity, partialTick);

                // The build scale is multiplied by the config factor, so viewmodel props can be
                // sized apart from the world model.
                float s = getScale(entity) * Config.FPV_PROPS_SCALE.get().floatValue();
                poseStack.scale(s, s, s);
                // propsOnly = true limits output to motors and props on the negative-z side.
                renderAssembledDrone(entity, poseStack, buffer, packedLight, entity.tickCount + partialTick, true);
                poseStack.popPose();
            }
            return;
        }

        float scale = getScale(entity);
        poseStack.pushPose();
        // Lifts the origin to the middle of the bounding box, so rotations pivot about the drone's
        // centre rather than its feet.
        poseStack.translate(0.0F, entity.getBbHeight() / 2.0F, 0.0F);

        // Slerps between last tick's and this tick's model orientation. At partialTick 0.5 the
        // drone is drawn halfway between the two attitudes, which avoids stepping at tick rate.
        Quaternionf q = new Quaternionf(modelQuat(entity.yRotO,
                entity.xRotO,
                entity.getPrevRoll())
                ).slerp(modelQuat(entity.getYRot(),
                entity.getXRot(),
                entity.getRoll()),
                partialTick);
        poseStack.rotate(q);

        // Tailsitters get an extra 90 degree pitch after attitude and before scale, so the model
        // is stood on its tail within the drone's own frame.
        if (entity.isTailsitter()) {
            poseStack.rotate(Axis.XP.rotationDegrees(90.0F));
        }

        poseStack.scale(scale, scale, scale);

        // Uses the fractional tick count as the time base, so prop spin animates smoothly between
        // ticks.
        renderAssembledDrone(entity, poseStack, buffer, packedLight, entity.tickCount + partialTick, false);

        // Charges are drawn after the assembled parts with the same rotated and scaled pose, so
        // they hang under the body in model space.
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.entityCutout(TEXTURE));
        renderPayload(entity, consumer, poseStack, packedLight);

        poseStack.popPose();
    }

    /** Viewmodel pose for FPV-view props: world offset from drone origin, world attitude, mirror of camera. */
    public static void applyFpvViewmodelPose(PoseStack poseStack, DroneEntity entity, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Camera position is read live from the game renderer, not from the entity, so the props
        // follow the actual camera, including any offset it has from the drone.
        Vec3 camPos = mc.gameRenderer.mainCamera().position();
        // Drone position interpolated between ticks, matching how the camera is placed between
        // ticks.
        double ex = Mth.lerp(partialTick, entity.xOld, entity.getX());
        double ey = Mth.lerp(partialTick, entity.yOld, entity.getY());
        double ez = Mth.lerp(partialTick, entity.zOld, entity.getZ());

        // Drone attitude slerped for this frame, then pitched by the negative camera tilt, giving
        // the camera's own orientation.
        Quaternionf qCam = new Quaternionf(DroneEntity.attitudeQuat(entity.yRotO,
                entity.xRotO,
                entity.getPrevRoll()))
                .slerp(DroneEntity.attitudeQuat(entity.getYRot(),
                        entity.getXRot(),
                        entity.getRoll()),
                        partialTick)
                .rotateX((float) Math.toRadians(-entity.getCameraAngle()));
        // The camera quaternion is split into angles and rebuilt as a view rotation: element 2
        // about Z, element 1 about X, and element 0 plus 180 degrees about Y.
        float[] angles = DroneEntity.decomposeAttitude(qCam);
        Quaternionf rView = new Quaternionf()
                .rotateZ((float) Math.toRadians(angles[2]))
                .rotateX((float) Math.toRadians(angles[1]))
                .rotateY((float) Math.toRadians(angles[0] + 180.0f));

        // Moves from the drone origin to the camera, so the rest of the pose is relative to the
        // eye.
        poseStack.translate(camPos.x - ex, camPos.y - ey, camPos.z - ez);
        // The inverse of the view rotation turns camera-space offsets into the rendered frame,
        // which keeps the props fixed on screen as the drone turns.
        poseStack.rotate(rView.conjugate());

        // Config offsets push the props below and ahead of the eye. Forward is negative z here.
        poseStack.translate(0.0, Config.FPV_PROPS_DOWN.get(), -Config.FPV_PROPS_FORWARD.get());
        poseStack.rotate(Axis.XP.rotationDegrees(entity.getCameraAngle()));
    }

    /**
     * Model orientation order is yaw, then pitch, then roll. Yaw is mirrored as 180 minus yaw, so
     * yaw 0 turns the model half a circle about Y. Pitch and roll are negated.
     */
    private static Quaternionf modelQuat(float yaw, float pitch, float roll) {
        return new Quaternionf()
                .rotateY((float) Math.toRadians(180.0F - yaw))
                .rotateX((float) Math.toRadians(-pitch))
                .rotateZ((float) Math.toRadians(-roll));
    }

    private float getScale(DroneEntity entity) {
        // Each call builds a fresh default build for the type and reads its visual scale.
        return defaultBuild(entity).visual().scale();
    }

    private void renderAssembledDrone(DroneEntity entity, PoseStack poseStack, SubmitBuffers buffer,
                                      int packedLight, float tick, boolean propsOnly) {
        // The build depends only on the drone's class, so two drones of one type always look the
        // same.
        DefaultBuild build = defaultBuild(entity);
        if (!propsOnly) {
            FrameModels.render(build.frame, poseStack, buffer, packedLight, build.visual().frameScale());
            // Flight controller and video transmitter use fixed offsets rather than frame mounts.
            // The transmitter is drawn at 90 percent of the electronics scale.
            renderPart(build.flightController, poseStack, buffer, packedLight, 0.0F, 0.030F, -0.010F, 0.0F,
                    build.visual().electronicsScale());
            renderPart(build.videoTransmitter, poseStack, buffer, packedLight, 0.0F, 0.040F, 0.12F, 0.0F,
                    build.visual().electronicsScale() * 0.9F);

            renderPart(build.battery, poseStack, buffer, packedLight, build.spec.batteryMount().x(),
                    build.spec.batteryMount().y(),
                    build.spec.batteryMount().z(),
                    0.0F, build.visual().batteryScale());
            renderCameraPart(build.camera, poseStack, buffer, packedLight,
                    build.spec.cameraMount().x(),
                    build.spec.cameraMount().y(),
                    build.spec.cameraMount().z(),
                    build.visual().cameraScale());
            // Only 5-inch-frame types carry a module. Tiny whoops and cinewhoops get EMPTY, which
            // is skipped here.
            if (!build.module.isEmpty()) {
                renderPart(build.module, poseStack, buffer, packedLight, build.spec.moduleMount().x(),
                        build.spec.moduleMount().y(),
                        build.spec.moduleMount().z(),
                        0.0F, build.visual().moduleScale());
            }
        }

        // Degrees of prop rotation, growing with time and throttle. Throttle 0.5 at tick 100 gives
        // 0.5 × 100 × 40 = 2000 degrees.
        float spin = entity.getVisualThrottle() * tick * 40.0F;
        // Interceptor frames lay their rotors on their side, see renderRotorPart.
        boolean axial = build.spec.role() == FrameRole.INTERCEPTOR;
        for (int i = 0; i < build.spec.motorCount(); i++) {
            MountPoint m = build.spec.motorMounts().get(i);
            // Arm spread scales only the horizontal mount offsets. Height stays as in the spec.
            float x = m.x() * build.visual().armSpread();
            float z = m.z() * build.visual().armSpread();
            // In the FPV viewmodel, mounts with positive z are skipped, leaving the front rotors
            // that sit in view.
            if (propsOnly && z > 0.0F) continue;
            // Alternates direction by mount index, so neighbouring props counter-rotate: even
            // indexes turn with +spin, odd with -spin.
            float propSpin = (i % 2 == 0) ? spin : -spin;
            if (axial) {
                renderRotorPart(build.motor, poseStack, buffer, packedLight, x, m.y(), z, 0.0F,
                        build.visual().motorScale());
                // For axial rotors, prop lift is added along z, because the part is turned 90
                // degrees about X and its shaft now points along z.
                renderRotorPart(build.prop, poseStack, buffer, packedLight, x,
                        m.y(), z + build.visual().propLift(), propSpin, build.visual().propScale());
            } else {
                renderPart(build.motor, poseStack, buffer, packedLight, x, m.y(), z, 0.0F,
                        build.visual().motorScale());
                renderPart(build.prop, poseStack, buffer, packedLight, x, m.y() + build.visual().propLift(), z, propSpin,
                        build.visual().propScale());
            }
        }

        if (!propsOnly) {
            renderTypeDetails(entity, build, poseStack, buffer, packedLight);
        }
    }

    /**
     * Overload for parts drawn at unit scale.
     */
    private void renderPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light,
                            float x, float y, float z, float spinDeg) {
        renderPart(stack, poseStack, buffer, light, x, y, z, spinDeg, 1.0F);
    }

    private void renderPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light,
                            float x, float y, float z, float spinDeg, float scale) {
        // Order is translate, then scale, then spin. Spin comes last so it turns the part about
        // its own Y axis at the mount, and scale does not change the offset.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.scale(scale, scale, scale);
        if (spinDeg != 0.0F) {
            poseStack.rotate(Axis.YP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    private void renderRotorPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light,
                                 float x, float y, float z, float spinDeg, float scale) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Rotation is applied before scale and spin, so the prop spins about the turned shaft axis
        // rather than world Y.
        poseStack.rotate(Axis.XP.rotationDegrees(90.0F));
        poseStack.scale(scale, scale, scale);
        if (spinDeg != 0.0F) {
            poseStack.rotate(Axis.YP.rotationDegrees(spinDeg));
        }
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    private void renderCameraPart(ItemStack stack, PoseStack poseStack, SubmitBuffers buffer, int light,
                                  float x, float y, float z, float scale) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Fixed 22.5 degree tilt about X for the camera model, independent of the entity's camera
        // angle.
        poseStack.rotate(Axis.XP.rotationDegrees(22.5F));
        poseStack.scale(scale, scale, scale);
        buffer.item(stack, poseStack, light);
        poseStack.popPose();
    }

    private void renderTypeDetails(DroneEntity entity, DefaultBuild build, PoseStack poseStack,
                                   SubmitBuffers buffer, int packedLight) {
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.entityCutout(TEXTURE));
        // Ducts ring each motor mount at the same spread positions as the rotors. The radius is
        // 0.12 for tiny whoops and 0.16 for cinewhoops, lifted 0.01 above the mount.
        if (entity instanceof TinyWhoopDroneEntity || entity instanceof CinewhoopDroneEntity) {
            float radius = entity instanceof TinyWhoopDroneEntity ? 0.12F : 0.16F;
            for (MountPoint m : build.spec.motorMounts()) {
                renderDuct(consumer, poseStack, packedLight, m.x() * build.visual().armSpread(),
                        m.y() + 0.01F, m.z() * build.visual().armSpread(), radius);
            }
        }
        // Two thin vertical rails beside the body. The right one rises to 0.42 and the left to
        // 0.34.
        if (entity instanceof RemoteRacingDroneEntity) {
            Matrix4f mat = poseStack.last().pose();
            renderBox(consumer, mat, packedLight, 0.14F, 0.08F, 0.1F, 0.17F, 0.42F, 0.13F,
                    0.02F, 0.02F, 0.02F);
            renderBox(consumer, mat, packedLight, -0.17F, 0.08F, 0.1F, -0.14F, 0.34F, 0.13F,
                    0.02F, 0.02F, 0.02F);
        }
        // Both racing types get a flat cross bar 0.20 wide on top, so remote racers get rails and
        // bar together.
        if (entity instanceof RacingDroneEntity || entity instanceof RemoteRacingDroneEntity) {
            Matrix4f mat = poseStack.last().pose();
            renderBox(consumer, mat, packedLight, -0.10F, 0.11F, -0.02F, 0.10F, 0.13F, 0.02F,
                    0.03F, 0.03F, 0.03F);
        }
    }

    /**
     * Class checks run in order: tiny whoop, then cinewhoop, then every other type falls through
     * to the 5-inch build. New stacks are created on each call.
     */
    private static DefaultBuild defaultBuild(DroneEntity entity) {
        if (entity instanceof TinyWhoopDroneEntity) {
            return new DefaultBuild(FrameSpecs.FRAME_TINY_WHOOP,
                    new ItemStack(ModComponents.FRAME_TINY_WHOOP.get()),
                    new ItemStack(ModComponents.MOTOR_1103_8000.get()),
                    new ItemStack(ModComponents.PROP_65MM.get()),
                    new ItemStack(ModComponents.BATTERY_1S_300.get()),
                    new ItemStack(ModComponents.CAMERA_STANDARD.get()),
                    new ItemStack(ModComponents.FC_F411.get()),
                    new ItemStack(ModComponents.VTX_25MW.get()),
                    ItemStack.EMPTY);
        }
        if (entity instanceof CinewhoopDroneEntity) {
            return new DefaultBuild(FrameSpecs.FRAME_CINEWHOOP,
                    new ItemStack(ModComponents.FRAME_CINEWHOOP.get()),
                    new ItemStack(ModComponents.MOTOR_1404_4500.get()),
                    new ItemStack(ModComponents.PROP_3X2X3.get()),
                    new ItemStack(ModComponents.BATTERY_4S_650.get()),
                    new ItemStack(ModComponents.CAMERA_WIDE.get()),
                    new ItemStack(ModComponents.FC_F411.get()),
                    new ItemStack(ModComponents.VTX_200MW.get()),
                    ItemStack.EMPTY);
        }
        // Kamikaze drones show a warhead module. All other 5-inch types show a payload bay.
        ItemStack stockModule = entity instanceof KamikazeDroneEntity
                ? new ItemStack(ModComponents.MODULE_WARHEAD.get())
                : new ItemStack(ModComponents.MODULE_PAYLOAD_BAY.get());
        return new DefaultBuild(FrameSpecs.FRAME_5INCH,
                new ItemStack(ModComponents.FRAME_5INCH.get()),
                new ItemStack(ModComponents.MOTOR_2207_2450.get()),
                new ItemStack(ModComponents.PROP_5X4X3.get()),
                new ItemStack(ModComponents.BATTERY_4S_1300.get()),
                new ItemStack(ModComponents.CAMERA_STANDARD.get()),
                new ItemStack(ModComponents.FC_H7.get()),
                new ItemStack(ModComponents.VTX_800MW.get()),
                stockModule);
    }

    private record DefaultBuild(FrameSpec spec, ItemStack frame, ItemStack motor, ItemStack prop, ItemStack battery,
                                ItemStack camera, ItemStack flightController, ItemStack videoTransmitter, ItemStack module) {
        /**
         * Visual layout is derived from the frame spec on each call, not stored in the record.
         */
        DroneVisual visual() {
            return DroneVisual.of(spec);
        }
    }

    /**
     * Box-built frame: a body tinted redder for kamikaze, plates, an accent, four diagonal arms,
     * optional ducts and remote rails, all at fixed sizes.
     */
    private void renderFrame(DroneEntity entity, VertexConsumer consumer, PoseStack poseStack, int packedLight) {
        Matrix4f mat = poseStack.last().pose();
        boolean tiny = entity instanceof TinyWhoopDroneEntity;
        boolean cine = entity instanceof CinewhoopDroneEntity;
        boolean remote = entity instanceof RemoteRacingDroneEntity;
        boolean kamikaze = entity instanceof KamikazeDroneEntity;

        // Center body
        renderBox(consumer, mat, packedLight, -0.22F, -0.08F, -0.18F, 0.22F, 0.08F, 0.22F,
                kamikaze ? 0.18F : 0.12F, kamikaze ? 0.2F : 0.12F, kamikaze ? 0.12F : 0.12F);

        // Top plate
        renderBox(consumer, mat, packedLight, -0.16F, 0.08F, -0.12F, 0.16F, 0.14F, 0.18F,
                0.05F, 0.05F, 0.05F);

        // Front accent
        renderBox(consumer, mat, packedLight, -0.06F, 0.14F, -0.16F, 0.06F, 0.18F, 0.20F,
                0.8F, 0.12F, 0.08F);

        // 4 arms
        float al = tiny ? 0.42f : cine ? 0.48f : 0.55f;
        float at = tiny ? 0.025f : 0.04f;
        // Each arm box runs from the origin to one diagonal corner (plus or minus al, plus or
        // minus al). renderBox is handed corners in any sign order.
        renderBox(consumer, mat, packedLight, 0.0F, -at, -0.0F, al, at, -al, 0.4F, 0.4F, 0.4F);
        renderBox(consumer, mat, packedLight, -0.0F, -at, -0.0F, -al, at, -al, 0.4F, 0.4F, 0.4F);
        renderBox(consumer, mat, packedLight, 0.0F, -at, 0.0F, al, at, al, 0.4F, 0.4F, 0.4F);
        renderBox(consumer, mat, packedLight, -0.0F, -at, 0.0F, -al, at, al, 0.4F, 0.4F, 0.4F);

        // Cinewhoop prop guards
        if (cine || tiny) {
            // Duct radius here is 0.16 for tiny whoops and 0.20 for cinewhoops, wider than the
            // ring renderTypeDetails draws.
            float duct = tiny ? 0.16F : 0.20F;
            renderDuct(consumer, poseStack, packedLight, al, 0.01F, -al, duct);
            renderDuct(consumer, poseStack, packedLight, -al, 0.01F, -al, duct);
            renderDuct(consumer, poseStack, packedLight, al, 0.01F, al, duct);
            renderDuct(consumer, poseStack, packedLight, -al, 0.01F, al, duct);
        }

        // Remote racing hardware: long side rails and mast look.
        if (remote) {
            renderBox(consumer, mat, packedLight, 0.18F, 0.12F, 0.1F, 0.22F, 0.48F, 0.14F, 0.02F, 0.02F, 0.02F);
            renderBox(consumer, mat, packedLight, -0.22F, 0.12F, 0.1F, -0.18F, 0.40F, 0.14F, 0.02F, 0.02F, 0.02F);
        }
    }

    private void renderMotorsAndProps(DroneEntity entity, VertexConsumer consumer, PoseStack poseStack,
                                       int packedLight, float tick, float throttle) {
        // Same arm reach as renderFrame. Motors sit at the four arm tips, with diagonal pairs
        // sharing a spin direction.
        float al = entity instanceof TinyWhoopDroneEntity ? 0.42f : entity instanceof CinewhoopDroneEntity ? 0.48f : 0.55f;
        // Throttle times 40 gives the degrees per tick passed to renderMotorAt.
        float spin = throttle * 40.0F;

        renderMotorAt(consumer, poseStack, packedLight, al, 0.0F, -al, tick, spin, true);
        renderMotorAt(consumer, poseStack, packedLight, -al, 0.0F, -al, tick, spin, false);
        renderMotorAt(consumer, poseStack, packedLight, al, 0.0F, al, tick, spin, false);
        renderMotorAt(consumer, poseStack, packedLight, -al, 0.0F, al, tick, spin, true);
    }

    private void renderDuct(VertexConsumer consumer, PoseStack poseStack, int packedLight,
                            float x, float y, float z, float radius) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        Matrix4f mat = poseStack.last().pose();
        // Wall thickness is 22 percent of the radius. Radius 0.16 gives walls 0.0352 thick.
        float t = radius * 0.22F;
        // Four boxes form a hollow square: front and back walls span the full width, and left and
        // right walls span the full depth, overlapping at the corners. Each is 0.05 tall.
        renderBox(consumer, mat, packedLight, -radius, -0.025F, -radius, radius, 0.025F, -radius + t,
                0.08F, 0.08F, 0.08F);
        renderBox(consumer, mat, packedLight, -radius, -0.025F, radius - t, radius, 0.025F, radius,
                0.08F, 0.08F, 0.08F);
        renderBox(consumer, mat, packedLight, -radius, -0.025F, -radius, -radius + t, 0.025F, radius,
                0.08F, 0.08F, 0.08F);
        renderBox(consumer, mat, packedLight, radius - t, -0.025F, -radius, radius, 0.025F, radius,
                0.08F, 0.08F, 0.08F);
        poseStack.popPose();
    }

    private void renderMotorAt(VertexConsumer consumer, PoseStack poseStack, int packedLight,
                               float x, float y, float z, float tick, float spinRate, boolean cw) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);

        Matrix4f mat = poseStack.last().pose();

        // Motor can
        renderBox(consumer, mat, packedLight, -0.06F, -0.03F, -0.06F, 0.06F, 0.06F, 0.06F,
                0.3F, 0.3F, 0.3F);

        // Motor cap
        renderBox(consumer, mat, packedLight, -0.08F, 0.02F, -0.08F, 0.08F, 0.03F, 0.08F,
                0.25F, 0.25F, 0.25F);

        // Spinning prop
        if (spinRate > 1.0F) {
            // Throttle 0.5 gives spinRate 20. At tick 10 the angle is 200 degrees, or -200 when cw
            // is false.
            float angle = tick * spinRate * (cw ? 1 : -1);
            // The rotation is applied after the motor boxes, so only the blades turn.
            poseStack.rotate(Axis.YP.rotationDegrees(angle));
            float pr = 0.2F;
            float pw = 0.015F;
            renderBox(consumer, poseStack.last().pose(), packedLight, -pr, 0.04F, -pw, pr, 0.05F, pw,
                    0.4F, 0.6F, 0.9F);
            renderBox(consumer, poseStack.last().pose(), packedLight, -pw, 0.04F, -pr, pw, 0.05F, pr,
                    0.4F, 0.6F, 0.9F);
        } else {
            // Static prop blade
            renderBox(consumer, poseStack.last().pose(), packedLight, -0.15F, 0.04F, -0.01F, 0.15F, 0.05F, 0.01F,
                    0.4F, 0.6F, 0.9F);
            renderBox(consumer, poseStack.last().pose(), packedLight, -0.01F, 0.04F, -0.15F, 0.01F, 0.05F, 0.15F,
                    0.4F, 0.6F, 0.9F);
        }

        poseStack.popPose();
    }

    private void renderCamera(VertexConsumer consumer, PoseStack poseStack, int packedLight) {
        Matrix4f mat = poseStack.last().pose();
        // Dark camera body ahead of the frame on the negative-z side, with a blue lens box just in
        // front of it.
        renderBox(consumer, mat, packedLight, -0.05F, 0.03F, -0.25F, 0.05F, 0.08F, -0.18F,
                0.1F, 0.1F, 0.1F);
        renderBox(consumer, mat, packedLight, -0.025F, 0.04F, -0.26F, 0.025F, 0.07F, -0.25F,
                0.3F, 0.6F, 1.0F);
    }

    /**
     * Only non-kamikaze drones reach renderDropCharges.
     */
    private void renderPayload(DroneEntity entity, VertexConsumer consumer, PoseStack poseStack, int packedLight) {
        // Kamikaze drones show no drop charges.
        if (!(entity instanceof KamikazeDroneEntity)) {
            renderDropCharges(entity, consumer, poseStack, packedLight);
        }
    }

    private void renderDropCharges(DroneEntity entity, VertexConsumer consumer, PoseStack poseStack, int packedLight) {
        int ammo = entity.getPayloadAmmo();
        // Zero or negative ammo draws nothing.
        if (ammo <= 0) {
            return;
        }

        Matrix4f mat = poseStack.last().pose();
        // Centres the row on x = 0 with 0.12 spacing. With ammo 3, startX is -0.12 and the centres
        // are -0.12, 0 and 0.12. Each box is 0.09 wide, leaving 0.03 gaps.
        float startX = -0.06F * (ammo - 1);

        for (int i = 0; i < ammo; i++) {
            float cx = startX + (i * 0.12F);
            renderBox(consumer, mat, packedLight, cx - 0.045F, -0.18F, -0.06F, cx + 0.045F, -0.09F, 0.06F,
                    0.55F, 0.15F, 0.12F);
        }
    }

    /**
     * Emits one axis-aligned box as six quads of four vertices each. Every quad maps the full 0 to
     * 1 texture range, has alpha 1, no overlay and the given light. Normals point along the face
     * axis, and the r, g, b colour tints the texture.
     */
    private void renderBox(VertexConsumer consumer, Matrix4f mat, int packedLight,
                            float x1, float y1, float z1, float x2, float y2, float z2,
                            float r, float g, float b) {
        float u1 = 0.0F, v1 = 0.0F;
        float u2 = 1.0F, v2 = 1.0F;

        // Y+ (top)
        consumer.addVertex(mat, x1, y2, z1).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(mat, x2, y2, z1).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(mat, x2, y2, z2).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);
        consumer.addVertex(mat, x1, y2, z2).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 1.0F, 0.0F);

        // Y- (bottom)
        consumer.addVertex(mat, x1, y1, z1).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, -1.0F, 0.0F);
        consumer.addVertex(mat, x1, y1, z2).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, -1.0F, 0.0F);
        consumer.addVertex(mat, x2, y1, z2).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, -1.0F, 0.0F);
        consumer.addVertex(mat, x2, y1, z1).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, -1.0F, 0.0F);

        // Z- (front)
        consumer.addVertex(mat, x1, y1, z1).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, -1.0F);
        consumer.addVertex(mat, x2, y1, z1).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, -1.0F);
        consumer.addVertex(mat, x2, y2, z1).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, -1.0F);
        consumer.addVertex(mat, x1, y2, z1).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, -1.0F);

        // Z+ (back)
        consumer.addVertex(mat, x1, y1, z2).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        consumer.addVertex(mat, x1, y2, z2).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        consumer.addVertex(mat, x2, y2, z2).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);
        consumer.addVertex(mat, x2, y1, z2).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(0.0F, 0.0F, 1.0F);

        // X+ (right)
        consumer.addVertex(mat, x2, y1, z1).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x2, y1, z2).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x2, y2, z2).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x2, y2, z1).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(1.0F, 0.0F, 0.0F);

        // X- (left)
        consumer.addVertex(mat, x1, y1, z1).setColor(r, g, b, 1.0F).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(-1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x1, y2, z1).setColor(r, g, b, 1.0F).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(-1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x1, y2, z2).setColor(r, g, b, 1.0F).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(-1.0F, 0.0F, 0.0F);
        consumer.addVertex(mat, x1, y1, z2).setColor(r, g, b, 1.0F).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(-1.0F, 0.0F, 0.0F);
    }
}
