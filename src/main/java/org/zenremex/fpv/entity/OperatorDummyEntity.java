/*
 * Represents a piloting operator as a separate entity whose pilot id, radio item and headgear are
 * synced to clients. The controlling code calls bindTo and the setters; the dummy then checks once
 * a second, on the server, that its vehicle still counts it as the active dummy. Nothing is saved,
 * and any damage or failed check discards it.
 */
package org.zenremex.fpv.entity;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in entity representing an operator while they pilot a vehicle. It is
 * never saved and removes itself once the vehicle no longer uses it.
 */
public class OperatorDummyEntity extends Entity {
    private static final EntityDataAccessor<String> DATA_PILOT =
            SynchedEntityData.defineId(OperatorDummyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<ItemStack> DATA_RADIO =
            SynchedEntityData.defineId(OperatorDummyEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> DATA_HEAD =
            SynchedEntityData.defineId(OperatorDummyEntity.class, EntityDataSerializers.ITEM_STACK);

    /**
     * Held only in memory and never saved, so a dummy without a vehicle is discarded at its first
     * check.
     */
    private UUID vehicleUuid;
    private int checkTimer;

    public OperatorDummyEntity(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public void bindTo(Entity vehicle, UUID pilot) {
        this.vehicleUuid = vehicle.getUUID();
        // Stored as a string so it can sync with the string serializer. The empty default means no
        // pilot.
        entityData.set(DATA_PILOT, pilot.toString());
    }

    public void setRadio(ItemStack stack) {
        // Stores a one-item copy, so the synced stack does not share state with the caller's
        // stack.
        entityData.set(DATA_RADIO, stack.copyWithCount(1));
    }

    public ItemStack getRadio() {
        return entityData.get(DATA_RADIO);
    }

    public void setHeadGear(ItemStack stack) {
        entityData.set(DATA_HEAD, stack.copyWithCount(1));
    }

    public ItemStack getHeadGear() {
        return entityData.get(DATA_HEAD);
    }

    @Nullable
    public UUID getPilotId() {
        try {
            String s = entityData.get(DATA_PILOT);
            // Returns null both when no pilot was bound and when the stored text is not a valid
            // UUID.
            return s.isEmpty() ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Once a second, discard the dummy if its vehicle is gone, has no pilot,
        // or no longer uses this dummy.
        if (!level().isClientSide() && ++checkTimer >= 20) {
            checkTimer = 0;
            // The vehicle must be loaded in this level, implement Pilotable, have a pilot and
            // still name this dummy as its active one. Any failing condition removes it.
            if (!(level() instanceof ServerLevel sl)
                    || vehicleUuid == null
                    || !(sl.getEntity(vehicleUuid) instanceof Pilotable p)
                    || !p.hasAnyPilot()
                    || !p.isActiveDummy(getUUID())) {
                discard();
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PILOT, "");
        builder.define(DATA_RADIO, ItemStack.EMPTY);
        builder.define(DATA_HEAD, ItemStack.EMPTY);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the dummy out of saved chunks, which matches the empty read and
        // write methods.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Being pickable lets players target and hit the dummy, which hurtServer turns into
        // removal.
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit removes the dummy.
        discard();
        // Returning true reports the hit as handled, even though no health is tracked.
        return true;
    }
}
