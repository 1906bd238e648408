/*
 * Declares the guard station block and forwards its events to GuardStationBlockEntity. An
 * empty-hand use calls openFor for the player. Placement by a player records the owner, and a
 * player breaking the block drops the entity's contents first, treating the entity as a Container.
 * A ticker attached only on the server runs the entity's serverTick.
 */
package org.zenremex.fpv.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.block.entity.GuardStationBlockEntity;
import org.zenremex.fpv.block.entity.ModBlockEntities;

/** Docks four guard drones that patrol for the player who placed it. */
public class GuardStationBlock extends BaseEntityBlock {

    public GuardStationBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof GuardStationBlockEntity be) {
            // On a server level the player is a ServerPlayer, which openFor takes; the client only
            // returns SUCCESS.
            be.openFor((ServerPlayer) player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Without an owner the station never launches.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GuardStationBlockEntity be) {
            // A non-player placer, or none, leaves the entity without an owner.
            be.setOwner(player);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The docked drones drop when a player breaks the station.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof GuardStationBlockEntity be) {
            // The entity can still be read here, because playerWillDestroy runs before the block
            // is removed; drops are tied to a player breaking the block.
            Containers.dropContents(level, pos, be);
        }
        // super still runs after the drop, so the usual break handling is kept.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GuardStationBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so the station's per-tick work runs on the server only.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.GUARD_STATION.get(), GuardStationBlockEntity::serverTick);
    }
}
