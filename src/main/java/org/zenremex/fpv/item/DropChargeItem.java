/*
 * Explosive ordnance item: using it on a block hands placement entirely to PartsPiles.placeOn, and
 * its tooltip reports the DROP warhead's numbers. appendHoverText adds three grey stat lines
 * formatted by fmt, then two gold usage lines, a dark-grey line and an unstyled placement line, in
 * that fixed order. fmt has package access and also formats MiniRocketItem's figures.
 */
package org.zenremex.fpv.item;

import java.util.Locale;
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
import org.zenremex.fpv.warhead.WarheadType;

/** Drop charge ordnance — placed on the ground as a parts pile; the tooltip shows the DROP warhead stats. */
public class DropChargeItem extends Item {
    public DropChargeItem(Properties props) { super(props); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return PartsPiles.placeOn(ctx);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        WarheadType w = WarheadType.DROP;
        // The figures come from WarheadType.DROP and not from the stack, so every drop charge
        // shows the same values.
        out.accept(Component.translatable("tooltip.fpv.warhead.power", fmt(w.power())).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("tooltip.fpv.ordnance.terrain", fmt(w.blockPower())).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("tooltip.fpv.ordnance.mob", fmt(w.mobDamageMul())).withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("tooltip.fpv.drop_charge.load").withStyle(ChatFormatting.GOLD));
        out.accept(Component.translatable("tooltip.fpv.ordnance.unload").withStyle(ChatFormatting.GOLD));
        out.accept(Component.translatable("tooltip.fpv.drop_charge.fuze").withStyle(ChatFormatting.DARK_GRAY));
        out.accept(Component.translatable("tooltip.fpv.component_place"));
    }

    /** Two decimals trimmed of trailing zeros ("0.9" not "0.90"). */
    static String fmt(float v) {
        // Locale.ROOT keeps '.' as the decimal separator, which the trimming below relies on; %.2f
        // always gives exactly two decimals.
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // Trailing zeros are stripped only back to the point, so whole digits survive: 0.90 gives
        // "0.9", 10.00 gives "10." and then "10", and 0.00 gives "0".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
