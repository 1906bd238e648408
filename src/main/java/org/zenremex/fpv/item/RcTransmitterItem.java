/*
 * Handles the transmitter's right-click on the server, either linking an aircraft through RcLink
 * or handing the player control of the linked one. It also shows the link in the item's name and
 * tooltip. The sneak path finds the aircraft in sight within the item's range and toggles the
 * link. The plain path resolves the stored UUID, checks the range, then dispatches by aircraft
 * type. Every branch reports to the player by overlay message rather than by a failed result.
 */
package org.zenremex.fpv.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.PlaneEntity;

/**
 * The handheld RC unit. Right-click takes control of the bound aircraft when it is in range;
 * sneak-right-click links or unlinks the aircraft in sight.
 */
public class RcTransmitterItem extends Item {
    /**
     * Fixed at construction; it selects which config range both RcLink.range and the tooltip use.
     */
    private final boolean longRange;

    public RcTransmitterItem(Properties props, boolean longRange) {
        // Stack size is forced to 16 whatever the passed properties say.
        super(props.stacksTo(16));
        this.longRange = longRange;
    }

    public boolean longRange() {
        return longRange;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns success without acting; all linking and control run on the server,
        // where the player is a ServerPlayer.
        if (level.isClientSide() || !(player instanceof ServerPlayer sender)) return InteractionResult.SUCCESS;

        if (sender.isShiftKeyDown()) {
            // The ray reach is the transmitter's own control range, so a craft can only be linked
            // from as far away as it could be flown.
            Entity target = RcLink.aircraftInSight(sender, RcLink.range(stack));
            if (target == null) say(sender, "msg.fpv.tx_bind_no_target");
            else if (!RcLink.isBindable(target)) RcLink.sayNotReady(sender, target);
            else RcLink.toggleBinding(sender, stack, target);
            return InteractionResult.SUCCESS;
        }

        Entity bound = RcLink.resolve(sender.level(), stack);
        // Missing and removed entities both count as unbound; the stored link itself is left in
        // place.
        if (bound == null || bound.isRemoved()) {
            say(sender, "msg.fpv.tx_unbound");
            return InteractionResult.SUCCESS;
        }
        // Plain straight-line distance, not squared, compared with the configured range in blocks.
        if (bound.distanceTo(sender) > RcLink.range(stack)) {
            say(sender, "msg.fpv.tx_out_of_range");
            return InteractionResult.SUCCESS;
        }

        // Goggles only choose FPV versus line-of-sight control for drones.
        boolean goggles = RcLink.hasGoggles(sender);
        if (bound instanceof DroneEntity drone) {
            if (drone.isFollowing()) {
                // A following drone has its mode cycled instead of being taken over.
                drone.cycleMode(sender);
            } else if (drone.hasAnyPilot()) {
                say(sender, "msg.fpv.tx_busy");
            } else {
                drone.beginRemoteControl(sender, goggles);
                say(sender, goggles ? "msg.fpv.tx_link_fpv" : "msg.fpv.tx_link_los");
            }
        } else if (bound instanceof PlaneEntity plane) {
            // For planes, mountPilot returning false is reported as missing goggles.
            if (plane.hasAnyPilot()) say(sender, "msg.fpv.tx_busy");
            else if (plane.mountPilot(sender)) say(sender, "msg.fpv.tx_link_fpv");
            else say(sender, "msg.fpv.need_goggles");
        }
        // A bound entity that is neither drone nor plane falls through to here with no message.
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Appends the linked craft's translated type name to the normal item name; an unlinked
        // stack keeps the plain name.
        String bound = RcLink.boundName(stack);
        if (bound.isEmpty()) return super.getName(stack);
        return Component.translatable("item.fpv.tx_bound_name",
                super.getName(stack), Component.translatable(bound));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String bound = RcLink.boundName(stack);
        tooltip.accept(bound.isEmpty()
                ? Component.translatable("tooltip.fpv.tx.unbound").withStyle(ChatFormatting.DARK_GRAY)
                : Component.translatable("tooltip.fpv.tx.bound", Component.translatable(bound))
                        .withStyle(ChatFormatting.AQUA));
        // The range is truncated to whole blocks, e.g. 150.7 shows as 150.
        tooltip.accept(Component.translatable("tooltip.fpv.tx.range",
                (int) (longRange ? CommonConfig.TX_LR_RANGE.get() : CommonConfig.TX_RANGE.get()).doubleValue())
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.tx.usage").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
