/*
 * Manages four drone slots at a guard station, and every 20 ticks each slot either services its
 * flying drone or charges and launches its docked one. While a drone flies, its UUID is kept for
 * the slot and the item slot stays empty. A flight ends when the drone docks on the pad with low
 * battery and is turned back into an item, or when the drone can no longer be found. Charging
 * needs a charging station block nearby, and launching needs the owner online in the same level.
 * The station is also a one-item-per-slot container behind GuardStationMenu.
 */
package org.zenremex.fpv.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.DroneMode;
import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.item.DroneItem;
import org.zenremex.fpv.menu.GuardStationMenu;
import org.zenremex.fpv.sound.ModSounds;

/**
 * Holds four drones that fly guard patrols around this station.
 *
 * A launched drone is recalled when its battery runs low and is stored back into its slot once it
 * reaches the pad. Docked drones recharge only while a Charging Station is nearby, and launch once
 * charged if the owner is online in the same level.
 */
public class GuardStationBlockEntity extends BlockEntity implements Container, MenuProvider {
    public static final int SLOTS = 4;
    private static final int TICK_INTERVAL = 20;
    private static final double CHARGER_RADIUS = 6.0;
    /**
     * A squared distance from the pad, about 3.46 blocks.
     */
    private static final double DOCK_RADIUS_SQR = 12.0;
    private static final float LAUNCH_CHARGE = 0.85f;
    private static final float RECALL_CHARGE = 0.22f;
    // Charge added to a docked drone every TICK_INTERVAL while a charger is nearby.
    private static final float CHARGE_RATE = 0.028571429f;

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /** Per-slot UUID of the drone currently flying that slot's guard mission ({@code null} = not flying). */
    private final UUID[] launched = new UUID[SLOTS];
    @Nullable
    private UUID ownerId;
    /**
     * Counts ticks toward TICK_INTERVAL. It is not saved, so the count restarts from 0 after a
     * load.
     */
    private int cooldown;

    public GuardStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUARD_STATION.get(), pos, state);
    }

    public void setOwner(Player player) {
        this.ownerId = player.getUUID();
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GuardStationBlockEntity be) {
        if (++be.cooldown < TICK_INTERVAL) return;
        be.cooldown = 0;
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        // Null when no owner is set or the owner is offline. This blocks launches but not charging
        // or servicing flights.
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        boolean charger = hasCharger(level);

        for (int i = 0; i < SLOTS; i++) {
            // getEntity finds nothing for a drone that is gone or not loaded, and the slot's
            // flight record is then dropped. Because launch emptied the slot, that drone's item is
            // not restored here.
            Entity flying = launched[i] == null ? null : level.getEntity(launched[i]);
            if (flying instanceof DroneEntity drone && drone.isAlive()) {
                serviceFlight(i, drone);
                continue;
            }
            launched[i] = null;

            ItemStack stack = items.get(i);
            if (stack.isEmpty()) continue;
            // Charging and launching never happen in the same pass for a slot, so a drone launches
            // on the interval after its charge first reaches 0.85 at the earliest.
            if (BatteryCharge.get(stack) < LAUNCH_CHARGE) {
                // The block entity is marked dirty only when add reports that the charge changed.
                if (charger && BatteryCharge.add(stack, CHARGE_RATE)) setChanged();
            } else if (owner != null && owner.level() == level) {
                launch(level, i, stack, owner);
            }
        }
    }

    private void serviceFlight(int slot, DroneEntity drone) {
        // Recall only when the battery is low.
        boolean low = drone.batteryCharge() < RECALL_CHARGE;
        // The recall flag is rewritten every interval from the current charge, so it stays false
        // while the charge is at or above RECALL_CHARGE.
        drone.setRecalled(low);
        if (!low) return;
        Vec3 pad = Vec3.atCenterOf(worldPosition.above());
        // Docking is checked against the pad one block above the station, while launches start two
        // blocks above it.
        if (drone.distanceToSqr(pad) > DOCK_RADIUS_SQR) return;
        // Docked: persist the recalled drone back into its slot to recharge.
        items.set(slot, drone.toItemStack());
        launched[slot] = null;
        drone.discard();
        setChanged();
        if (level != null) {
            level.playSound(null, worldPosition, ModSounds.STATION_CHARGE.get(), SoundSource.BLOCKS, 0.4F, 1.2F);
        }
    }

    private void launch(ServerLevel level, int slot, ItemStack stack, ServerPlayer owner) {
        // A non-drone item is left in place and is retried every interval.
        if (!(stack.getItem() instanceof DroneItem item)) return;
        Vec3 pad = Vec3.atCenterOf(worldPosition.above(2));
        DroneEntity drone = item.spawn(level, pad, owner.getYRot(), stack, owner);
        // If spawning fails, the stack stays in the slot and the launch is retried on the next
        // interval.
        if (drone == null) return;
        drone.setAutoMode(DroneMode.PATROL, owner);
        drone.setGuardAnchor(worldPosition);
        drone.setRecalled(false);
        launched[slot] = drone.getUUID();
        items.set(slot, ItemStack.EMPTY);
        setChanged();
        level.playSound(null, worldPosition, ModSounds.NEST_DEPLOY.get(), SoundSource.BLOCKS, 0.7F, 1.4F);
    }

    private boolean hasCharger(Level level) {
        // Scans a 13 × 5 × 13 box (±6 horizontally, ±2 vertically), which is 845 block states each
        // interval.
        int r = (int) Math.ceil(CHARGER_RADIUS);
        for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-r, -2, -r), worldPosition.offset(r, 2, r))) {
            if (level.getBlockState(p).is(ModBlocks.CHARGING_STATION.get())) return true;
        }
        return false;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first means slots missing from the save load as empty.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        ownerId = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        for (int i = 0; i < SLOTS; i++) launched[i] = null;
        for (ValueInput entry : input.childrenListOrEmpty("Flying")) {
            // An entry without Slot maps to slot 0, and indexes outside 0–3 are ignored.
            int slot = entry.getIntOr("Slot", 0);
            if (slot >= 0 && slot < SLOTS) {
                launched[slot] = entry.read("Id", UUIDUtil.CODEC).orElse(null);
            }
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.storeNullable("Owner", UUIDUtil.CODEC, ownerId);
        ValueOutput.ValueOutputList flying = output.childrenList("Flying");
        for (int i = 0; i < SLOTS; i++) {
            // Only slots with a drone in flight are written, which matches load starting every
            // slot at null.
            if (launched[i] == null) continue;
            ValueOutput entry = flying.addChild();
            entry.putInt("Slot", i);
            entry.store("Id", UUIDUtil.CODEC, launched[i]);
        }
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
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(items, slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, net.minecraft.world.item.ItemStack stack) {
        // Only drone items are accepted, and none go into a slot whose drone is in flight, which
        // keeps that slot free for the drone's return.
        return launched[slot] == null && stack.getItem() instanceof DroneItem;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared from the block centre. The identity check closes the menu once
        // this block entity is replaced or removed.
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fpv.guard_station");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new GuardStationMenu(id, inv, this);
    }

    public void openFor(ServerPlayer player) {
        // The position is written into the open-menu buffer so the client side can locate this
        // station.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }
}
