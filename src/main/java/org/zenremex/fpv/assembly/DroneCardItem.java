/*
 * A card item, stackable to 16, whose custom data holds an "Assembly" compound written by
 * DroneAssembly.save and, optionally, a "Warhead" id string. The static of method writes both
 * keys. The data method is the gate for every reader: a stack without an "Assembly" key counts as
 * blank, so isCard, assembly, warhead, frameSize, hasBay and isWing all return their empty answers
 * for it. Each accessor reloads the snapshot from the tag on every call, and the name and tooltip
 * are built from that reloaded assembly.
 */
package org.zenremex.fpv.assembly;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.component.ComponentType;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * A card recording what a drone is built of —
 * a {@link DroneAssembly} snapshot in a custom data component plus an optional {@link WarheadType}.
 */
public class DroneCardItem extends Item {
    public DroneCardItem(Item.Properties props) {
        // The stack limit of 16 is forced here, overriding whatever limit the passed properties
        // carried.
        super(props.stacksTo(16));
    }

    /** Creates a card holding the given assembly snapshot and optional warhead. */
    public static ItemStack of(DroneAssembly assembly, WarheadType warhead) {
        ItemStack card = new ItemStack(ModItems.DRONE_CARD.get());
        // The Warhead key is left out entirely when warhead is null, and warhead(stack) reads that
        // absence back as null.
        CustomData.update(DataComponents.CUSTOM_DATA, card, tag -> {
            tag.put("Assembly", assembly.save());
            if (warhead != null) tag.putString("Warhead", warhead.id());
        });
        return card;
    }

    public static boolean isCard(ItemStack stack) {
        // Both checks are required: a DroneCardItem with no "Assembly" data is not treated as a
        // card.
        return stack.getItem() instanceof DroneCardItem && data(stack) != null;
    }

    public static CompoundTag data(ItemStack stack) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // This returns null when the stack has no custom data or lacks "Assembly". Otherwise it
        // returns a copy, so editing the result does not change the stack.
        if (d == null || !d.contains("Assembly")) return null;
        return d.copyTag();
    }

    public static DroneAssembly assembly(ItemStack stack) {
        CompoundTag tag = data(stack);
        // A new DroneAssembly is loaded on each call, so callers that need it more than once
        // should keep the result.
        return tag == null ? null : DroneAssembly.load(tag.getCompoundOrEmpty("Assembly"));
    }

    /** The payload this card installs, or {@code null} when none is stored. */
    public static WarheadType warhead(ItemStack stack) {
        CompoundTag tag = data(stack);
        // When the key is absent, this returns null without consulting WarheadType.byId.
        return tag == null || !tag.contains("Warhead") ? null : WarheadType.byId(tag.getStringOr("Warhead", ""));
    }

    /** Frame size decoded from the snapshot's stored frame (0 when the frame is not a component). */
    public static float frameSize(ItemStack stack) {
        DroneAssembly a = assembly(stack);
        // A missing snapshot, or a frame that is not a ComponentItem, both give 0.
        if (a == null || !(a.frame.getItem() instanceof ComponentItem ci)) return 0f;
        ComponentStats stats = ci.getStats();
        // A ComponentItem whose stats are not of type FRAME also gives 0.
        return stats.type() == ComponentType.FRAME ? stats.frameSize() : 0f;
    }

    /** Whether the snapshot's body has a payload bay at all. */
    public static boolean hasBay(ItemStack stack) {
        DroneAssembly a = assembly(stack);
        return a != null && a.bayKind() != DroneAssembly.BayKind.NONE;
    }

    /** Whether the snapshot body is a fixed-wing plane. */
    public static boolean isWing(ItemStack stack) {
        DroneAssembly a = assembly(stack);
        return a != null && DroneAssembly.isPlaneFrame(a.frame);
    }

    @Override
    public Component getName(ItemStack stack) {
        DroneAssembly a = assembly(stack);
        // When the card is blank or the frame slot is empty, the plain item name is used.
        if (a == null || a.frame.isEmpty()) return super.getName(stack);
        return net.minecraft.network.chat.Component.translatable("item.fpv.drone_card.named", a.frame.getHoverName());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        DroneAssembly a = assembly(stack);
        // A blank card shows a single gray line and skips the warhead and mass lines.
        if (a == null) {
            tooltip.accept(net.minecraft.network.chat.Component.translatable("tooltip.fpv.drone_card.blank").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        WarheadType w = warhead(stack);
        tooltip.accept(net.minecraft.network.chat.Component.translatable("tooltip.fpv.drone_card.warhead",
                w == null ? net.minecraft.network.chat.Component.translatable("tooltip.fpv.drone_card.none")
                        : net.minecraft.network.chat.Component.translatable("item.fpv." + w.itemName())).withStyle(ChatFormatting.GRAY));
        // Locale.ROOT keeps the decimal point fixed: a mass of 1.5 kg always shows as "1.50".
        tooltip.accept(net.minecraft.network.chat.Component.translatable("tooltip.fpv.drone_card.mass", String.format(Locale.ROOT, "%.2f", a.totalMassKg())).withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(net.minecraft.network.chat.Component.translatable("tooltip.fpv.drone_card.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
