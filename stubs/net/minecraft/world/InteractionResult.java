// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world;

/**
 * The outcome of a use or interaction. {@code TRY_WITH_EMPTY_HAND} is what a block's item use
 * gives by default, so the host goes on to the block's use without an item.
 */
public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL, TRY_WITH_EMPTY_HAND;

    /** True when the action happened, so the host stops trying other handlers. */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
