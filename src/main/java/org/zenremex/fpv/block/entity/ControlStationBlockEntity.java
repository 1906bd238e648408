package org.zenremex.fpv.block.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The drone codes stored on a control station. The server copy is saved and sent to clients; the
 * station screen also edits its local copy so it redraws at once.
 */
public class ControlStationBlockEntity extends BlockEntity {

    /** Unique codes, in the order they were added. */
    private final List<String> codes = new ArrayList<>();

    public ControlStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONTROL_STATION.get(), pos, state);
    }

    /** Read-only view of the codes. */
    public List<String> getCodes() {
        return Collections.unmodifiableList(codes);
    }

    public void addCode(String code) {
        // A code already in the list is not added twice.
        if (codes.contains(code)) return;
        codes.add(code);
        sync();
    }

    public void removeCode(String code) {
        if (codes.remove(code)) sync();
    }

    private void sync() {
        setChanged();
        // Only the server sends the update; a client edit waits for it.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first, so an update from the server replaces the client's list.
        codes.clear();
        input.listOrEmpty("Codes", Codec.STRING).forEach(codes::add);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ValueOutput.TypedOutputList<String> list = output.list("Codes", Codec.STRING);
        codes.forEach(list::add);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the full code list.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
