/*
 * Places a modular plane entity where the player clicks a block and copies the item's custom data
 * into it, so the plane's assembly and warhead come from the stack. spawn positions and orients
 * the entity, useOn fills in the data and adds it to the level, consuming one item outside
 * creative mode. The tooltip decodes the same stored assembly to list its parts, condition, mass,
 * thrust and top speed.
 */
package org.zenremex.fpv.assembly;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.entity.ModEntities;

/** Carries an assembly; gives a modular plane entity when placed. */
public class ModularPlaneItem extends Item {
    public ModularPlaneItem(Properties props) {
        super(props.stacksTo(16));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Clients only report success; the server does all spawning.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ModularPlaneEntity plane = spawn(context);
        if (plane == null) return InteractionResult.FAIL;

        ItemStack stack = context.getItemInHand();
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Without custom data the plane keeps an empty assembly and stays unable to fly.
        if (data != null) {
            plane.readFromItemTag(data.copyTag());
        }

        // If the level rejects the entity, the stack is not consumed.
        if (!level.addFreshEntity(plane)) return InteractionResult.FAIL;

        Player player = context.getPlayer();
        if (player != null && !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Creates the plane above the clicked block, facing the player's yaw.
     * The entity is not yet added to the level.
     */
    public static ModularPlaneEntity spawn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // Aims at the centre of the clicked block's top face, e.g. a click on a block at y 64
        // gives y 65.0.
        Vec3 spawnPos = new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        // A clicked block with a collision shape lifts the spawn by a further half block, to 65.5
        // in that example.
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            spawnPos = spawnPos.add(0, 0.5, 0);
        }

        ModularPlaneEntity plane = ModEntities.MODULAR_PLANE.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (plane == null) return null;
        plane.setPos(spawnPos);
        // Without a player the plane faces yaw 0.
        plane.setYRot(context.getPlayer() != null ? context.getPlayer().getYRot() : 0);
        return plane;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Stacks without a stored assembly get no extra lines.
        if (data == null || !data.contains("Assembly")) return;

        DroneAssembly assembly = DroneAssembly.load(
            data.copyTag().getCompoundOrEmpty("Assembly")
        );

        if (!assembly.isComplete()) {
            tooltip.accept(Component.translatable("tooltip.fpv.assembly_incomplete"));
        }
        if (!assembly.frame.isEmpty()) {
            tooltip.accept(Component.literal("\u00a77" + assembly.frame.getHoverName().getString()));
        }
        if (!assembly.battery.isEmpty()) {
            tooltip.accept(Component.literal("\u00a78+ " + assembly.battery.getHoverName().getString()));
        }
        if (!assembly.camera.isEmpty()) {
            tooltip.accept(Component.literal("\u00a78+ " + assembly.camera.getHoverName().getString()));
        }
        if (!assembly.module.isEmpty()) {
            tooltip.accept(Component.literal("\u00a78+ " + assembly.module.getHoverName().getString()));
        }
        // The condition is divided by 10 and rounded, e.g. 873 shows as 87.
        tooltip.accept(Component.translatable("tooltip.fpv.assembly_condition",
                Math.round(assembly.minimumCondition() / 10f)));

        FrameTuning tuning = assembly.tuning();
        // Mass is shown in grams, e.g. 1.25 kg as 1250 g; top speed is the raw tuning value, so a
        // frame without one shows 0 rather than the entity's fallback.
        tooltip.accept(Component.literal(String.format("\u00a78%.0f g \u00b7 %.0f N \u00b7 Vmax %.0f m/s",
                assembly.totalMassKg() * 1000f, assembly.totalThrustN(), tuning.maxSpeed())));
    }
}
