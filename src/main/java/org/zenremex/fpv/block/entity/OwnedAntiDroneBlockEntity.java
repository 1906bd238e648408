/*
 * Records the placing player's UUID and team, saves and loads both, and decides whether a
 * countermeasure may act on a drone. It builds two AntiDronePolicy.Owner values and leaves the
 * verdict to AntiDronePolicy.canTarget. Team names are re-read from players who are online, and
 * the saved team is used for an offline device owner. If setOwner is never called, ownerId stays
 * null and reaches the policy as a null id.
 */
package org.zenremex.fpv.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.zenremex.fpv.antidrone.AntiDronePolicy;
import org.zenremex.fpv.antidrone.RadioInterferenceReceiver;

/** Shared owner and team policy for player deployed radio countermeasure blocks. */
abstract class OwnedAntiDroneBlockEntity extends BlockEntity {
    /**
     * Null until setOwner runs or a load finds an Owner entry.
     */
    private UUID ownerId;
    /**
     * A blank value means no team was recorded; saveAdditional skips writing it.
     */
    private String ownerTeam = "";

    protected OwnedAntiDroneBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Assign the player who placed this device and remember their team at that moment. */
    public void setOwner(Player player) {
        ownerId = player.getUUID();
        ownerTeam = teamName(player);
        // Marks the block entity dirty so the new owner is written on the next save.
        setChanged();
    }

    /** Return whether the device may target the supplied drone receiver. */
    protected boolean canTarget(ServerLevel level, RadioInterferenceReceiver craft) {
        // An offline owner resolves to null, which makes sourceTeam fall back to the stored
        // ownerTeam.
        ServerPlayer deviceOwner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        ServerPlayer operator = craft.radioOperator();
        var targetOwnerId = craft.radioOwnerId();
        // The owner lookup uses the craft's own owner id before the operator substitution below,
        // so a craft with only an operator has a null targetOwner.
        ServerPlayer targetOwner = targetOwnerId == null ? null : level.getServer().getPlayerList().getPlayer(targetOwnerId);
        // A craft with no recorded owner but an active pilot is treated as owned by that pilot.
        if (targetOwnerId == null && operator != null) {
            targetOwnerId = operator.getUUID();
        }
        String sourceTeam = deviceOwner == null ? ownerTeam : teamName(deviceOwner);
        // The pilot's team takes precedence over the owner's; with neither player present,
        // teamName(null) yields "".
        String targetTeam = operator != null ? teamName(operator) : teamName(targetOwner);
        // The target counts as privileged if its pilot or owner is in creative mode or has
        // gamemaster permission; the device side is always passed as unprivileged.
        boolean privileged = isPrivileged(operator) || isPrivileged(targetOwner);
        return AntiDronePolicy.canTarget(new AntiDronePolicy.Owner(ownerId, sourceTeam, false),
            new AntiDronePolicy.Owner(targetOwnerId, targetTeam, privileged));
    }

    private static String teamName(Player player) {
        return player == null || player.getTeam() == null ? "" : player.getTeam().getName();
    }

    private static boolean isPrivileged(ServerPlayer player) {
        return player != null && (player.isCreative()
            || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A save with no Owner entry leaves the device unowned.
        ownerId = input.read("Owner", UUIDUtil.CODEC).orElse(null);
        ownerTeam = input.getStringOr("OwnerTeam", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("Owner", UUIDUtil.CODEC, ownerId);
        // A blank team is not written, and loadAdditional restores it as "" by default, so it
        // survives a save and load.
        if (!ownerTeam.isBlank()) output.putString("OwnerTeam", ownerTeam);
    }
}
