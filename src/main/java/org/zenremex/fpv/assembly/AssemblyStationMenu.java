/*
 * A Minecraft container menu for a drone assembly station. It works on a 29-slot block container,
 * plus two one-slot containers that belong to the menu: a result slot and a card output. Any
 * change to the block container or the result container runs refresh(). refresh() splits a drone
 * placed in the result slot back into the grid, rebuilds the preview drone and its diagnostics,
 * and mirrors the conversion input into the card output. A `refreshing` flag stops refresh() from
 * re-entering itself. Taking the preview or the card consumes the matching inputs. The repair and
 * channel buttons act only on the server, and the diagnostics reach the client as scaled integers
 * in a ContainerData.
 */
package org.zenremex.fpv.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.zenremex.fpv.block.ModBlocks;
import org.zenremex.fpv.component.ComponentItem;
import org.zenremex.fpv.component.ComponentType;
import org.zenremex.fpv.component.RadioChannel;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.ModMenus;
import org.zenremex.fpv.util.ListenableContainer;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * The assembly station: 29 input slots held by the block, a result slot that shows the assembled
 * drone or takes a built one to disassemble, and a card conversion output. Diagnostics are synced
 * continuously, while repairs and channel switching are menu-button actions.
 */
public class AssemblyStationMenu extends AbstractContainerMenu {

    /**
     * quickMoveStack uses these constants as menu slot indexes as well as container indexes, so
     * the order in which the constructor adds slots has to line up with them.
     */
    public static final int SLOT_FRAME = 0;
    public static final int SLOT_BATTERY = 1;
    public static final int SLOT_CAMERA = 2;
    public static final int SLOT_MOTOR_FIRST = 3;
    public static final int SLOT_PROP_FIRST = 11;
    public static final int SLOT_MODULE = 19;
    public static final int SLOT_FIRMWARE = 20;
    public static final int SLOT_VTX = 21;
    public static final int SLOT_FC = 22;
    /** Loose material for the repair action. */
    public static final int SLOT_REPAIR_MATERIAL = 23;
    /** A drone card or built drone to convert into the other form. */
    public static final int SLOT_CARD_IN = 24;
    /** First of the four payload-bay slots. */
    public static final int SLOT_BAY_FIRST = 25;
    /** The assembled drone; a built drone placed here is split back into its component slots. */
    public static final int SLOT_RESULT = 29;
    /**
     * The card output is the last menu-owned slot. SLOT_COUNT is therefore the first
     * player-inventory slot, and quickMoveStack treats SLOT_COUNT to SLOT_COUNT + 36 as the
     * player's inventory.
     */
    public static final int SLOT_CARD_OUT = 30;
    public static final int SLOT_COUNT = 31;
    /**
     * Size of the block-held container: slots 0 to 28. The result and card slots live in the
     * menu's own containers instead.
     */
    public static final int INPUT_SLOT_COUNT = 29;
    /**
     * Ids received by clickMenuButton.
     */
    public static final int BUTTON_REPAIR = 0;
    public static final int BUTTON_CHANNEL = 1;

    /**
     * Amount handed to ComponentCondition.repair for each material item consumed by one repair
     * click.
     */
    private static final int REPAIR_PER_ITEM = 250;

    /**
     * Indexes into diagnosticData. ContainerData syncs only ints, so floats are stored in fixed
     * point: 0.65 kg becomes 650 grams, and a TWR of 2.5 becomes 250 hundredths.
     */
    private static final int DATA_ISSUES = 0;
    private static final int DATA_MASS_GRAMS = 1;
    private static final int DATA_THRUST_CENTINEWTONS = 2;
    private static final int DATA_TWR_HUNDREDTHS = 3;
    private static final int DATA_HOVER_PERMILLE = 4;
    private static final int DATA_CONDITION_PERMILLE = 5;
    private static final int DATA_REPAIR_TYPE = 6;
    private static final int DATA_REPAIR_INDEX = 7;
    private static final int DATA_COUNT = 8;

    /**
     * On the server this is the block's container. On the client it is an empty
     * ListenableContainer that slot sync fills.
     */
    private final Container container;
    /**
     * Listenable, so a drone dropped into the result slot triggers refresh() and is disassembled.
     */
    private final ListenableContainer resultContainer = new ListenableContainer(1);
    /**
     * Has no listener: its content is recomputed by updateCardResult on every refresh.
     */
    private final SimpleContainer cardContainer = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    private final ContainerData diagnosticData;
    /**
     * Kept in a field so that removed() passes the same listener object to removeListener that the
     * constructor added. A second `this::slotsChanged` would create a different object.
     */
    private final Consumer<Container> refresh = this::slotsChanged;
    /**
     * Set while refresh() or a batch of slot edits runs, so that listener callbacks fired by those
     * edits return at once.
     */
    private boolean refreshing;

    /**
     * Client constructor: the block position comes from the extra buffer. The container and data
     * start empty and are filled by menu sync.
     */
    public AssemblyStationMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extra) {
        this(containerId, playerInventory, new ListenableContainer(INPUT_SLOT_COUNT), extra.readBlockPos(),
                new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server constructor, taking the block's real container.
     */
    public AssemblyStationMenu(int containerId, Inventory playerInventory, Container container, BlockPos pos) {
        this(containerId, playerInventory, container, pos, new SimpleContainerData(DATA_COUNT));
    }

    private AssemblyStationMenu(int containerId, Inventory playerInventory, Container container, BlockPos pos,
            ContainerData diagnosticData) {
        super(ModMenus.ASSEMBLY_STATION.get(), containerId);
        // Throws if the supplied container has fewer than 29 slots.
        checkContainerSize(container, INPUT_SLOT_COUNT);
        checkContainerDataCount(diagnosticData, DATA_COUNT);
        this.container = container;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), pos);
        this.diagnosticData = diagnosticData;
        // Registers the data for syncing. The server writes it in updateDiagnosticData, and the
        // client reads it through the getters below.
        addDataSlots(diagnosticData);

        // Frame + core (singles).
        addSlot(new TypedSlot(container, SLOT_FRAME, 80, 55, ComponentType.FRAME, -1));
        addSlot(new TypedSlot(container, SLOT_BATTERY, 80, 17, ComponentType.BATTERY, -1));
        addSlot(new TypedSlot(container, SLOT_CAMERA, 80, 93, ComponentType.CAMERA, -1));

        // Motors (inner columns) and props (outer columns), alternating right and left.
        for (int i = 0; i < DroneAssembly.MAX_MOTORS; i++) {
            // Even indexes go right and odd ones go left, two per row, 25 pixels apart. Example:
            // i=0 sits at x=128, y=17; i=1 at x=32, y=17; i=2 at x=128, y=42.
            boolean right = (i % 2) == 0;
            int row = i / 2;
            int y = 17 + row * 25;
            addSlot(new TypedSlot(container, SLOT_MOTOR_FIRST + i, right ? 128 : 32, y,
                    ComponentType.MOTOR, i));
        }
        for (int i = 0; i < DroneAssembly.MAX_MOTORS; i++) {
            boolean right = (i % 2) == 0;
            int row = i / 2;
            int y = 17 + row * 25;
            addSlot(new TypedSlot(container, SLOT_PROP_FIRST + i, right ? 152 : 8, y,
                    ComponentType.PROPELLER, i));
        }

        // Module, firmware and avionics.
        addSlot(new TypedSlot(container, SLOT_MODULE, 104, 55, ComponentType.MODULE, -1));
        addSlot(new TypedSlot(container, SLOT_FIRMWARE, 56, 55, ComponentType.FIRMWARE, -1));
        addSlot(new TypedSlot(container, SLOT_VTX, 56, 93, ComponentType.VTX, -1));
        addSlot(new TypedSlot(container, SLOT_FC, 104, 93, ComponentType.FLIGHT_CONTROLLER, -1));

        // Repair material.
        addSlot(new Slot(container, SLOT_REPAIR_MATERIAL, 184, 183) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isRepairMaterial(stack);
            }
        });

        // Conversion input: a drone card or a built drone, one at a time.
        addSlot(new Slot(container, SLOT_CARD_IN, 8, 119) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isConvertible(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // Payload-bay slots.
        for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
            // Bay slots sit in one row, 18 pixels apart, starting at x=104.
            addSlot(new BaySlot(container, SLOT_BAY_FIRST + i, 104 + i * 18, 119));
        }

        // Result slot: shows the assembled drone; putting a built drone here splits its
        // components back out.
        addSlot(new Slot(resultContainer, 0, 80, 119) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return canDisassemble(stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return true;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Consumes one of each installed part before the normal take handling, so taking
                // the preview costs the components it was built from.
                consumeComponents();
                super.onTake(player, stack);
            }
        });

        // Card output: filled only from the conversion input.
        addSlot(new Slot(cardContainer, 0, 32, 119) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Removes the source item that produced this output.
                consumeCardInput();
                super.onTake(player, stack);
            }
        });

        // Main inventory slots 9 to 35 become menu slots 31 to 57. The hotbar below becomes menu
        // slots 58 to 66.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 143 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 201));
        }

        // If the block container is not listenable, changes to it reach refresh() only through
        // slotsChanged calls.
        if (container instanceof ListenableContainer listenable) {
            listenable.addListener(refresh);
        }
        resultContainer.addListener(refresh);
        // The first refresh makes the preview, card output and diagnostics match the container as
        // it is when the menu opens.
        refresh();
    }

    @Override
    public void slotsChanged(Container changed) {
        // Every slot change, whichever container it comes from, leads to the same full recompute.
        super.slotsChanged(changed);
        refresh();
    }

    /** Recompute diagnostics and conversion outputs without allowing listener recursion. */
    private void refresh() {
        // setItem calls inside the steps below fire the listeners, which call slotsChanged. This
        // check turns those nested calls into no-ops.
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            // Disassembly runs first. After it empties the result slot and fills the grid,
            // updateResult immediately rebuilds a preview drone from those same parts.
            tryDisassemble();
            updateResult();
            updateCardResult();
        } finally {
            refreshing = false;
        }
    }

    /**
     * Closing the menu returns only a drone left waiting for disassembly. A preview is discarded
     * because its parts are still in the block container.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Detach the listeners so the closed menu stops reacting to container changes.
        if (container instanceof ListenableContainer listenable) {
            listenable.removeListener(refresh);
        }
        resultContainer.removeListener(refresh);
        // The card output is regenerated from the input; clear it.
        cardContainer.setItem(0, ItemStack.EMPTY);
        // Whatever is sitting in the result slot gets returned to the player (or dropped).
        ItemStack left = resultContainer.getItem(0);
        // The slot is cleared on both sides. Only the server hands the item back.
        resultContainer.setItem(0, ItemStack.EMPTY);
        // Only hand it back when no components remain; otherwise it is just a preview of them.
        if (!left.isEmpty() && areComponentSlotsEmpty() && !player.level().isClientSide()) {
            if (!player.getInventory().add(left)) {
                // The item goes to the player's inventory first and is dropped only when the
                // inventory is full.
                player.drop(left, false, Prediction.SERVER_ONLY);
            }
        }
    }

    /** Snapshot of the live input slots. */
    public DroneAssembly buildAssembly() {
        // The stacks are the container's own instances. The repair button depends on this, because
        // it changes target.stack() in place.
        DroneAssembly assembly = new DroneAssembly();
        assembly.frame = container.getItem(SLOT_FRAME);
        assembly.battery = container.getItem(SLOT_BATTERY);
        assembly.camera = container.getItem(SLOT_CAMERA);
        assembly.module = container.getItem(SLOT_MODULE);
        assembly.firmware = container.getItem(SLOT_FIRMWARE);
        assembly.vtx = container.getItem(SLOT_VTX);
        assembly.fc = container.getItem(SLOT_FC);
        // The channel is read from the VTX stack, and tryDisassemble writes it back onto the VTX.
        assembly.channel = RadioChannel.of(assembly.vtx);
        // All MAX_MOTORS pairs are read, whatever the frame's motor count is.
        for (int i = 0; i < DroneAssembly.MAX_MOTORS; i++) {
            assembly.motors[i] = container.getItem(SLOT_MOTOR_FIRST + i);
            assembly.props[i] = container.getItem(SLOT_PROP_FIRST + i);
        }
        for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
            assembly.bay[i] = container.getItem(SLOT_BAY_FIRST + i);
        }
        return assembly;
    }

    /** Whether the stack can be converted between its card and drone forms. */
    private static boolean isConvertible(ItemStack stack) {
        // Runs the full conversion just to test it, so this costs as much as convert().
        return !convert(stack).isEmpty();
    }

    /** Convert between the physical and workbench forms without consuming the source. */
    private static ItemStack convert(ItemStack in) {
        // Works in both directions and never changes `in`. An empty stack, an unknown item or an
        // incomplete assembly gives EMPTY.
        if (in.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (DroneCardItem.isCard(in)) {
            DroneAssembly assembly = DroneCardItem.assembly(in);
            if (assembly == null || !assembly.isComplete()) {
                return ItemStack.EMPTY;
            }
            // A card becomes a drone or plane item that carries the card's Assembly tag and its
            // Warhead string, if it has one.
            CompoundTag source = DroneCardItem.data(in);
            // A plane frame gives the plane item; any other frame gives the drone item.
            ItemStack out = new ItemStack(DroneAssembly.isPlaneFrame(assembly.frame)
                    ? ModItems.MODULAR_PLANE.get() : ModItems.MODULAR_DRONE.get());
            CustomData.update(DataComponents.CUSTOM_DATA, out, tag -> {
                tag.put("Assembly", source.getCompoundOrEmpty("Assembly"));
                if (source.contains("Warhead")) {
                    tag.putString("Warhead", source.getStringOr("Warhead", ""));
                }
            });
            return out;
        }
        // A built drone becomes a card, but only if its stored assembly loads as complete.
        if ((in.getItem() == ModItems.MODULAR_DRONE.get() || in.getItem() == ModItems.MODULAR_PLANE.get())) {
            CustomData data = in.get(DataComponents.CUSTOM_DATA);
            if (data == null || !data.contains("Assembly")) {
                return ItemStack.EMPTY;
            }
            // copyTag gives a separate tag, so loading and reading it leave the item's data alone.
            CompoundTag tag = data.copyTag();
            DroneAssembly assembly = DroneAssembly.load(tag.getCompoundOrEmpty("Assembly"));
            if (!assembly.isComplete()) {
                return ItemStack.EMPTY;
            }
            // The Warhead string is resolved through WarheadType.byId. A drone without the key
            // produces a card with a null warhead.
            return DroneCardItem.of(assembly, tag.contains("Warhead")
                    ? WarheadType.byId(tag.getStringOr("Warhead", "")) : null);
        }
        return ItemStack.EMPTY;
    }

    /** Mirror the input slot into the card output — one card available means one card shown. */
    private void updateCardResult() {
        // This is a preview only: the input is shrunk only when the output is taken.
        cardContainer.setItem(0, convert(container.getItem(SLOT_CARD_IN)));
    }

    /** Conversion consumed one card — take exactly one from the input. */
    private void consumeCardInput() {
        // The flag holds off listener refreshes during the shrink. One refresh afterwards then
        // recomputes the output, which goes empty once the single input is gone.
        refreshing = true;
        try {
            shrinkSlot(SLOT_CARD_IN);
        } finally {
            refreshing = false;
        }
        refresh();
    }

    /** Build the deployable drone in the result slot from the live grid, or clear it if invalid. */
    private void updateResult() {
        // This case remains only when tryDisassemble refused the drone because its frame spec is
        // null. The diagnostics are not updated in that case.
        if (canDisassemble(resultContainer.getItem(0))) {
            return; // A drone waiting to be disassembled stays in the result slot.
        }
        DroneAssembly assembly = buildAssembly();
        DroneAssemblyValidator.ValidationResult validation = assembly.validate();
        updateDiagnosticData(assembly, validation);
        // A build missing only the flight controller and/or VTX still yields a drone, as does a
        // plane frame carrying parts; any other error blocks.
        boolean partialWing = DroneAssembly.isPlaneFrame(assembly.frame)
                && !assembly.isBareFrame();
        // allMatch on an empty error list is true, so a valid build yields a drone. Example:
        // errors [NO_FC, NO_VTX] still give a drone; adding any other error clears the slot,
        // unless the frame is a plane frame that carries parts.
        boolean avionicsOnly = validation.errors().stream()
                .allMatch(e -> e == DroneAssemblyValidator.IssueCode.NO_FC
                        || e == DroneAssemblyValidator.IssueCode.NO_VTX)
                || partialWing;
        if (!avionicsOnly) {
            resultContainer.setItem(0, ItemStack.EMPTY);
            return;
        }
        // The preview carries only the Assembly tag, with no Warhead.
        ItemStack result = new ItemStack(DroneAssembly.isPlaneFrame(assembly.frame)
                ? ModItems.MODULAR_PLANE.get() : ModItems.MODULAR_DRONE.get());
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.put("Assembly", assembly.save()));
        resultContainer.setItem(0, result);
    }

    /**
     * Floats are scaled and rounded: a hover throttle of 0.4 is stored as 400. The repair type is
     * stored as ordinal + 1, so 0 means no target, and the index is -1 when there is none.
     */
    private void updateDiagnosticData(DroneAssembly assembly, DroneAssemblyValidator.ValidationResult validation) {
        DroneAssemblyValidator.Metrics metrics = validation.metrics();
        DroneAssembly.RepairTarget repair = assembly.repairTarget();
        diagnosticData.set(DATA_ISSUES, validation.mask());
        diagnosticData.set(DATA_MASS_GRAMS, Math.round(metrics.massKg() * 1000.0F));
        diagnosticData.set(DATA_THRUST_CENTINEWTONS, Math.round(metrics.thrustN() * 100.0F));
        diagnosticData.set(DATA_TWR_HUNDREDTHS, Math.round(metrics.twr() * 100.0F));
        diagnosticData.set(DATA_HOVER_PERMILLE, Math.round(metrics.hoverThrottle() * 1000.0F));
        diagnosticData.set(DATA_CONDITION_PERMILLE, assembly.minimumCondition());
        diagnosticData.set(DATA_REPAIR_TYPE, repair == null ? 0 : repair.type().ordinal() + 1);
        diagnosticData.set(DATA_REPAIR_INDEX, repair == null ? -1 : repair.index());
    }

    /**
     * Decodes the synced bitmask by testing each IssueCode's mask bit. The list comes out in enum
     * order.
     */
    public List<DroneAssemblyValidator.IssueCode> issues() {
        int mask = diagnosticData.get(DATA_ISSUES);
        List<DroneAssemblyValidator.IssueCode> result = new ArrayList<>();
        for (DroneAssemblyValidator.IssueCode code : DroneAssemblyValidator.IssueCode.values()) {
            if ((mask & code.mask()) != 0) {
                result.add(code);
            }
        }
        return result;
    }

    /**
     * Undo the scaling in updateDiagnosticData: 650 stored grams reads back as 0.65 kg.
     */
    public float massKg() { return diagnosticData.get(DATA_MASS_GRAMS) / 1000.0F; }

    public float thrustN() { return diagnosticData.get(DATA_THRUST_CENTINEWTONS) / 100.0F; }

    public float twr() { return diagnosticData.get(DATA_TWR_HUNDREDTHS) / 100.0F; }

    public float hoverThrottle() { return diagnosticData.get(DATA_HOVER_PERMILLE) / 1000.0F; }

    /**
     * Per-mille to percent with rounding: 875 becomes round(87.5), which is 88.
     */
    public int conditionPercent() { return Math.round(diagnosticData.get(DATA_CONDITION_PERMILLE) / 10.0F); }

    /**
     * Subtracts the +1 offset. A stored 0, or any value that is not a valid ordinal, gives null.
     */
    public ComponentType repairTargetType() {
        int id = diagnosticData.get(DATA_REPAIR_TYPE) - 1;
        return id >= 0 && id < ComponentType.values().length ? ComponentType.values()[id] : null;
    }

    public int repairTargetIndex() { return diagnosticData.get(DATA_REPAIR_INDEX); }

    public Item repairMaterial() { return repairMaterialFor(repairTargetType()); }

    /**
     * Uses only synced data and slot contents, so it gives the same answer on client and server.
     */
    public boolean canRepair() {
        Item material = repairMaterial();
        return material != null && container.getItem(SLOT_REPAIR_MATERIAL).is(material);
    }

    /**
     * The empty-slot requirement stops a drone from being split on top of parts that are already
     * installed.
     */
    private boolean canDisassemble(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return (stack.getItem() == ModItems.MODULAR_DRONE.get()
                || stack.getItem() == ModItems.MODULAR_PLANE.get())
                && data != null && data.contains("Assembly") && areComponentSlotsEmpty();
    }

    /** Split a built drone in the result slot back into its component slots, consuming it. */
    private boolean tryDisassemble() {
        // Called only from refresh(), so the setItem calls below do not trigger nested refreshes.
        ItemStack stack = resultContainer.getItem(0);
        if (!canDisassemble(stack)) {
            return false;
        }
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        DroneAssembly assembly = DroneAssembly.load(tag.getCompoundOrEmpty("Assembly"));
        // Without a frame spec the motor count is unknown, so the drone is left in the slot
        // untouched.
        FrameSpec spec = assembly.frameSpec();
        if (spec == null) {
            return false;
        }
        container.setItem(SLOT_FRAME, assembly.frame.copy());
        container.setItem(SLOT_BATTERY, assembly.battery.copy());
        container.setItem(SLOT_CAMERA, assembly.camera.copy());
        container.setItem(SLOT_MODULE, assembly.module.copy());
        container.setItem(SLOT_FIRMWARE, assembly.firmware.copy());
        ItemStack radio = assembly.vtx.copy();
        // The assembly stores the channel apart from the VTX stack, so it is written back onto the
        // copy.
        if (!radio.isEmpty()) {
            RadioChannel.set(radio, assembly.channel);
        }
        container.setItem(SLOT_VTX, radio);
        container.setItem(SLOT_FC, assembly.fc.copy());
        // Only the frame's motor and prop pairs are restored. The rest were already empty, as
        // canDisassemble required.
        for (int i = 0; i < spec.motorCount(); i++) {
            container.setItem(SLOT_MOTOR_FIRST + i, assembly.motors[i].copy());
            container.setItem(SLOT_PROP_FIRST + i, assembly.props[i].copy());
        }
        for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
            container.setItem(SLOT_BAY_FIRST + i, assembly.bay[i].copy());
        }
        // Clearing the slot consumes the drone; updateResult, which runs next, then rebuilds it as
        // a preview.
        resultContainer.setItem(0, ItemStack.EMPTY);
        return true;
    }

    /** Duplication guard: every assembly component slot and bay slot must be empty. */
    private boolean areComponentSlotsEmpty() {
        // Slots 0 to 22 take in the frame, battery, camera, every motor and prop slot, the module,
        // firmware, VTX and FC. The repair-material and card-input slots are left out.
        for (int slot = SLOT_FRAME; slot <= SLOT_FC; slot++) {
            if (!container.getItem(slot).isEmpty()) {
                return false;
            }
        }
        for (int slot = 0; slot < DroneAssembly.BAY_SIZE; slot++) {
            if (!container.getItem(SLOT_BAY_FIRST + slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int channel() {
        return RadioChannel.of(container.getItem(SLOT_VTX));
    }

    public boolean hasRadio() {
        return !container.getItem(SLOT_VTX).isEmpty();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The client only acknowledges the click; the server cycles the channel on the VTX stack
        // in place.
        if (id == BUTTON_CHANNEL) {
            // Cycle the VTX to the next radio channel.
            if (player.level().isClientSide()) {
                return true;
            }
            ItemStack radio = container.getItem(SLOT_VTX);
            if (radio.isEmpty()) {
                return false;
            }
            RadioChannel.set(radio, RadioChannel.next(RadioChannel.of(radio)));
            container.setItem(SLOT_VTX, radio);
            container.setChanged();
            // The recompute puts the new channel into the preview's Assembly tag, and
            // broadcastChanges sends it to the client now rather than later.
            slotsChanged(container);
            broadcastChanges();
            return true;
        }
        if (id != BUTTON_REPAIR) {
            return false;
        }
        // Repair the current repair target using one item of its material.
        if (player.level().isClientSide()) {
            return true;
        }
        // The target is recomputed from the live slots rather than taken from the synced data.
        DroneAssembly.RepairTarget target = buildAssembly().repairTarget();
        if (target == null) {
            return false;
        }
        Item required = repairMaterialFor(target.type());
        ItemStack material = container.getItem(SLOT_REPAIR_MATERIAL);
        if (required == null || !material.is(required)) {
            return false;
        }
        // Changes the installed component's stack directly, because buildAssembly returns live
        // stacks.
        ComponentCondition.repair(target.stack(), REPAIR_PER_ITEM);
        // Each click spends exactly one material item.
        material.shrink(1);
        container.setItem(SLOT_REPAIR_MATERIAL, material);
        container.setChanged();
        slotsChanged(container);
        broadcastChanges();
        return true;
    }

    /** The loose item that repairs a component type, or null if the type cannot be repaired. */
    public static Item repairMaterialFor(ComponentType type) {
        // VTX, flight controller and every other unlisted type return null, and canRepair and the
        // repair button then refuse them.
        if (type == null) {
            return null;
        }
        return switch (type) {
            case FRAME, MODULE -> Items.IRON_INGOT;
            case MOTOR -> Items.COPPER_INGOT;
            case PROPELLER -> Items.IRON_NUGGET;
            case FIRMWARE, BATTERY, CAMERA -> Items.REDSTONE;
            default -> null;
        };
    }

    /**
     * Must list the same items that repairMaterialFor returns, or the material slot would refuse a
     * needed item.
     */
    private static boolean isRepairMaterial(ItemStack stack) {
        return stack.is(Items.IRON_INGOT) || stack.is(Items.COPPER_INGOT)
                || stack.is(Items.IRON_NUGGET) || stack.is(Items.REDSTONE);
    }

    /** Consume one of every installed component and clear the bay. */
    private void consumeComponents() {
        // Without a frame spec, all MAX_MOTORS pairs are shrunk. With a four-motor frame, only
        // motor slots 3 to 6 and prop slots 11 to 14 are.
        FrameSpec spec = buildAssembly().frameSpec();
        int motors = spec != null ? spec.motorCount() : DroneAssembly.MAX_MOTORS;
        // All the edits run as one batch under the flag, followed by a single refresh.
        refreshing = true;
        try {
            // The bay loses whole stacks, while every other slot loses just one item.
            resultContainer.setItem(0, ItemStack.EMPTY);
            shrinkSlot(SLOT_FRAME);
            shrinkSlot(SLOT_BATTERY);
            shrinkSlot(SLOT_CAMERA);
            shrinkSlot(SLOT_MODULE);
            shrinkSlot(SLOT_FIRMWARE);
            shrinkSlot(SLOT_VTX);
            shrinkSlot(SLOT_FC);
            for (int i = 0; i < motors; i++) {
                shrinkSlot(SLOT_MOTOR_FIRST + i);
                shrinkSlot(SLOT_PROP_FIRST + i);
            }
            for (int i = 0; i < DroneAssembly.BAY_SIZE; i++) {
                container.setItem(SLOT_BAY_FIRST + i, ItemStack.EMPTY);
            }
        } finally {
            refreshing = false;
        }
        // The rebuilt preview uses what is left: if each slot held two of a part, a second drone
        // appears.
        refresh();
    }

    /**
     * Empty slots are skipped. setItem is called again so the container registers the change.
     */
    private void shrinkSlot(int slot) {
        ItemStack stack = container.getItem(slot);
        if (!stack.isEmpty()) {
            stack.shrink(1);
            container.setItem(slot, stack);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Menu slots go to the player inventory. Items from the inventory are routed by kind: a
        // disassemblable drone, a component, a card (bay first, then the conversion input), other
        // convertible items, and finally repair material.
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = stack.copy();
        // Decides which container is passed to slotsChanged at the end.
        boolean resultChanged = index == SLOT_RESULT;
        if (index < SLOT_COUNT) {
            // Reverse order fills the hotbar end first.
            if (!moveItemStackTo(stack, SLOT_COUNT, SLOT_COUNT + 36, true)) {
                return ItemStack.EMPTY;
            }
        } else if (canDisassemble(stack)) {
            // The range is end-exclusive, so this covers only the result slot.
            if (!moveItemStackTo(stack, SLOT_RESULT, SLOT_CARD_OUT, false)) {
                return ItemStack.EMPTY;
            }
            resultChanged = true;
        } else if (stack.getItem() instanceof ComponentItem component) {
            int from;
            int to;
            // Motor and prop ranges span all MAX_MOTORS slots. TypedSlot.mayPlace still turns away
            // slots beyond the frame's motor count.
            switch (component.getComponentType()) {
                case FRAME -> { from = SLOT_FRAME; to = SLOT_FRAME + 1; }
                case MODULE -> { from = SLOT_MODULE; to = SLOT_MODULE + 1; }
                case FIRMWARE -> { from = SLOT_FIRMWARE; to = SLOT_FIRMWARE + 1; }
                case MOTOR -> { from = SLOT_MOTOR_FIRST; to = SLOT_MOTOR_FIRST + DroneAssembly.MAX_MOTORS; }
                case PROPELLER -> { from = SLOT_PROP_FIRST; to = SLOT_PROP_FIRST + DroneAssembly.MAX_MOTORS; }
                case BATTERY -> { from = SLOT_BATTERY; to = SLOT_BATTERY + 1; }
                case CAMERA -> { from = SLOT_CAMERA; to = SLOT_CAMERA + 1; }
                case VTX -> { from = SLOT_VTX; to = SLOT_VTX + 1; }
                case FLIGHT_CONTROLLER -> { from = SLOT_FC; to = SLOT_FC + 1; }
                // Types without a slot here are not moved.
                default -> { return ItemStack.EMPTY; }
            }
            if (!moveItemStackTo(stack, from, to, false)) {
                return ItemStack.EMPTY;
            }
        } else if (DroneCardItem.isCard(stack)
                && moveItemStackTo(stack, SLOT_BAY_FIRST, SLOT_BAY_FIRST + DroneAssembly.BAY_SIZE, false)) {
            // Drone cards go into the payload bay first.
        } else if (isConvertible(stack)) {
            // Reached by cards the bay refused and by drones that cannot be disassembled right
            // now. The range holds only the conversion input.
            if (!moveItemStackTo(stack, SLOT_CARD_IN, SLOT_BAY_FIRST, false)) {
                return ItemStack.EMPTY;
            }
        } else if (isRepairMaterial(stack)) {
            // The range holds only the repair-material slot.
            if (!moveItemStackTo(stack, SLOT_REPAIR_MATERIAL, SLOT_CARD_IN, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count returns EMPTY, which ends the shift-click loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        // For the result and card slots, this runs consumeComponents or consumeCardInput, so a
        // shift-click costs the same as a normal take.
        slot.onTake(player, stack);
        slotsChanged(resultChanged ? resultContainer : container);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks the player against the station block at the stored position.
        return stillValid(access, player, ModBlocks.ASSEMBLY_STATION.get());
    }

    /** The number of motor/prop slot pairs the current frame exposes. */
    private int visibleMotorCount() {
        // With no frame spec, four motor/prop pairs are offered.
        FrameSpec spec = buildAssembly().frameSpec();
        return spec != null ? spec.motorCount() : 4;
    }

    /** A payload-bay slot: accepts what the current frame's bay takes. */
    private class BaySlot extends Slot {
        /**
         * Whether a stack fits depends on the frame currently in the grid.
         */
        BaySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Builds a fresh assembly on every check, so the answer follows the current frame.
            return buildAssembly().bayAccepts(stack);
        }

        @Override
        public boolean isActive() {
            // Visible while the frame has a bay, or while something already sits here.
            return hasItem() || buildAssembly().bayKind() != DroneAssembly.BayKind.NONE;
        }
    }

    /** Accepts only one component type, and only within the frame's motor count. */
    private class TypedSlot extends Slot {
        /**
         * The component type this slot accepts.
         */
        private final ComponentType type;
        /**
         * The motor or prop position, or -1 for single slots that ignore the motor count.
         */
        private final int motorIndex;

        TypedSlot(Container container, int slot, int x, int y, ComponentType type, int motorIndex) {
            super(container, slot, x, y);
            this.type = type;
            this.motorIndex = motorIndex;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!(stack.getItem() instanceof ComponentItem component)
                    || component.getComponentType() != type) {
                return false;
            }
            // Example: with a frame reporting 4 motors, motor index 5 is refused while index 3 is
            // accepted.
            return motorIndex < 0 || motorIndex < visibleMotorCount();
        }

        @Override
        public boolean isActive() {
            // Hide empty slots beyond the frame's motor count.
            if (type == ComponentType.FRAME || hasItem()) {
                return true;
            }
            return motorIndex < 0 || motorIndex < visibleMotorCount();
        }

        @Override
        public int getMaxStackSize() {
            // One component per slot.
            return 1;
        }
    }
}
