/*
 * Defines a heavy plane with six hardpoints that carry warheads, drone items and drop charges and
 * release them one at a time at a target. Hardpoint edits trigger a server-side recount of payload
 * mass, which is synced to clients and read back by payloadMass. fitsWeight lets callers hold the
 * load to 16. releaseAt takes one item from the lowest filled slot, spawns either a winged bomb
 * with that warhead or a kamikaze drone, and starts a 30-tick cooldown that tick counts down on
 * the server. Hardpoints persist under the Hardpoints key and spill out when the plane is
 * destroyed.
 */
package org.zenremex.fpv.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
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
import org.zenremex.fpv.assembly.ModularDroneItem;
import org.zenremex.fpv.item.DroneItem;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.CarrierMenu;
import org.zenremex.fpv.sound.ModSounds;
import org.zenremex.fpv.util.ListenableContainer;
import org.zenremex.fpv.warhead.WarheadItem;
import org.zenremex.fpv.warhead.WarheadType;

public class CarrierPlaneEntity extends PlaneEntity implements MenuProvider {
    public static final int HARDPOINTS = 6;
    public static final float MAX_PAYLOAD_MASS = 16f;

    /**
     * Mass per drone item, whether DroneItem or ModularDroneItem.
     */
    private static final float DRONE_MASS = 2.4f;

    /**
     * Ticks that must pass after a release before canRelease is true again.
     */
    private static final int RELEASE_COOLDOWN = 30;

    private static final EntityDataAccessor<Float> DATA_LOAD =
            SynchedEntityData.defineId(CarrierPlaneEntity.class, EntityDataSerializers.FLOAT);

    private final ListenableContainer hardpoints = new ListenableContainer(HARDPOINTS);

    private int releaseCooldown;

    public CarrierPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxSpeedBt = 2.0f;
        this.maxThrust = 480f;
        this.stallSpeed = 3.6f;
        this.liftCoeff = 1.4f;
        this.maxLiftAccel = 13.243501f;
        this.dryMass = 58f;
        this.hardpoints.addListener(c -> refreshLoad());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LOAD, 0f);
    }

    /**
     * Checks run in order: a warhead uses its type's mass, and anything unmatched counts 0.5 per
     * item. For example, three drop charges weigh 3.6 and two drones weigh 4.8.
     */
    public static float massOf(ItemStack stack) {
        if (stack.isEmpty()) return 0f;
        if (stack.getItem() instanceof WarheadItem w) return w.getType().mass() * stack.getCount();
        if (stack.is(ModItems.DROP_CHARGE.get())) return 1.2f * stack.getCount();
        if (stack.getItem() instanceof DroneItem || stack.getItem() instanceof ModularDroneItem)
            return DRONE_MASS * stack.getCount();
        return 0.5f * stack.getCount();
    }

    /**
     * Items outside this set still get a mass from massOf, at 0.5 each.
     */
    public static boolean isValidPayload(ItemStack stack) {
        return stack.getItem() instanceof WarheadItem
                || stack.getItem() instanceof DroneItem
                || stack.getItem() instanceof ModularDroneItem
                || stack.is(ModItems.DROP_CHARGE.get());
    }

    public SimpleContainer hardpoints() {
        return this.hardpoints;
    }

    public float loadedMass() {
        float sum = 0f;
        for (int i = 0; i < HARDPOINTS; i++) sum += massOf(this.hardpoints.getItem(i));
        return sum;
    }

    private void refreshLoad() {
        if (!this.level().isClientSide()) {
            // Only the server writes the value, and it is capped at 24 (16 * 1.5). Hardpoints
            // filled past 16 without fitsWeight therefore make payloadMass return at most 24.
            this.entityData.set(DATA_LOAD, Math.min(loadedMass(), MAX_PAYLOAD_MASS * 1.5f));
        }
    }

    @Override
    protected float payloadMass() {
        return this.entityData.get(DATA_LOAD);
    }

    public boolean fitsWeight(ItemStack incoming, int slot) {
        // Removes the mass of the stack already in the slot because the incoming stack replaces
        // it, unless the same payload merges into it. The 0.001 tolerance lets a load of exactly
        // 16 pass despite float rounding.
        ItemStack current = this.hardpoints.getItem(slot);
        // Example: with 12 loaded and two drones (4.8) in the slot, three incoming drop charges
        // give 12 - 4.8 + 3.6 = 10.8, which fits.
        float without = loadedMass() - (ItemStack.isSameItemSameComponents(current, incoming) ? 0f : massOf(current));
        return without + massOf(incoming) <= MAX_PAYLOAD_MASS + 0.001f;
    }

    @Override
    public float getModelScale() {
        return 1.6f;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player.isSecondaryUseActive()) {
            if (!this.level().isClientSide() && player instanceof ServerPlayer sp) {
                openHardpoints(sp);
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    @Override
    public void tick() {
        super.tick();
        // Counted only on the server, where releaseAt runs.
        if (!this.level().isClientSide() && this.releaseCooldown > 0) this.releaseCooldown--;
    }

    public boolean canRelease() {
        // Needs both a finished cooldown and at least one filled hardpoint.
        return this.releaseCooldown <= 0 && nextLoadedSlot() >= 0;
    }

    /**
     * Searches from the lowest index first; -1 means every hardpoint is empty.
     */
    private int nextLoadedSlot() {
        for (int i = 0; i < HARDPOINTS; i++) {
            if (!this.hardpoints.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    @Nullable
    public String releaseAt(Vec3 target) {
        // Returns null on the client, during cooldown, with empty hardpoints, or when an entity
        // cannot be created. In each of these cases nothing is used up and the cooldown is
        // unchanged.
        if (!(this.level() instanceof ServerLevel sl) || !canRelease()) return null;
        int slot = nextLoadedSlot();
        ItemStack stack = this.hardpoints.getItem(slot);
        // Both payload kinds start 1.2 blocks below the plane.
        Vec3 drop = this.position().subtract(0, 1.2, 0);
        String label;
        if (stack.getItem() instanceof WarheadItem w) {
            KamikazeWingEntity bomb = ModEntities.PLANE_KAMIKAZE.get()
                    .create(sl, EntitySpawnReason.EVENT);
            if (bomb == null) return null;
            bomb.setWarhead(w.getType());
            // The bomb gets its target and start point before it is added to the level. The drone
            // below is positioned, added, and only then given its target.
            bomb.beginAttackRun(target, drop);
            sl.addFreshEntity(bomb);
            label = "warhead";
        } else {
            KamikazeDroneEntity fpv = ModEntities.KAMIKAZE.get()
                    .create(sl, EntitySpawnReason.EVENT);
            if (fpv == null) return null;
            fpv.setPos(drop.x, drop.y, drop.z);
            fpv.setWarhead(pickWarhead(stack));
            sl.addFreshEntity(fpv);
            fpv.beginAttackRun(target);
            label = "drone";
        }
        stack.shrink(1);
        // An emptied stack is replaced with ItemStack.EMPTY, and setChanged follows once the slot
        // is updated.
        this.hardpoints.setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        this.hardpoints.setChanged();
        this.releaseCooldown = RELEASE_COOLDOWN;
        sl.playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.PAYLOAD_RELEASE.get(),
                SoundSource.NEUTRAL, 1.2F, 0.7F);
        // Returns warhead or drone so the caller can tell which kind left.
        return label;
    }

    /**
     * A modular drone carries SHAPED; drop charges and any other drone carry FRAG.
     */
    private WarheadType pickWarhead(ItemStack stack) {
        if (stack.is(ModItems.DROP_CHARGE.get())) {
            return WarheadType.FRAG;
        }
        if (stack.is(ModItems.MODULAR_DRONE.get())) {
            return WarheadType.SHAPED;
        }
        return WarheadType.FRAG;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only destroying removals spill the hardpoints, so unloading keeps them.
        if (!this.level().isClientSide() && reason.shouldDestroy()) {
            Containers.dropContents(this.level(), this.blockPosition(), this.hardpoints);
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.hardpoints.fromItemList(input.listOrEmpty("Hardpoints", ItemStack.OPTIONAL_CODEC));
        // Refreshes the synced load from the restored items.
        refreshLoad();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        this.hardpoints.storeAsItemList(output.list("Hardpoints", ItemStack.OPTIONAL_CODEC));
    }

    @Override
    protected Item getDropItem() {
        return ModItems.PLANE_CARRIER.get();
    }

    public void openHardpoints(ServerPlayer player) {
        // Writes the entity id so the client can find this plane when it opens CarrierMenu.
        player.openMenu(this, buf -> buf.writeInt(this.getId()));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("item.fpv.plane_carrier");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new CarrierMenu(id, inv, this);
    }
}
