// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.jetbrains.annotations.Nullable;

/**
 * An entity with health, attributes, equipment and effects. Each tick it counts down its hurt
 * time and effects, runs its AI on the server ({@link #serverAiStep}) and travels by its motion
 * with gravity and air/ground drag. Dying drops its loot and removes it 20 ticks later.
 */
public abstract class LivingEntity extends Entity implements ItemOwner {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final int DEATH_DURATION = 20;

    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    protected float lastHurt;
    protected boolean dead;
    @Nullable protected Player lastHurtByPlayer;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.blocksBuilding = true;
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getValue(attribute);
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health)));
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /** A living thing can be hit (by a projectile, by an aim) until it is removed. */
    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // ---- size ----

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** Gets off and, on the server, steps to where the vehicle puts its passengers. */
    @Override
    public void stopRiding() {
        Entity old = getVehicle();
        super.stopRiding();
        if (old != null && getVehicle() == null && old.level() == level() && !level().isClientSide() && !isRemoved()) {
            Vec3 to = old.getDismountLocationForPassenger(this);
            setPos(to.x, to.y, to.z);
        }
    }

    public boolean isFallFlying() {
        // Always false in this stub; in Minecraft it reads the entity's shared gliding flag, so
        // elytra flight shows as true there.
        return false;
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- effects ----

    /** Adds an effect or extends/strengthens the one already there. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    private void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // ---- sight ----

    /** True when no block lies between this entity's eyes and the other's. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ---- damage and death ----

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /**
     * Applies damage on the server. Within the 10 ticks after a hit only the part of a stronger
     * hit above the last one counts.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0F) return false;
        // Unlike Minecraft, the hit comes off health unchanged: no armour, enchantment, resistance
        // or absorption reduces it, and it gives no knockback.
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            hurtTime = 10;
        }
        lastHurt = Math.max(lastHurt, amount);
        if (source.getEntity() instanceof Player player) lastHurtByPlayer = player;
        setHealth(getHealth() - dealt);
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null) playSound(death, 1.0F, 1.0F);
            die(source);
        } else {
            SoundEvent hurt = getHurtSound(source);
            if (hurt != null) playSound(hurt, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Shoves the entity away from the direction (x, z) points to (usually attacker minus
     * target): half the old horizontal motion minus the direction scaled to {@code strength},
     * plus a small hop when on the ground.
     */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        Vec3 v = getDeltaMovement();
        // Minecraft first scales strength by one minus the knockback-resistance attribute; this
        // stub uses it as passed, so resistant mobs are pushed fully.
        double dx = x / len * strength;
        double dz = z / len * strength;
        setDeltaMovement(v.x / 2.0 - dx, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - dz);
    }

    /** Dies unless NeoForge's {@code LivingDeathEvent} is cancelled. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel sl) {
            boolean byPlayer = lastHurtByPlayer != null || source.getEntity() instanceof Player;
            // Only the custom-loot hook runs here; Minecraft also drops the loot table, equipment
            // and experience at this point and sets the dying pose.
            dropCustomDeathLoot(sl, source, byPlayer);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= DEATH_DURATION && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // The safe fall of 3 blocks is fixed here and no attribute scales the damage, so a 5-block
        // fall with multiplier 1 always gives 2; Minecraft reads both the safe-fall-distance and
        // fall-damage-multiplier attributes.
        int damage = (int) Math.ceil((fallDistance - 3.0) * multiplier);
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    @Override
    protected void onLanded(double fallDistance) {
        if (fallDistance > 3.0) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (invulnerableTime <= 10) lastHurt = 0.0F;
        tickEffects();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    /** The AI (server only) and the travel by this tick's motion. */
    public void aiStep() {
        if (isPassenger()) return;
        if (!isDeadOrDying() && level() instanceof ServerLevel) serverAiStep();
        travel();
    }

    protected void serverAiStep() {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    /** Moves by the motion, then gravity and drag: flying (no gravity) 0.91, else air or ground drag. */
    protected void travel() {
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        if (isNoGravity()) {
            setDeltaMovement(v.scale(0.91));
        } else {
            // Ground drag is fixed at 0.546, the value for a block of default friction (0.6 ×
            // 0.91); Minecraft takes the friction of the block below, so ice slides further there
            // but not here.
            double horizontal = onGround() ? 0.546 : 0.91;
            setDeltaMovement(v.x * horizontal, (v.y - getGravity()) * 0.98, v.z * horizontal);
        }
    }

    // ---- saving ----

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
    }
}
