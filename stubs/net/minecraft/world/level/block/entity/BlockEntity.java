// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.block.entity;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data kept at one block position of a level. Saves and loads through {@link ValueOutput}/{@link ValueInput}. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    @Nullable
    protected Level level;
    private BlockState blockState;
    private boolean remove;
    private int changes;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The level calls this when the state at this position changes but the block stays. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    /** Marks the data as changed (counted, so a test can see it). */
    public void setChanged() {
        changes++;
    }

    /** How often {@link #setChanged} was called. */
    public int changeCount() {
        return changes;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    /** The level calls this on a server just before another block replaces this one's block. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    /** Reads the saved data back in. */
    public final void loadWithComponents(ValueInput input) {
        loadAdditional(input);
    }

    /** The saved data, without the id and position. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        ValueOutput out = new ValueOutput();
        saveAdditional(out);
        return out.tag();
    }

    /** The data sent to a client that sees this block entity (none by default). */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet sent to clients on a block update, or null for none. */
    @Nullable
    public Packet<?> getUpdatePacket() {
        return null;
    }
}
