/*
 * Keeps six chargeable stacks in one list, which the Container methods, the menu, save and load,
 * and the charging pass all share. createMenu hands this object to the menu as its container, so
 * moves made in the menu change the same list. On each charging pass, every non-empty stack is
 * offered a fixed charge step. Any successful add marks the entity dirty so the new charge is
 * saved. The block's flag is rewritten only when its value differs.
 */
package org.zenremex.fpv.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.ChargingStationBlock;
import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.menu.ChargingStationMenu;

/**
 * Six slots of batteries or drones, charged at the guard station's rate. The block's CHARGING
 * state follows whether anything gained charge in the last pass.
 */
public class ChargingStationBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int SLOTS = 6;
    private static final int TICK_INTERVAL = 20;
    // Charge added to every slot each TICK_INTERVAL, as on a guard station: full in 35 seconds.
    private static final float CHARGE_RATE = 0.028571429f;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Ticks since the last charging pass; it starts at zero after each load, so the first pass
     * comes 20 ticks later.
     */
    private int cooldown;

    public ChargingStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHARGING_STATION.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ChargingStationBlockEntity be) {
        // Work runs on every 20th tick. The counter is not saved.
        if (++be.cooldown < TICK_INTERVAL) return;
        be.cooldown = 0;
        // Reset on each pass, so the flag turns off as soon as one pass finds nothing gaining
        // charge, for example when every slot is full or empty.
        boolean charging = false;
        for (ItemStack stack : be.items) {
            // add returns false for an empty, full or non-chargeable stack.
            if (!stack.isEmpty() && BatteryCharge.add(stack, CHARGE_RATE)) charging = true;
        }
        if (charging) be.setChanged();
        if (state.getValue(ChargingStationBlock.CHARGING) != charging) {
            // UPDATE_CLIENTS sends the changed state to clients, so they see the new CHARGING
            // value.
            level.setBlock(pos, state.setValue(ChargingStationBlock.CHARGING, charging), Block.UPDATE_CLIENTS);
        }
    }

    /** Drops the slots' contents when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) Containers.dropContents(level, pos, this);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first, so slots missing from the saved data end up EMPTY and do not keep their
        // old stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper splits up to amount off the slot; it returns EMPTY for an empty slot or
        // an amount of zero or less.
        return ContainerHelper.removeItem(items, slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack and leaves EMPTY in the slot, without calling setChanged.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Any stack that is not chargeable is refused wherever a caller checks canPlaceItem.
        return BatteryCharge.isChargeable(stack);
    }

    @Override
    public int getMaxStackSize() {
        // As the menu's slots: up to 16 per slot.
        return 16;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while this same entity still sits at its position and the player is within 8
        // blocks of the block centre, since 64 is 8 squared.
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        // Resets each of the six slots to EMPTY, so the list keeps its size.
        items.clear();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fpv.charging_station");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ChargingStationMenu(id, inv, this);
    }
}
