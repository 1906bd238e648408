// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

/**
 * Receives position updates for an entity on a client ({@link Entity#moveOrInterpolateTo}).
 * The stand-in does no smoothing: the plain handler applies the end position at once.
 */
public class InterpolationHandler {
    private final Entity entity;

    public InterpolationHandler(Entity entity) {
        this.entity = entity;
    }

    /** Returns true when the update was taken care of. */
    public boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean hasRotation) {
        if (entity == null || path == null) return false;
        entity.setPos(path.endPosition());
        if (hasRotation) {
            entity.setYRot(yRot);
            entity.setXRot(xRot);
        }
        return true;
    }

    /** A handler that does nothing: subclasses decide what an update means. */
    public static class NoOpInterpolationHandler extends InterpolationHandler {
        public NoOpInterpolationHandler() {
            super(null);
        }

        @Override
        public boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean hasRotation) {
            return false;
        }
    }
}
