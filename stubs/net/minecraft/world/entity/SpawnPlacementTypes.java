// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/** The placement types the mod names. */
public final class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() {
        @Override
        public String toString() {
            return "no_restrictions";
        }
    };
    public static final SpawnPlacementType ON_GROUND = new SpawnPlacementType() {
        @Override
        public String toString() {
            return "on_ground";
        }
    };

    private SpawnPlacementTypes() {
    }
}
