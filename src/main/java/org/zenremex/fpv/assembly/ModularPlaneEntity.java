/*
 * Turns a stored part assembly into a flyable plane, keeping its physics, warhead, strike bay and
 * cargo in step with that assembly. The server changes the assembly through setAssembly, which
 * writes its saved tag into synced data and recomputes the physics; clients reload that tag in
 * onSyncedDataUpdated and recompute the same values. Warhead behaviour only applies while the
 * assembly's module is a warhead: fuzes run on the server each tick, and explosion or fire damage
 * also sets it off, with detonation happening at most once. Interaction loads and unloads bay
 * cards, swaps warheads or opens the cargo menu, and releaseAt spends one bay card per cooldown.
 * The assembly, warhead and cargo are kept in save data, and the assembly and warhead are also
 * copied onto the dropped item, which readFromItemTag reads back.
 */
package org.zenremex.fpv.assembly;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModDataSerializers;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.entity.WarheadDetonation;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.sound.ModSounds;
import org.zenremex.fpv.util.CraftPickup;
import org.zenremex.fpv.warhead.ContactFuze;
import org.zenremex.fpv.warhead.ProximityFuze;
import org.zenremex.fpv.warhead.WarheadLoading;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Fixed-wing plane built from parts. Its flight physics are derived from the
 * {@linkplain DroneAssembly assembly} mass, thrust and frame tuning.
 */
public class ModularPlaneEntity extends PlaneEntity {
    /**
     * Carries the saved assembly to clients; written by setAssembly and releaseAt on the server,
     * and reloaded on the client so both sides derive the same flight values.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_ASSEMBLY =
            SynchedEntityData.defineId(ModularPlaneEntity.class, ModDataSerializers.COMPOUND_TAG);

    // Scale factors from the assembly's kg / N figures to the plane physics units.
    private static final float MASS_SCALE = 20f;
    private static final float THRUST_SCALE = 15.5f;

    /**
     * Starts empty, so flightReady stays false until an assembly is applied.
     */
    private DroneAssembly assembly = new DroneAssembly();
    /**
     * Mirrors assembly.isComplete() as of the last applyAssembly; interact and mountPilot both
     * refuse flight while it is false.
     */
    private boolean flightReady;
    /**
     * Ticked each server tick; once armed it also enables the bounding-box contact check in tick.
     */
    private final ContactFuze fuze = new ContactFuze();
    private final ProximityFuze proximityFuze = new ProximityFuze();
    /**
     * Defaults to HE and is saved even without a warhead module, but only adds mass or detonates
     * while the module is WARHEAD.
     */
    private WarheadType warhead = WarheadType.HE;
    /** Ticks between two bay releases. */
    private static final int RELEASE_COOLDOWN = 40;
    /**
     * Counts down on both sides each tick; releaseAt sets it to 40, allowing at most one release
     * per 40 ticks.
     */
    private int releaseCooldown;
    /**
     * Latches after the first detonation so several triggers in one tick cannot detonate twice.
     */
    private boolean exploded;

    /** storage module wing bay (9 slots) */
    private final SimpleContainer cargo =
            new SimpleContainer(9);

    public ModularPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Empty until the server calls setAssembly.
        builder.define(DATA_ASSEMBLY, new CompoundTag());
    }

    @Override
    public int radioChannel() {
        return assembly.channel;
    }

    public DroneAssembly getAssembly() {
        return assembly;
    }

    /**
     * The field is set before the synced tag and the physics, so applyAssembly reads the new
     * parts; loadCard and unloadCard pass back the same edited assembly to resync it.
     */
    public void setAssembly(DroneAssembly newAssembly) {
        this.assembly = newAssembly;
        this.entityData.set(DATA_ASSEMBLY, newAssembly.save());
        applyAssembly();
    }

    private void applyAssembly() {
        this.flightReady = assembly.isComplete();

        var tuning = assembly.tuning();
        // For example, 1.2 kg gives 24; an assembly with no mass is held at the floor of 4.
        this.dryMass = Math.max(4f, assembly.totalMassKg() * MASS_SCALE);
        // For example, 2 N gives 31, which the floor raises to 40.
        this.maxThrust = Math.max(40f, assembly.totalThrustN() * THRUST_SCALE);

        // Frame tuning sets the wing geometry; fall back to the bare plane.
        this.wingArea = tuning.wingArea() > 0f ? tuning.wingArea() : 6.0f;
        this.liftCoeff = tuning.liftCoeff() > 0f ? tuning.liftCoeff() : 0.12f;
        this.stallSpeed = tuning.stallSpeed() > 0f ? tuning.stallSpeed() : 6.0f;
        // Divided by 20 to give a per-tick figure, so the fallback 80 becomes 4.
        this.maxSpeedBt = (tuning.maxSpeed() > 0f ? tuning.maxSpeed() : 80f) / 20f;

        // Rotation rates scale with the frame's agility.
        this.maxRollRate = 180f * tuning.agility();
        this.maxPitchRate = 95f * tuning.agility();
        this.maxYawRate = 55f * tuning.agility();
        this.rotationResponsiveness = 9.0f * tuning.responsiveness();
        this.dragCoeff = 0.045f * tuning.dragFactor();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);

        // Only clients reload here, because the server already applied the assembly in
        // setAssembly.
        if (DATA_ASSEMBLY.equals(key) && this.level().isClientSide()) {
            this.assembly = DroneAssembly.load(this.entityData.get(DATA_ASSEMBLY));
            applyAssembly();
        }
    }

    @Override
    public boolean isFlightReady() {
        return flightReady;
    }

    // ---- warhead --------------------------------------------------------
    private boolean hasWarhead() {
        // Warhead behaviour depends on the fitted module, not on the stored warhead type.
        return assembly.moduleType() == ModuleType.WARHEAD;
    }

    public WarheadType getWarhead() {
        return warhead;
    }

    public void setWarhead(WarheadType type) {
        // A null type is ignored; this is also the callback WarheadLoading.swap uses to install
        // the new type.
        if (type != null) this.warhead = type;
    }

    /** Largest warhead mass, in kg, that can be swapped in. */
    public float warheadCapacityKg() {
        // Comes from the frame tuning's lift figure and is passed to WarheadLoading.swap as the
        // weight limit.
        return assembly.tuning().liftCapacityKg();
    }

    @Override
    protected float payloadMass() {
        // Uses MASS_SCALE, the factor of 20, so a 2 kg warhead adds 40. Without the warhead
        // module it adds nothing, whatever warhead is stored.
        return hasWarhead() ? warhead.mass() * MASS_SCALE : 0f; // same kg -> dryMass scale
    }

    // ---- strike bay: cards release as kamikaze wings or drones ----------
    public boolean hasStrikeBay() {
        return assembly.bayKind() != DroneAssembly.BayKind.NONE;
    }

    public boolean canRelease() {
        // Both conditions must hold: the cooldown has run out and at least one bay slot holds a
        // card.
        return releaseCooldown <= 0 && nextBaySlot() >= 0;
    }

    /**
     * Returns the lowest occupied slot, or -1 when all are empty, so releases take the front of
     * the bay while unloadCard takes from the back.
     */
    private int nextBaySlot() {
        for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
            if (!assembly.bay[i].isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Pops one bay card and sends it after the target: plane-frame cards fly
     * out as attack wings, everything else drops as a kamikaze drone.
     * Returns the platform label ("wing"/"drone"), or null if refused.
     */
    public String releaseAt(Vec3 target) {
        // Refused on the client or while canRelease is false; in both cases the card and the
        // cooldown are left unchanged.
        if (!(this.level() instanceof ServerLevel level) || !canRelease()) return null;
        int slot = nextBaySlot();
        ItemStack card = assembly.bay[slot];
        var build = DroneCardItem.assembly(card);
        // A card without readable assembly data is refused without being consumed.
        if (build == null) return null;
        WarheadType head =
                DroneCardItem.warhead(card);

        String label;
        if (DroneAssembly.isPlaneFrame(build.frame)) {
            // Spawn the wing 180 blocks short of the target along the approach
            // and 180 blocks up, so it flies its own attack run.
            Vec3 out = target.subtract(this.position());
            Vec3 horiz = new Vec3(out.x, 0, out.z);
            // The horizontal direction vanishes when the target is straight above or below; the
            // look direction is tried next, then +Z.
            if (horiz.lengthSqr() < 1.0E-4) {
                Vec3 look = this.getLookAngle();
                horiz = new Vec3(look.x, 0, look.z);
            }
            if (horiz.lengthSqr() < 1.0E-4) horiz = new Vec3(0, 0, 1);
            horiz = horiz.normalize();
            // For example, a carrier at (0,100,0) and a target at (300,64,400) give a direction of
            // (0.6,0,0.8) and a spawn point of (192,244,256).
            Vec3 spawn = target.subtract(horiz.scale(180))
                    .add(0, 180, 0);
            var wing = ModEntities.PLANE_KAMIKAZE.get()
                    .create(level, EntitySpawnReason.EVENT);
            // A failed creation returns before the card is touched.
            if (wing == null) return null;
            if (head != null) wing.setWarhead(head);
            wing.beginAttackRun(target, spawn);
            level.addFreshEntity(wing);
            label = "wing";
        } else {
            // Drop the drone just below the carrier.
            Vec3 at = this.position().subtract(0, 1.4, 0);
            var drone = ModEntities.KAMIKAZE.get()
                    .create(level, EntitySpawnReason.EVENT);
            if (drone == null) return null;
            drone.setPos(at.x, at.y, at.z);
            if (head != null) drone.setWarhead(head);
            level.addFreshEntity(drone);
            drone.beginAttackRun(target);
            label = "drone";
        }

        // The bay only loses its card once the spawn has succeeded; the synced tag is rewritten so
        // clients see the reduced bay.
        card.shrink(1);
        if (card.isEmpty()) assembly.bay[slot] = ItemStack.EMPTY;
        this.entityData.set(DATA_ASSEMBLY, assembly.save());
        releaseCooldown = RELEASE_COOLDOWN;
        level.playSound(null, this.getX(), this.getY(), this.getZ(),
                ModSounds.PAYLOAD_RELEASE.get(),
                SoundSource.NEUTRAL, 1.2f, 0.7f);
        return label;
    }

    @Override
    public void tick() {
        // The cooldown ticks on both sides, before the server-only return.
        super.tick();
        if (releaseCooldown > 0) releaseCooldown--;

        // Clients and planes without a warhead module run no fuzes.
        if (this.level().isClientSide() || !hasWarhead()) return;
        boolean powered = isArmed();

        // Proximity first, then contact.
        if (warhead.proximity() && proximityFuze.tick(this, powered, 2.75,
                e -> isProximityTarget(e))) {
            explodeWarhead();
            return;
        }
        if (fuze.tick(this, powered)) {
            explodeWarhead();
            return;
        }
        // Once the contact fuze is armed, any living entity within 0.2 blocks of the hitbox, other
        // than a rider, sets it off.
        if (fuze.isArmed()) {
            List<Entity> hits = this.level().getEntities(this, this.getBoundingBox().inflate(0.2),
                    e -> e instanceof LivingEntity && !this.hasPassenger(e));
            if (!hits.isEmpty()) explodeWarhead();
        }
    }

    private boolean isProximityTarget(Entity e) {
        // Skips the plane itself, its riders, spectators and creative players; of the rest, only
        // living entities, drones and planes count as targets.
        if (e == this || this.hasPassenger(e) || e.isSpectator()) return false;
        if (e instanceof Player p && p.isCreative()) return false;
        return e instanceof LivingEntity
                || e instanceof DroneEntity
                || e instanceof PlaneEntity;
    }

    /**
     * Order: latch the flag, eject riders so they are not carried into the discard, detonate at
     * the current position, then remove the plane.
     */
    private void explodeWarhead() {
        if (exploded) return;
        exploded = true;
        if (!this.getPassengers().isEmpty()) this.ejectPassengers();
        WarheadDetonation.detonate(this.level(), this, this.position(), warhead);
        this.discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source)) return false;
        // On the server, a plane with a warhead module detonates on explosion or fire damage and
        // reports the hit as taken instead of passing the damage on, so blasts can chain between
        // planes.
        if (hasWarhead() && !this.level().isClientSide()
                && (source.is(DamageTypeTags.IS_EXPLOSION)
                    || source.is(DamageTypeTags.IS_FIRE))) {
            explodeWarhead();
            return true;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        ItemStack held = player.getItemInHand(hand);
        // Checks run in priority order: warhead item, drone card, sneak-unload, storage menu, the
        // incomplete-airframe notice, then the parent's mounting.
        if (WarheadLoading.isWarhead(held)) {
            if (!this.level().isClientSide()) {
                // Without a warhead module a warhead item only shows a message; it is still
                // reported as a success.
                if (!hasWarhead()) {
                    player.sendOverlayMessage(
                            Component.translatable("msg.fpv.warhead_no_module"));
                } else WarheadLoading.swap(
                        player, held, warhead, warheadCapacityKg(), this::setWarhead);
            }
            return InteractionResult.SUCCESS;
        }
        // Drone cards: straight into the strike bay.
        if (DroneCardItem.isCard(held)) {
            if (!this.level().isClientSide()) loadCard(player, held);
            return InteractionResult.SUCCESS;
        }
        // Sneak + empty hand: unload the bay (last card first).
        if (player.isSecondaryUseActive() && held.isEmpty() && hasStrikeBay()) {
            if (!this.level().isClientSide()) unloadCard(player);
            return InteractionResult.SUCCESS;
        }

        // Sneak: storage modules open the wing bay instead of flying.
        if (player.isSecondaryUseActive()
                && assembly.moduleType() == ModuleType.STORAGE) {
            if (player instanceof ServerPlayer sp) {
                // Opens a single-row chest view over the 9-slot cargo container.
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new ChestMenu(
                                MenuType.GENERIC_9x1,
                                id, inv, cargo, 1),
                        this.getName()));
            }
            return InteractionResult.SUCCESS;
        }

        // An incomplete airframe answers every remaining interaction with a message, so nobody can
        // mount it.
        if (!flightReady) {
            if (!this.level().isClientSide()) {
                player.sendOverlayMessage(
                        Component.translatable("msg.fpv.airframe_incomplete"));
            }
            return InteractionResult.SUCCESS;
        }
        return super.interact(player, hand, location);
    }

    private void loadCard(Player player, ItemStack held) {
        // Refuses in order: no bay, card not accepted, no free slot; each refusal leaves the held
        // stack untouched.
        if (!hasStrikeBay()) {
            msg(player, "msg.fpv.bay_none");
            return;
        }
        if (!assembly.bayAccepts(held)) {
            msg(player, "msg.fpv.bay_rejects");
            return;
        }
        int slot = -1;
        for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
            if (assembly.bay[i].isEmpty()) { slot = i; break; }
        }
        if (slot < 0) {
            msg(player, "msg.fpv.bay_full");
            return;
        }
        // Stores a one-card copy; the held stack is reduced only outside creative mode, then
        // setAssembly resyncs the bay.
        assembly.bay[slot] = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);
        setAssembly(assembly);
        player.sendOverlayMessage(Component.translatable("msg.fpv.bay_loaded",
                assembly.bayCount(), DroneAssembly.BAY_SIZE));
    }

    private void unloadCard(Player player) {
        int slot = -1;
        // Scans slots 3 down to 0 and takes the highest occupied one.
        for (int i = 3; i >= 0; i--) {
            if (!assembly.bay[i].isEmpty()) { slot = i; break; }
        }
        if (slot < 0) {
            msg(player, "msg.fpv.bay_empty");
            return;
        }
        ItemStack card = assembly.bay[slot];
        assembly.bay[slot] = ItemStack.EMPTY;
        // Resyncs the emptied slot before the card is handed to the player.
        setAssembly(assembly);
        CraftPickup.giveTo(player, card);
        player.sendOverlayMessage(Component.translatable("msg.fpv.bay_loaded",
                assembly.bayCount(), DroneAssembly.BAY_SIZE));
    }

    private static void msg(Player player, String key) {
        player.sendOverlayMessage(
                Component.translatable(key));
    }

    @Override
    public boolean mountPilot(ServerPlayer player) {
        // Incomplete planes refuse a pilot before the parent is consulted.
        return flightReady && super.mountPilot(player);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cargo drops only on the server and only for removals that destroy the entity; other
        // removals keep it in save data. A warhead detonation ends in discard, so its cargo drops
        // too.
        if (!this.level().isClientSide() && reason.shouldDestroy() && !cargo.isEmpty()) {
            Containers.dropContents(this.level(), this.blockPosition(), cargo);
        }
        super.remove(reason);
    }

    @Override
    public float getModelScale() {
        // Pack frames: scale by role.
        var spec = assembly.frameSpec();
        // Frames without a spec, and roles other than the three listed, use the parent's scale.
        if (spec == null) return super.getModelScale();
        return switch (spec.role()) {
            case CARRIER -> 1.6f;
            case LOITER -> 1.35f;
            case SPOTTER -> 1.25f;
            default -> super.getModelScale();
        };
    }

    /** The chassis model: the frame part's item, else the bare plane. */
    @Override
    public Item getModelItem() {
        if (!assembly.frame.isEmpty()) return assembly.frame.getItem();
        return ModItems.PLANE.get();
    }

    @Override
    protected Item getDropItem() {
        return ModItems.MODULAR_PLANE.get();
    }

    @Override
    protected ItemStack getDropStack() {
        // A bare frame with nothing assembled drops as the frame item itself.
        if (assembly.isBareFrame()) {
            return assembly.frame.copy();
        }
        // Any other assembly drops as the modular plane item carrying the assembly and, only with
        // a warhead module, the warhead id, which readFromItemTag restores.
        ItemStack stack = super.getDropStack();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put("Assembly", assembly.save());
            if (hasWarhead()) tag.putString("Warhead", warhead.id());
        });
        return stack;
    }

    /**
     * Each key is applied only when present; a missing warhead leaves the current type in place.
     */
    public void readFromItemTag(CompoundTag tag) {
        if (tag.contains("Assembly")) {
            setAssembly(DroneAssembly.load(tag.getCompoundOrEmpty("Assembly")));
        }
        if (tag.contains("Warhead")) {
            warhead = WarheadType.byId(tag.getStringOr("Warhead", ""));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Each key is optional; older saves without Cargo keep an empty container.
        input.read("Assembly", CompoundTag.CODEC)
                .ifPresent(tag -> setAssembly(DroneAssembly.load(tag)));
        input.getString("Warhead")
                .ifPresent(id -> warhead = WarheadType.byId(id));
        input.list("Cargo", ItemStack.OPTIONAL_CODEC)
                .ifPresent(cargo::fromItemList);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The warhead is written even without a warhead module, so a refitted module keeps the
        // stored type.
        output.store("Assembly", CompoundTag.CODEC, assembly.save());
        output.putString("Warhead", warhead.id());
        cargo.storeAsItemList(output.list("Cargo", ItemStack.OPTIONAL_CODEC));
    }
}
