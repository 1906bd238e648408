// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.util.TriState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the world: falls, slides to rest, despawns after 6000 ticks. */
public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;

    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        super.tick();
        // Counts down even from 32767, a value Minecraft treats as "never pick up" and leaves
        // unchanged.
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        // A fixed ground friction is used here, where Minecraft uses the friction of the block
        // underneath, so items on ice slide no farther.
        double friction = onGround() ? 0.588 : 0.98;
        setDeltaMovement(v.x * friction, v.y * 0.98, v.z * friction);
        // Minecraft stops ageing an item whose age is -32768 so that it never despawns; this stub
        // always ages it.
        if (++age >= LIFETIME && !level().isClientSide()) discard();
    }

    /**
     * A player touches the item: NeoForge's {@code ItemEntityPickupEvent.Pre} may forbid or force
     * the pickup; otherwise it happens once the pickup delay is over. What fits goes into the
     * inventory; the item is gone when all of it did.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) return;
        ItemEntityPickupEvent.Pre event = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player));
        TriState allowed = event.canPickup();
        if (allowed == TriState.FALSE) return;
        if (allowed != TriState.TRUE && pickupDelay > 0) return;
        ItemStack stack = getItem();
        if (stack.isEmpty()) return;
        player.getInventory().add(stack);
        if (stack.isEmpty()) {
            discard();
        } else {
            setItem(stack.copy());
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always refuses damage here, while Minecraft's items take damage and are destroyed by
        // fire or explosions.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Only age and pickup delay are saved and read; Minecraft also saves the stack itself.
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
    }
}
