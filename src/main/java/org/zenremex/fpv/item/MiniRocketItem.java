/*
 * Rocket ordnance item: using it on a block hands placement to PartsPiles.placeOn, just like the
 * drop charge. Its tooltip pulls its numbers from static MiniRocketEntity methods at display time,
 * so the text follows whatever those methods return. Impact and blast values go through
 * DropChargeItem.fmt, which trims them to at most two decimals. The terrain count and the drone's
 * rocket limit are passed through unformatted.
 */
package org.zenremex.fpv.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import org.zenremex.fpv.block.PartsPiles;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.MiniRocketEntity;

/** Mini rocket ordnance — placed on the ground as a parts pile; the tooltip shows the rocket's stats. */
public class MiniRocketItem extends Item {
    public MiniRocketItem(Properties props) { super(props); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return PartsPiles.placeOn(ctx);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("tooltip.fpv.mini_rocket.impact", DropChargeItem.fmt(MiniRocketEntity.impactDamage())).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("tooltip.fpv.mini_rocket.blast", DropChargeItem.fmt(MiniRocketEntity.blastRadius())).withStyle(ChatFormatting.GRAY));
        // blocksPunched is passed raw, with no decimal trimming, unlike the two values above.
        out.accept(Component.translatable("tooltip.fpv.mini_rocket.terrain", MiniRocketEntity.blocksPunched()).withStyle(ChatFormatting.GRAY));
        // The load figure is the drone's rocket maximum, not read from the rocket.
        out.accept(Component.translatable("tooltip.fpv.mini_rocket.load", DroneEntity.MAX_ROCKETS).withStyle(ChatFormatting.GOLD));
        // This line shares its translation key with the drop charge tooltip, so changing that text
        // changes both items.
        out.accept(Component.translatable("tooltip.fpv.ordnance.unload").withStyle(ChatFormatting.GOLD));
        out.accept(Component.translatable("tooltip.fpv.mini_rocket.fire").withStyle(ChatFormatting.DARK_GRAY));
        out.accept(Component.translatable("tooltip.fpv.component_place"));
    }
}
