// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.phys.shapes;

/** Who asks for a block's shape; the stand-in carries nothing. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
