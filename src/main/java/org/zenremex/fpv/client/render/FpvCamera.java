/*
 * Overrides the view angles each frame while FPV mode is active, using the piloted drone if there
 * is one and the plane only when there is none. A heavy-lift drone gets a level view built from
 * its interpolated heading plus gimbal yaw and pitch. Other drones and planes blend last-tick and
 * current attitude quaternions by the partial tick, add the camera or gimbal rotation, and convert
 * the result back to yaw, pitch and roll. A stabilized plane gimbal keeps only the view direction
 * and drops roll.
 */
package org.zenremex.fpv.client.render;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.zenremex.fpv.client.PilotView;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;

/** FPV cockpit camera: tracks the drone/plane's visual pose plus gimbal/camera angle. */
public final class FpvCamera {
    private FpvCamera() {
    }

    public static void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        if (!PilotView.isFpvActive()) {
            return;
        }
        float pt = event.getPartialTick();

        DroneEntity drone = PilotView.currentDrone();
        if (drone != null) {
            if (drone.isHeavyLift()) {
                // rotLerp interpolates through the shortest arc, so a heading moving from 179 to
                // -179 turns 2 degrees instead of sweeping the long way round.
                float heading = Mth.rotLerp(pt, drone.yRotO, drone.getYRot());
                // Roll is forced to zero and pitch comes only from the gimbal, so the heavy-lift
                // view ignores how the airframe itself tilts.
                event.setYaw(heading + drone.getGimbalYaw());
                event.setPitch(-drone.getGimbalPitch());
                event.setRoll(0.0F);
            } else {
                // Interpolated drone attitude, tilted by the FPV camera angle.
                Quaternionf q = new Quaternionf(DroneEntity.attitudeQuat(
                        drone.yRotO, drone.xRotO, drone.getPrevRoll()))
                        .slerp(DroneEntity.attitudeQuat(drone.getYRot(), drone.getXRot(),
                                drone.getRoll()), pt);
                // Applied after the slerp as a local rotation, so the camera angle tilts relative
                // to the drone body rather than the world.
                q.rotateX((float) Math.toRadians(-drone.getCameraAngle()));
                apply(event, DroneEntity.decomposeAttitude(q));
            }
            return;
        }

        PlaneEntity plane = PilotView.currentPlane();
        if (plane == null) {
            return;
        }
        // Interpolated aircraft orientation, then FPV gimbal.
        org.joml.Quaternionf q = new org.joml.Quaternionf(DroneEntity.attitudeQuat(
                plane.yRotO, plane.xRotO, plane.getPrevRoll()))
                .slerp(DroneEntity.attitudeQuat(plane.getYRot(), plane.getXRot(),
                        plane.getRoll()), pt)
                .rotateY((float) Math.toRadians(-plane.getGimbalYaw()))
                .rotateX((float) Math.toRadians(-plane.getGimbalPitch()));
        // Forward is local +Z after body and gimbal rotation; yaw is atan2(-x, z) and pitch is
        // asin(y), so a forward of (0, 0, 1) gives yaw 0 and pitch 0.
        if (plane.isStabilizedGimbalView()) {
            org.joml.Vector3f fwd =
                    q.transform(new org.joml.Vector3f(0.0F, 0.0F, 1.0F));
            event.setYaw((float) Math.toDegrees(Math.atan2(-fwd.x, fwd.z)));
            // The clamp keeps asin defined when float error pushes the y component slightly past 1
            // or -1.
            event.setPitch((float) -Math.toDegrees(Math.asin(Mth.clamp(fwd.y, -1.0F, 1.0F))));
            event.setRoll(0.0F);
        } else {
            apply(event, DroneEntity.decomposeAttitude(q));
        }
    }

    /**
     * Copies a three-element array into the event in the order yaw, pitch, roll.
     */
    private static void apply(ViewportEvent.ComputeCameraAngles event, float[] a) {
        event.setYaw(a[0]);
        event.setPitch(a[1]);
        event.setRoll(a[2]);
    }
}
