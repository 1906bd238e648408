// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Spawns the entity type given by {@link Item.Properties#spawnEgg} on the clicked face (a mob's spawn is finalized first). */
public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        EntityType<?> type = spawnEggType();
        if (type == null) return InteractionResult.PASS;
        Entity entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return InteractionResult.FAIL;
        // Unlike Minecraft, where using a spawn egg on a mob spawner sets the spawner's entity
        // type, this stub spawns a new entity beside the clicked face whatever block was clicked.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        entity.setPos(new Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
        if (entity instanceof Mob mob && level instanceof ServerLevel server) {
            mob.finalizeSpawn(server, server.getCurrentDifficultyAt(at), EntitySpawnReason.SPAWN_ITEM_USE, null);
        }
        level.addFreshEntity(entity);
        Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
