/*
 * Places a drone entity from an item stack and reports whether a drone stack carries an armed
 * payload. useOn does its work only on the server: it picks a point above the clicked block, hands
 * off to spawn, and takes one item from the stack only when a drone was actually added and the
 * player is not in instant-build mode. spawn creates the entity, positions and turns it, and
 * passes it the stack's custom data when allowed. It then claims the owner, applies the configured
 * link code, and adds the drone to the level. It returns null whenever creation or adding fails.
 */
package org.zenremex.fpv.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.component.ModuleType;
import org.zenremex.fpv.entity.DroneEntity;

/**
 * The drone-spawning item. Right-click a block to place the drone on it; carries an
 * optional battery + assembly NBT that is transferred to the placed entity on spawn.
 */
public class DroneItem extends Item {
    /**
     * Kept as a supplier and resolved only inside spawn, so the entity type is looked up on each
     * use rather than when the item is built.
     */
    private final Supplier<? extends EntityType<? extends DroneEntity>> entityTypeSupplier;
    /**
     * When true, any custom data on the stack is passed to the drone; when false, only data that
     * contains a Battery key is passed.
     */
    private final boolean usesNbt;

    public DroneItem(Properties props, Supplier<? extends EntityType<? extends DroneEntity>> entityType,
            boolean usesNbt) {
        super(props.stacksTo(16));
        this.entityTypeSupplier = entityType;
        this.usesNbt = usesNbt;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client returns SUCCESS without spawning, so the entity is created once, on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        ItemStack stack = context.getItemInHand();

        // Centred on the block in X and Z and one block above its base; clicking (10, 64, -3)
        // gives (10.5, 65.0, -2.5).
        Vec3 spawn = new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        // A block with any collision shape lifts the point another half block, giving 65.5 in the
        // example above.
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            spawn = spawn.add(0, 0.5, 0);
        }

        DroneEntity drone = spawn((ServerLevel) level, spawn,
                player != null ? player.getYRot() : 0f, stack, player);
        // A null result leaves the stack untouched, as does a missing player, because only a
        // player outside instant-build mode pays for the drone.
        if (drone != null && player != null && !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Create the entity, configure from the stack tag, and add it to the level. */
    public DroneEntity spawn(ServerLevel level, Vec3 pos, float yaw, ItemStack stack, Player owner) {
        EntityType<? extends DroneEntity> type = entityTypeSupplier.get();
        DroneEntity drone = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (drone == null) return null;
        drone.setPos(pos);
        drone.setYRot(yaw);
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd != null && (usesNbt || cd.contains("Battery"))) drone.readFromItemTag(cd.copyTag());
        if (owner != null) drone.claimOwner(owner);
        if (drone.isRemoteControllable()) {
            String code = Config.DEFAULT_LINK_CODE.get();
            if (code.matches("\\d{6}")) drone.setLinkCode(code);
        }
        // If the level rejects the entity, null is returned, so useOn keeps the item.
        if (!level.addFreshEntity(drone)) return null;
        return drone;
    }

    /** Whether this drone item carries an armed payload (kamikaze, or a warhead-loaded build). */
    public static boolean isArmed(ItemStack stack) {
        if (!(stack.getItem() instanceof DroneItem)) return false;
        // The kamikaze item counts as armed even with no custom data at all.
        if (stack.is(ModItems.KAMIKAZE_DRONE.get())) return true;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null || !cd.contains("Assembly")) return false;
        // The Assembly compound is read from a copy of the tag; only a WARHEAD module type counts
        // as armed.
        return DroneAssembly.load(cd.copyTag().getCompoundOrEmpty("Assembly")).moduleType() == ModuleType.WARHEAD;
    }
}
