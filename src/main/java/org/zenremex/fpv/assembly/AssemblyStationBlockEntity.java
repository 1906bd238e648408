package org.zenremex.fpv.assembly;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.util.ListenableContainer;

/**
 * Holds the assembly station's input slots. The container is a ListenableContainer so that open
 * menus refresh their preview on every change.
 */
public class AssemblyStationBlockEntity extends BlockEntity implements MenuProvider {

    private final ListenableContainer container = new ListenableContainer(AssemblyStationMenu.INPUT_SLOT_COUNT);

    public AssemblyStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ASSEMBLY_STATION.get(), pos, state);
        container.addListener(c -> setChanged());
    }

    /** Drops the parts when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) Containers.dropContents(level, pos, container);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Items are saved by slot index, since each slot has its own role in the menu.
        container.clearContent();
        ContainerHelper.loadAllItems(input, container.getItems());
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, container.getItems());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fpv.assembly_station");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new AssemblyStationMenu(id, inv, container, worldPosition);
    }
}
