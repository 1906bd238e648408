/*
 * The inventory item for one warhead type. It stacks to 16, is placed in the world through
 * PartsPiles, and builds a tooltip from the type's tuned stats and its mass. The carrier line
 * lists the CARRIERS entries whose mass limit the warhead fits, so that table and the type's mass
 * decide what players see as compatible.
 */
package org.zenremex.fpv.warhead;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

import org.zenremex.fpv.block.PartsPiles;

public class WarheadItem extends Item {
    private final WarheadType type;

    public WarheadItem(Properties props, WarheadType type) {
        super(props.stacksTo(16));
        this.type = type;
    }

    public WarheadType getType() {
        return type;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return PartsPiles.placeOn(ctx);
    }

    public static WarheadType typeOf(ItemStack stack) {
        // Returns null for any item that is not a WarheadItem; WarheadLoading treats that null as
        // "not a warhead".
        return stack.getItem() instanceof WarheadItem w ? w.type : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.fpv.warhead.power", String.format("%.1f", type.power()))
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.ordnance.terrain",
                String.format("%.1f", type.blockPower())).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.ordnance.mob",
                String.format("%.1f", type.mobDamageMul())).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.warhead.mass", String.format("%.1f", type.mass()))
                .withStyle(ChatFormatting.GRAY));
        // Reads the tuned submunition count, so this line follows tuning rather than the declared
        // table.
        if (type.submunitions() > 0) tooltip.accept(Component.translatable("tooltip.fpv.warhead.cluster",
                type.submunitions()).withStyle(ChatFormatting.DARK_GRAY));
        if (type.incendiary()) tooltip.accept(Component.translatable("tooltip.fpv.warhead.incendiary")
                .withStyle(ChatFormatting.DARK_GRAY));
        // Penetration is not tuned, so among the declared types only SHAPED, at 2.4, shows this
        // line.
        if (type.penetration() > 1.5F) tooltip.accept(Component.translatable("tooltip.fpv.warhead.shaped")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.warhead.mount").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.warhead.carriers", carriers())
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.fpv.component_place"));
    }

    // Carrier (max mass in kg) and the entity it names.
    private static final String[][] CARRIERS = {
            {"2.5", "entity.fpv.kamikaze_drone"},
            {"3.0", "entity.fpv.plane_interceptor"},
            {"4.0", "entity.fpv.plane_kamikaze"},
            {"8.0", "entity.fpv.plane_longrange"},
            {"16.0", "entity.fpv.plane_loiter"},
    };

    private Component carriers() {
        MutableComponent list = Component.empty();
        boolean first = true;
        for (String[] row : CARRIERS) {
            // Compares the warhead's fixed mass with each limit, inclusive. HE at 3.6 kg skips the
            // 2.5 and 3.0 carriers and lists the 4.0, 8.0 and 16.0 ones, while HEAVY at 14.0 lists
            // only the last.
            if (type.mass() > Float.parseFloat(row[0])) continue;
            if (!first) list.append(", ");
            list.append(Component.translatable(row[1]));
            first = false;
        }
        // first stays true only when no row passed, in which case the "none" message replaces the
        // empty list.
        return first ? Component.translatable("tooltip.fpv.warhead.carriers.none") : list;
    }
}
