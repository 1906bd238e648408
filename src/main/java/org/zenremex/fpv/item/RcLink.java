/*
 * Keeps the link between a transmitter stack and one aircraft, and provides the checks that the
 * transmitter's right-click flow relies on. The link is two keys in the stack's custom data. The
 * aircraft's UUID is turned back into a live entity by resolve. Its type description id is only
 * shown in names, tooltips and messages. aircraftInSight picks a target by ray, isBindable and
 * sayNotReady gate it, and toggleBinding writes or clears both keys together through bind and
 * unbind, so the two never drift apart. Server rules can waive the transmitter and goggles
 * requirements.
 */
package org.zenremex.fpv.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DroneAssemblyValidator;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.Pilotable;
import org.zenremex.fpv.entity.PlaneEntity;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.sound.ModSounds;

/** The transmitter binding, stored on the item as CUSTOM_DATA: BoundEntity (UUID) +
 *  BoundName (the entity's description id). */
public final class RcLink {
    private RcLink() {}

    public static boolean isTransmitter(ItemStack stack) {
        return stack.getItem() instanceof RcTransmitterItem;
    }

    /**
     * Checks the hands in enum order, so the main hand wins when both hold a transmitter. Returns
     * the empty stack, never null, when neither does.
     */
    public static ItemStack heldTransmitter(Player player) {
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = player.getItemInHand(h);
            if (isTransmitter(s)) return s;
        }
        return ItemStack.EMPTY;
    }

    /**
     * True whenever the require-transmitter rule is off, whatever the player holds.
     */
    public static boolean hasTransmitter(Player player) {
        return !ServerRule.REQUIRE_TRANSMITTER.on() || !heldTransmitter(player).isEmpty();
    }

    /**
     * With the goggles rule off any head slot passes; with it on, only goggles worn on the head
     * count.
     */
    public static boolean hasGoggles(Player player) {
        return !ServerRule.REQUIRE_GOGGLES.on()
                || player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof FpvGogglesItem;
    }

    /**
     * Returns null when the stack has no custom data, or when BoundEntity is missing or can't be
     * read as a UUID; callers treat null as unbound. copyTag works on a copy, so reading never
     * alters the stack.
     */
    public static UUID boundId(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag tag = cd.copyTag();
        return tag.read("BoundEntity", UUIDUtil.CODEC).orElse(null);
    }

    /**
     * An empty string stands for no link; getName and the tooltip test for exactly that.
     */
    public static String boundName(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? "" : cd.copyTag().getStringOr("BoundName", "");
    }

    /**
     * Writes both keys in one update so the shown name always matches the stored id. Binding a
     * second craft overwrites the first link.
     */
    public static void bind(ItemStack stack, Entity target) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.store("BoundEntity", UUIDUtil.CODEC, target.getUUID());
            tag.putString("BoundName", target.getType().getDescriptionId());
        });
    }

    public static void unbind(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove("BoundEntity");
            tag.remove("BoundName");
        });
    }

    /**
     * Null when unbound, or when no entity with that UUID is loaded in the given level.
     */
    public static Entity resolve(ServerLevel level, ItemStack stack) {
        UUID id = boundId(stack);
        return id == null ? null : level.getEntity(id);
    }

    public static boolean isAircraft(Entity e) {
        return e instanceof DroneEntity || e instanceof PlaneEntity;
    }

    /** An aircraft that can be linked now: pilotable ones must be flight-ready. */
    public static boolean isBindable(Entity e) {
        // Aircraft that aren't Pilotable are always bindable.
        return isAircraft(e) && (!(e instanceof Pilotable p) || p.isFlightReady());
    }

    /** First pickable aircraft along the sender's view ray within {@code reach}. */
    public static Entity aircraftInSight(ServerPlayer sender, double reach) {
        Vec3 eye = sender.getEyePosition();
        Vec3 ray = sender.getViewVector(1f).scale(reach);
        Vec3 end = eye.add(ray);
        // The search box is the player's box stretched along the view ray and grown 2 blocks each
        // way. The last argument is a squared distance limit, e.g. a reach of 50 gives 2500. Only
        // pickable, non-spectator aircraft qualify, and null means nothing was hit.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(sender, eye, end,
                sender.getBoundingBox().expandTowards(ray).inflate(2.0),
                e -> isAircraft(e) && !e.isSpectator() && e.isPickable(), reach * reach);
        return hit == null ? null : hit.getEntity();
    }

    /** Explain why a craft can't be bound, pointing at its first fixable issue when validatable. */
    public static void sayNotReady(ServerPlayer sender, Entity target) {
        // Only modular drones and planes have an assembly to validate. Any other craft gets the
        // generic incomplete message, as does an assembly whose validation finds no errors.
        DroneAssembly asm = target instanceof ModularDroneEntity d ? d.getAssembly()
                : target instanceof ModularPlaneEntity pl ? pl.getAssembly() : null;
        List<DroneAssemblyValidator.IssueCode> errs = asm == null ? List.of() : asm.validate().errors();
        Component reason = errs.isEmpty()
                ? Component.translatable("msg.fpv.tx_bind_incomplete")
                : Component.translatable(errs.get(0).localizationKey());
        sender.sendOverlayMessage(Component.translatable("msg.fpv.tx_bind_not_ready", reason));
    }

    /** Toggle the scoped craft's link on/off: bind the transmitter to it, or unlink it if already bound. */
    public static void toggleBinding(ServerPlayer sender, ItemStack tx, Entity target) {
        // An unlinked stack gives a null id, so equals is false and the call binds. A stack linked
        // to another craft is simply rebound to this one.
        boolean wasBound = target.getUUID().equals(boundId(tx));
        if (wasBound) {
            unbind(tx);
            sender.sendOverlayMessage(Component.translatable("msg.fpv.tx_unlinked"));
        } else {
            bind(tx, target);
            sender.sendOverlayMessage(Component.translatable("msg.fpv.tx_linked",
                    Component.translatable(target.getType().getDescriptionId())));
        }
        // A null player sends the sound to everyone nearby, the sender included. Unlinking plays
        // at a lower pitch (0.8) than linking (1.5).
        sender.level().playSound(null, sender.blockPosition(),
                wasBound ? ModSounds.TX_UNBIND.get() : ModSounds.TX_BIND.get(),
                SoundSource.PLAYERS, 0.6f, wasBound ? 0.8f : 1.5f);
        // Particles over the craft: smoke when unlinked, a sparkle when linked.
        if (sender.level() != null) {
            // The burst is centred at half the craft's height: 6 smoke or 12 end-rod particles,
            // spread 0.25 on each axis, speed 0.02.
            sender.level().sendParticles(wasBound ? ParticleTypes.SMOKE
                            : ParticleTypes.END_ROD,
                    target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(),
                    wasBound ? 6 : 12, 0.25, 0.25, 0.25, 0.02);
        }
    }

    /**
     * Only a transmitter flagged long-range uses the long-range config value. Any other stack,
     * transmitter or not, gets the normal range.
     */
    public static double range(ItemStack stack) {
        return stack.getItem() instanceof RcTransmitterItem tx && tx.longRange()
                ? CommonConfig.TX_LR_RANGE.get()
                : CommonConfig.TX_RANGE.get();
    }
}
