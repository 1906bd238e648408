package org.zenremex.fpv.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;

/**
 * Resolves which piloted entity the local player is controlling, so drones
 * and planes share one "is FPV active" check.
 */
public final class PilotView {

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private PilotView() {
	}

	/**
	 * The drone you're riding or viewing through, or null.
	 */
	public static DroneEntity currentDrone() {
		if (mc().player == null) return null;
		// Riding a drone wins over viewing through one. The camera check covers looking through a
		// drone without riding it.
		if (mc().player.getVehicle() instanceof DroneEntity d) return d;
		if (mc().getCameraEntity() instanceof DroneEntity d) return d;
		return null;
	}

	/**
	 * The plane you're flying, or null.
	 */
	public static PlaneEntity currentPlane() {
		if (mc().player == null) return null;
		// A plane counts only while ridden; the camera entity is not checked.
		if (mc().player.getVehicle() instanceof PlaneEntity p) return p;
		return null;
	}

	/**
	 * True while you're in first-person camera over a drone or plane.
	 */
	public static boolean isFpvActive() {
		// A third-person camera over a drone or plane does not count as FPV.
		return (currentDrone() != null || currentPlane() != null)
				&& mc().options.getCameraType() == CameraType.FIRST_PERSON;
	}
}
