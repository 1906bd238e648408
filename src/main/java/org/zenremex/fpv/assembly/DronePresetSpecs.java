package org.zenremex.fpv.assembly;

import static org.zenremex.fpv.component.ComponentCatalog.*;

import java.util.List;

import org.zenremex.fpv.component.ComponentCatalog;
import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Factory-build definitions: each is a frame plus its motor, prop, battery and camera, with an optional module and
 * warhead.
 *
 * <p>Some builds (the spotter and the carrier) carry a {@link Card} bay - pre-assembled drones already sitting in the
 * host.
 */
public final class DronePresetSpecs {

	/** A drone card pre-loaded in a bay: {@code count} copies of a {@link Build}. */
	public record Card(int count, Build build) {
	}

	/** A factory build. Each component and the module is a stats reference; the bay lists the pre-loaded cards. */
	public record Build(String id, ComponentStats frame, ComponentStats motor, ComponentStats prop,
			ComponentStats battery, ComponentStats camera, ComponentStats module, WarheadType warhead, List<Card> bay) {

		/**
		 * May be null when no known frame spec matches these stats; the methods below each treat
		 * null explicitly.
		 */
		public FrameSpec spec() {
			return FrameSpecs.byStats(frame);
		}

		/**
		 * An unknown frame counts as a multirotor.
		 */
		public boolean wing() {
			FrameSpec spec = spec();
			return spec != null && spec.isFixedWing();
		}

		/**
		 * An unknown frame falls back to four motors.
		 */
		public int motorCount() {
			FrameSpec spec = spec();
			return spec != null ? spec.motorCount() : 4;
		}

		/** True when all components and the module physically fit the frame. */
		public boolean fitsFrame() {
			// A frame with no spec never fits, whatever its components.
			if (spec() == null) return false;
			float size = frame.frameSize();
			boolean wing = wing();
			boolean fits = ComponentFit.battery(size, wing, battery) && ComponentFit.camera(size, camera)
					&& ComponentFit.motor(size, wing, motor) && ComponentFit.propeller(size, wing, prop);
			// Only a present module is checked; the &= keeps any earlier failure.
			if (module != null) fits &= ComponentFit.module(size, wing, ComponentCatalog.MODULE_TYPES.get(module));
			return fits;
		}

		/** The build's components with stock avionics, all at full condition. */
		public AssemblyParts parts() {
			// motor / prop slots per assembly
			int slots = AssemblyParts.SLOTS;
			// Always eight slots. Only the first motorCount() slots hold a motor and prop, e.g.
			// slots 0-3 for a quad. Slots 4-7 stay null but still get full condition. A count
			// above eight is cut to eight.
			ComponentStats[] motors = new ComponentStats[slots];
			ComponentStats[] props = new ComponentStats[slots];
			float[] motorConditions = new float[slots];
			float[] propConditions = new float[slots];
			int count = motorCount();
			for (int i = 0; i < slots; i++) {
				if (i < count) {
					motors[i] = motor;
					props[i] = prop;
				}
				motorConditions[i] = 1.0F;
				propConditions[i] = 1.0F;
			}
			// A null frame falls back to 5.0 only for choosing stock avionics.
			float size = frame != null ? frame.frameSize() : 5.0F;
			return new AssemblyParts(frame, 1.0F, battery, 1.0F, camera, 1.0F, module, null,
					ComponentCatalog.stockVtx(size), ComponentCatalog.stockFc(size), motors, motorConditions, props, propConditions, wing());
		}
	}

	/**
	 * Order here is the order of DronePresets.all() and cards(). Each id becomes the translation
	 * key "preset.fpv.<id>". Builds nested in bay cards are not listed here on their own.
	 */
	public static final List<Build> ALL = List.of(
			rotor("freestyle_5", FRAME_5INCH, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD),
			rotor("whoop", FRAME_TINY_WHOOP, MOTOR_1103_8000, PROP_65MM, BATTERY_1S_300, CAMERA_STANDARD),
			rotor("cine", FRAME_CINEWHOOP, MOTOR_1404_4500, PROP_3X2X3, BATTERY_4S_650, CAMERA_WIDE),
			rotor("longrange_7", FRAME_7INCH, MOTOR_2806_1300, PROP_5X4X2, BATTERY_6S_1100, CAMERA_STANDARD),
			build("bomber_5", FRAME_5INCH, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD, MODULE_PAYLOAD_BAY, null),
			build("kamikaze_5", FRAME_5INCH, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HE),
			build("interceptor", FRAME_INTERCEPTOR, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.PROXIMITY),
			build("strike_6", FRAME_HEXA_6INCH, MOTOR_2306_1700, PROP_5X4X3, BATTERY_6S_1100, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.FRAG),
			build("cargo_8", FRAME_OCTO_8INCH, MOTOR_3115_900, PROP_5X4X2, BATTERY_6S_1100, CAMERA_WIDE, MODULE_STORAGE, null),
			build("agro_6", FRAME_HEXA_6INCH, MOTOR_2306_1700, PROP_5X4X3, BATTERY_6S_1100, CAMERA_WIDE, MODULE_PAYLOAD_BAY, null),
			build("agro_8", FRAME_OCTO_8INCH, MOTOR_3115_900, PROP_5X4X2, BATTERY_6S_5000, CAMERA_WIDE, MODULE_PAYLOAD_BAY, null),
			rotor("plane_trainer", PLANE_FRAME_TRAINER, MOTOR_2814_1100, PROP_8X6, BATTERY_6S_1100, CAMERA_STANDARD),
			rotor("plane_recon", PLANE_FRAME_GLIDER, MOTOR_2814_1100, PROP_8X6, BATTERY_6S_5000, CAMERA_WIDE),
			rotor("plane_racer", PLANE_FRAME_WING, MOTOR_3548_900, PROP_10X5, BATTERY_6S_1100, CAMERA_STANDARD),
			build("plane_delta_strike", PLANE_FRAME_DELTA, MOTOR_3548_900, PROP_10X5, BATTERY_6S_1100, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HE),
			build("plane_bomber", PLANE_FRAME_STRIKE, MOTOR_3548_900, PROP_10X5, BATTERY_6S_5000, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HEAVY),
			build("plane_cargo", PLANE_FRAME_CARGO, MOTOR_4250_650, PROP_12X6, BATTERY_6S_5000, CAMERA_WIDE, MODULE_STORAGE, null),
			// Spotter plane shipped with warheaded quad and wing cards racked in its bay.
			withBay(build("plane_spotter", PLANE_FRAME_SCOUT, MOTOR_2814_1100, PROP_8X6, BATTERY_6S_5000, CAMERA_WIDE, MODULE_TARGETING, null),
					new Card(4, build("spotter_card_quad", FRAME_5INCH, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HE)),
					new Card(2, build("spotter_card_wing", PLANE_FRAME_KAMIKAZE, MOTOR_3548_900, PROP_10X5, BATTERY_6S_1100, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HEAVY))),
			build("plane_kamikaze", PLANE_FRAME_KAMIKAZE, MOTOR_3548_900, PROP_10X5, BATTERY_6S_1100, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HE),
			// Carrier plane shipped with a bay of warheaded quad cards.
			withBay(rotor("plane_carrier", PLANE_FRAME_CARRIER, MOTOR_4250_650, PROP_12X6, BATTERY_6S_5000, CAMERA_WIDE),
					new Card(4, build("carrier_card_quad", FRAME_5INCH, MOTOR_2207_2450, PROP_5X4X3, BATTERY_4S_1300, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.FRAG)),
					new Card(2, build("carrier_card_7", FRAME_7INCH, MOTOR_2806_1300, PROP_5X4X2, BATTERY_6S_1100, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.SHAPED))),
			// Loitering munition: a wing with a heavy warhead.
			build("plane_loiter", PLANE_FRAME_LOITER, MOTOR_4250_650, PROP_12X6, BATTERY_6S_5000, CAMERA_STANDARD, MODULE_WARHEAD, WarheadType.HEAVY)
	);

	/**
	 * Shorthand for a build with no module and no warhead.
	 */
	private static Build rotor(String id, ComponentStats frame, ComponentStats motor, ComponentStats prop, ComponentStats battery, ComponentStats camera) {
		return build(id, frame, motor, prop, battery, camera, null, null);
	}

	private static Build build(String id, ComponentStats frame, ComponentStats motor, ComponentStats prop, ComponentStats battery,
			ComponentStats camera, ComponentStats module, WarheadType warhead) {
		return new Build(id, frame, motor, prop, battery, camera, module, warhead, List.of());
	}

	/** A build with a pre-loaded bay - drone cards already sitting in the host when it's obtained. */
	private static Build withBay(Build build, Card... cards) {
		// Copies every field but replaces the bay. List.of rejects null cards and makes the bay
		// unmodifiable.
		return new Build(build.id, build.frame, build.motor, build.prop, build.battery, build.camera,
				build.module, build.warhead, List.of(cards));
	}

	/**
	 * Holds constants only; never instantiated.
	 */
	private DronePresetSpecs() {
	}
}
