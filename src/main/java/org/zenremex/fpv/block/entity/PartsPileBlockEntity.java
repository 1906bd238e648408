package org.zenremex.fpv.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.zenremex.fpv.assembly.DroneVisual;
import org.zenremex.fpv.assembly.FrameSpec;
import org.zenremex.fpv.assembly.FrameSpecs;
import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.item.DropChargeItem;
import org.zenremex.fpv.item.MiniRocketItem;
import org.zenremex.fpv.warhead.WarheadItem;

/**
 * A storage rack for drone parts. Items are kept as sections stacked in layers, up to one block
 * high; breaking the block drops every section.
 */
public class PartsPileBlockEntity extends BlockEntity {
    /** Max total items in the pile. */
    public static final int MAX_CAPACITY = 64;
    /** Usable width of the rack, in px. */
    private static final float SPAN_PX = 15f;

    /** Stacks in the pile, bottom to top. */
    private final List<ItemStack> sections = new ArrayList<>();

    public PartsPileBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PARTS_PILE.get(), pos, state);
    }

    /** An item a drone can be built from — the only things a pile will take. Everything else is refused. */
    public static boolean isStorable(ItemStack stack) {
        // target() refuses anything failing this test, so the fallback layout in layoutFor is
        // reached only by direct callers.
        return stack.getItem() instanceof ComponentItem || stack.getItem() instanceof WarheadItem
            || stack.getItem() instanceof DropChargeItem || stack.getItem() instanceof MiniRocketItem;
    }

    /** Read-only view of the pile, in order. */
    public List<ItemStack> sections() {
        return Collections.unmodifiableList(sections);
    }

    /** Items in the pile, across every section. */
    public int count() {
        int total = 0;
        // Recomputed on every call, and roomIn calls it for each candidate section.
        for (ItemStack s : sections) total += s.getCount();
        return total;
    }

    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /** How many layers {@code section} takes — more for a longer stack, at least one. */
    public static int layersOf(ItemStack section) {
        int perLayer = layoutFor(section).perLayer();
        // Ceiling division with a floor of one layer. For example, 10 items at 4 per layer give
        // (10+3)/4 = 3 layers, and 0 items still give 1.
        return Math.max(1, (section.getCount() + perLayer - 1) / perLayer);
    }

    /** Height {@code section} takes, in block units. */
    public static float heightOf(ItemStack section) {
        return layersOf(section) * layoutFor(section).step();
    }

    /** Total height the sections {@code [from, to)} take. */
    private float heightOf(int from, int to) {
        float h = 0f;
        for (int i = from; i < to; i++) h += heightOf(sections.get(i));
        return h;
    }

    /** Block-unit height of the whole pile, capped at 1.0, a full block. */
    public float pileHeight() {
        // The raw sum can pass 1.0 when a lone section is forced in by roomIn, so it is capped
        // here.
        return Math.min(1f, heightOf(0, sections.size()));
    }

    /** Local Y, in block units, at which the items of the top layer rest. */
    public float topFloor() {
        if (sections.isEmpty()) return 0f;
        // Subtracting the top section's step and adding one rail gives the height of the top
        // layer's resting surface.
        return heightOf(0, sections.size()) - layoutFor(top()).step() + Layout.RACK_HEIGHT;
    }

    private ItemStack top() {
        return sections.isEmpty() ? ItemStack.EMPTY : sections.get(sections.size() - 1);
    }

    /** A part's arrangement in the rack. */
    public record Layout(
        int cols,
        int rows,
        float sizePx,
        float itemHeight,
        float yawStep,
        float layerYaw
    ) {
        /** Height of each rack's own rail, in block units. */
        public static final float RACK_HEIGHT = 0.046875f;

        public int perLayer() {
            return cols * rows;
        }

        /** Vertical distance between successive layers: the item plus the rail it rests on. */
        public float step() {
            return itemHeight + RACK_HEIGHT;
        }
    }

    /** Lay a part out from its own proportions. */
    public static Layout layoutFor(ItemStack stack) {
        if (stack.getItem() instanceof WarheadItem w) {
            // For example, a mass of 10 gives 3 + 4.5 = 7.5, which is clamped to 7.4.
            float s = 3f + w.getType().mass() * 0.45f;
            return grid(Mth.clamp(s, 3.4f, 7.4f), 0.62f, 0f, 0f);
        }
        if (stack.getItem() instanceof DropChargeItem) return grid(4f, 1.85f, 0f, 0f);
        if (stack.getItem() instanceof MiniRocketItem) return grid(3f, 0.5f, 22f, 0f);
        if (!(stack.getItem() instanceof ComponentItem item))
            return grid(6f, 0.5f, 0f, 0f);
        ComponentStats s = item.getStats();
        return switch (s.type()) {
            case FRAME -> grid(frameSpanPx(item), frameThickness(item), 0f, 0f);
            case MOTOR -> grid(1.5f + s.motorDiameter() * 0.075f, 0.9f, 0f, 0f);
            case BATTERY -> grid(1.8f + s.batteryCells() * 0.4f + s.batteryCapacity() * 0.0004f, 0.55f, 0f, 0f);
            case PROPELLER -> grid(1.6f + s.propDiameter() * 0.75f, 0.2f, 31f, 0f);
            case CAMERA -> grid(2.8f, 0.6f, 0f, 0f);
            case VTX -> grid(3f, 0.36f, 0f, 0f);
            case FLIGHT_CONTROLLER -> grid(2.8f, 0.42f, 0f, 0f);
            case FIRMWARE -> grid(2.4f, 0.14f, 0f, 0f);
            case MODULE -> grid(2.6f + s.weight() * 0.02f, 0.7f, 0f, 0f);
        };
    }

    // ---- Frame footprints --------------------------------------------------

    /** The frame's span as laid out on the rack, in px, kept within one rack block. */
    private static float frameSpanPx(ComponentItem item) {
        FrameSpec spec = FrameSpecs.byItem(item);
        float span;
        if (spec != null) {
            // DroneVisual sizes things in blocks; convert to px and scale down a touch.
            span = DroneVisual.of(spec).hitboxWidth() * 16f * 0.85f;
        } else {
            span = item.getStats().frameSize() * 1.3f;
        }
        return Mth.clamp(span, 3.4f, SPAN_PX);
    }

    /** How thick the frame's plate reads, relative to its span. */
    private static float frameThickness(ComponentItem item) {
        FrameSpec spec = FrameSpecs.byItem(item);
        if (spec == null) return 0.3f;
        if (spec.isFixedWing()) return 0.45f;
        if (spec == FrameSpecs.FRAME_INTERCEPTOR) return 1f;
        return spec.motorCount() > 4 ? 0.45f : 0.3f;
    }

    private static Layout grid(float sizePx, float thickness, float yawStep, float layerYaw) {
        // Rows always equal cols. For example, size 3 gives 15/3.3 = 4.5, so 4 columns and 16 per
        // layer; size 7.4 gives 15/8.14 = 1.8, so 1 per layer.
        int cols = Mth.clamp((int) (SPAN_PX / (sizePx * 1.1f)), 1, 4);
        // Item height is converted from px to block units: sizePx times thickness, divided by 16.
        return new Layout(cols, cols, sizePx, sizePx * thickness / 16f, yawStep, layerYaw);
    }

    // ---- Capacity and insertion -------------------------------------------

    /** Room left for {@code stack} in {@code index}, by both the item limit and the layer capacity. */
    private int roomIn(int index, ItemStack stack) {
        int free = MAX_CAPACITY - count();
        if (free <= 0) return 0;
        boolean existing = index < sections.size();
        // The section being filled is left out of the height already taken, because it is
        // recounted in full against the new stack's layout.
        float others = heightOf(0, sections.size()) - (existing ? heightOf(sections.get(index)) : 0f);
        Layout l = layoutFor(stack);
        // The 0.0001 keeps float rounding from losing a layer that fits exactly into the remaining
        // height.
        int layers = (int) ((1f - others + 0.0001f) / l.step());
        // An empty pile always admits one layer, even for a part taller than a block.
        if (sections.isEmpty()) layers = Math.max(1, layers);
        int already = existing ? sections.get(index).getCount() : 0;
        // Limited by both the item cap and the free layer space, and never negative.
        return Math.max(0, Math.min(free, layers * l.perLayer() - already));
    }

    /**
     * Where {@code stack} would stack: an existing section that still has room, otherwise a new section
     * if the pile has height to spare, otherwise nowhere. -1 means it does not fit.
     */
    private int target(ItemStack stack) {
        if (!isStorable(stack)) return -1;
        // The first matching section with room wins. A new section opens only when no matching
        // section can take more.
        for (int i = 0; i < sections.size(); i++)
            if (ItemStack.isSameItemSameComponents(sections.get(i), stack) && roomIn(i, stack) > 0)
                return i;
        return roomIn(sections.size(), stack) > 0 ? sections.size() : -1;
    }

    public boolean accepts(ItemStack stack) {
        return target(stack) >= 0;
    }

    /** Takes what fits, shrinking {@code from}. @return items moved in. */
    public int insert(ItemStack from) {
        return insert(from, from.getCount());
    }

    /** Takes at most {@code max} of what fits, shrinking {@code from}. @return items moved in. */
    public int insert(ItemStack from, int max) {
        int index = target(from);
        if (index < 0) return 0;
        // When nothing fits, this returns 0 without touching from.
        int moved = Math.min(Math.min(roomIn(index, from), from.getCount()), max);
        if (moved <= 0) return 0;
        if (index < sections.size()) sections.get(index).grow(moved);
        else sections.add(from.copyWithCount(moved));
        from.shrink(moved);
        sync();
        return moved;
    }

    /** Takes from the top section — the last one placed comes off first. */
    public ItemStack extract(int max) {
        ItemStack top = top();
        if (top.isEmpty()) return ItemStack.EMPTY;
        // split shrinks the top stack in place. A section emptied this way is removed so that
        // top() and isEmpty() stay accurate.
        ItemStack out = top.split(Math.min(max, top.getCount()));
        if (top.isEmpty()) sections.remove(sections.size() - 1);
        sync();
        return out;
    }

    /** Drops everything in the pile when the block is removed. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        for (ItemStack rest : takeAll())
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), rest);
    }

    /** Removes and returns every section, in pile order. */
    public List<ItemStack> takeAll() {
        // The returned stacks are the pile's own objects, now owned by the caller.
        List<ItemStack> out = new ArrayList<>(sections);
        sections.clear();
        sync();
        return out;
    }

    private void sync() {
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    // ---- Persistence and sync ---------------------------------------------

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first keeps a reload from appending to sections that are already present.
        sections.clear();
        // Older saves stored a single stack under "Item".
        input.read("Item", ItemStack.OPTIONAL_CODEC).ifPresent(sections::add);
        input.listOrEmpty("Items", ItemStack.OPTIONAL_CODEC).forEach(sections::add);
        // Dropping empty stacks keeps isEmpty() and top() consistent with the item count.
        sections.removeIf(ItemStack::isEmpty);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An empty pile writes no list, and listOrEmpty reads that back as empty.
        if (sections.isEmpty()) return;
        ValueOutput.TypedOutputList<ItemStack> list = output.list("Items", ItemStack.OPTIONAL_CODEC);
        sections.forEach(list::add);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the full saved state so it can render every section.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Render box grown by a block up and down. */
    public AABB getRenderBoundingBox() {
        return new AABB(getBlockPos()).inflate(0, 1, 0);
    }
}
