// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * An item kind. It knows its registry id from the properties it was built with (the registering
 * host sets it with {@link Properties#setId}); the description id is {@code item.<ns>.<path>}.
 */
public class Item implements ItemLike {
    /** Block items by the block they place (filled by {@link BlockItem}). */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final int maxStackSize;
    private final Identifier id;
    private final EquipmentSlot equipSlot;
    private final EntityType<?> spawnEggType;

    public Item(Properties props) {
        this.maxStackSize = props.maxStackSize;
        this.id = props.id;
        this.equipSlot = props.equipSlot;
        this.spawnEggType = props.spawnEggType;
    }

    /** The item that places this block, or air. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return id == null ? "item.unregistered" : descriptionPrefix() + "." + id.getNamespace() + "." + id.getPath();
    }

    /** "item" here, "block" for a block item. */
    protected String descriptionPrefix() {
        return "item";
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** The entity type a spawn egg made from these properties creates, or null. */
    protected EntityType<?> spawnEggType() {
        return spawnEggType;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Default use: a wearable item swaps into its slot; anything else passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (equipSlot == null) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(equipSlot);
        player.setItemSlot(equipSlot, held.copy());
        player.setItemInHand(hand, worn.copy());
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        return id == null ? "unregistered item" : id.toString();
    }

    /** What a tooltip is built for; the stand-in carries nothing. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** Settings an item is built from. */
    public static class Properties {
        private int maxStackSize = 64;
        private Identifier id;
        private EquipmentSlot equipSlot;
        private EntityType<?> spawnEggType;

        public Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public Properties equippable(EquipmentSlot slot) {
            this.equipSlot = slot;
            return this;
        }

        public Properties spawnEgg(EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        /** The registry id; set by the host's register before the item factory runs. */
        public Properties setId(Identifier id) {
            this.id = id;
            return this;
        }
    }
}
