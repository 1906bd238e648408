/*
 * Spawns a ready-built plane entity of one registered type on top of the right-clicked block,
 * turned to the player's facing, and uses up one item unless the player has instabuild. The entity
 * type is resolved from its holder only when the item is used.
 */
package org.zenremex.fpv.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.zenremex.fpv.entity.PlaneEntity;

/** A ready-built plane of one entity type; right-click a block to place it. */
public class PlaneItem extends Item {
    private final DeferredHolder<EntityType<?>, ? extends EntityType<? extends PlaneEntity>> entityType;

    public PlaneItem(Properties props, DeferredHolder<EntityType<?>, ? extends EntityType<? extends PlaneEntity>> entityType) {
        // Placed planes stack up to 16, like the modular plane.
        super(props.stacksTo(16));
        this.entityType = entityType;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success; the server creates the entity.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        BlockPos pos = context.getClickedPos();
        // Block centre, on top, plus 0.5 of clearance over a solid block.
        Vec3 spawnPos = new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        // Example: clicking a solid block at (3, 64, 7) spawns at (3.5, 65.5, 7.5); a block with
        // an empty collision shape gives (3.5, 65.0, 7.5).
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            spawnPos = spawnPos.add(0, 0.5, 0);
        }

        PlaneEntity plane = entityType.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        // The stack is shrunk only after the level accepts the plane, so a null create or a
        // refused spawn returns FAIL and keeps the item.
        if (plane == null) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        plane.setPos(spawnPos);
        plane.setYRot(player != null ? player.getYRot() : 0);
        if (!level.addFreshEntity(plane)) return InteractionResult.FAIL;

        ItemStack stack = context.getItemInHand();
        if (player != null && !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
