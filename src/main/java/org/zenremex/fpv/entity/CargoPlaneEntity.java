/*
 * Adds a fifteen-slot cargo bay to a plane, and the bay's contents count toward flight mass. Each
 * bay change fires the listener, which on the server sums half a unit per item and writes the
 * total to synced entity data. payloadMass reads that synced value, so both sides use the server's
 * figure. Sneaking while interacting opens the bay menu, the bay is saved under Cargo, and its
 * items drop when the plane is destroyed.
 */
package org.zenremex.fpv.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.CargoBayMenu;
import org.zenremex.fpv.util.ListenableContainer;

public class CargoPlaneEntity extends PlaneEntity implements MenuProvider {
    public static final int BAY_SLOTS = 15;
    public static final float MASS_PER_ITEM = 0.5f;

    private static final EntityDataAccessor<Float> DATA_CARGO =
            SynchedEntityData.defineId(CargoPlaneEntity.class, EntityDataSerializers.FLOAT);

    private final ListenableContainer bay = new ListenableContainer(BAY_SLOTS);

    public CargoPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxSpeedBt = 2.2f;
        this.maxThrust = 320f;
        this.stallSpeed = 3.2f;
        this.liftCoeff = 1.4f;
        this.maxLiftAccel = 13.734f;
        this.dryMass = 34f;
        this.bay.addListener(c -> refreshCargo());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CARGO, 0f);
    }

    public SimpleContainer bay() {
        return this.bay;
    }

    /**
     * Counts items, not stacks. A full stack of 64 plus 10 more gives 74 * 0.5 = 37, more than the
     * 34 dry mass, and nothing caps the total.
     */
    public float cargoMass() {
        float sum = 0f;
        for (int i = 0; i < BAY_SLOTS; i++) {
            sum += this.bay.getItem(i).getCount() * MASS_PER_ITEM;
        }
        return sum;
    }

    private void refreshCargo() {
        // Only the server writes the value; clients receive it through entity data sync.
        if (!this.level().isClientSide()) {
            this.entityData.set(DATA_CARGO, cargoMass());
        }
    }

    @Override
    protected float payloadMass() {
        return this.entityData.get(DATA_CARGO);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Secondary use (sneaking) opens the bay. The entity id written to the buffer lets the
        // client build the matching menu. SUCCESS is returned on both sides, so the normal plane
        // interaction does not run.
        if (player.isSecondaryUseActive()) {
            if (!this.level().isClientSide() && player instanceof ServerPlayer sp) {
                sp.openMenu(this, buf -> buf.writeInt(this.getId()));
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only removals that destroy the plane drop the bay, so unloading a chunk leaves the items
        // in place. The contents drop before super.remove runs.
        if (!this.level().isClientSide() && reason.shouldDestroy()) {
            Containers.dropContents(this.level(), this.blockPosition(), this.bay);
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.bay.fromItemList(input.listOrEmpty("Cargo", ItemStack.OPTIONAL_CODEC));
        // Recomputes the synced mass from the loaded items, so the plane carries its cargo weight
        // right after loading.
        refreshCargo();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        this.bay.storeAsItemList(output.list("Cargo", ItemStack.OPTIONAL_CODEC));
    }

    @Override
    protected Item getDropItem() {
        return ModItems.PLANE_CARGO.get();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("item.fpv.plane_cargo");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new CargoBayMenu(id, inv, this);
    }

    /**
     * Any non-empty stack is accepted as cargo.
     */
    public static boolean isValidCargo(ItemStack stack) {
        return !stack.isEmpty();
    }
}
