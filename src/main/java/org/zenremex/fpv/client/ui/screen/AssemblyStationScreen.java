/*
 * Draws the drone assembly bench as a container screen: a painted background with colour-coded
 * station slots and faint example items in empty ones, a diagnostics column of validation issues,
 * flight metrics, condition and repair cost, and two buttons. Each button reports its id to the
 * server side of the menu. Every value shown is read from the menu, either each frame or each
 * tick. The screen keeps no game state of its own beyond its two button references, which init
 * creates and containerTick keeps in step with the menu.
 */
package org.zenremex.fpv.client.ui.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.zenremex.fpv.assembly.AssemblyStationMenu;
import org.zenremex.fpv.assembly.DroneAssemblyValidator;
import org.zenremex.fpv.component.ComponentType;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.component.RadioChannel;
import org.zenremex.fpv.item.ModItems;

/**
 * Bench panel: live diagnostics, the radio-channel selector button and the repair button.
 */
public class AssemblyStationScreen extends AbstractContainerScreen<AssemblyStationMenu> {
    /**
     * Kept as fields so containerTick can re-enable and relabel them; both are null until init
     * runs.
     */
    private Button repairButton;
    private Button channelButton;

    public AssemblyStationScreen(AssemblyStationMenu menu, Inventory inv, Component title) {
        // The panel is 276 by 225; the inventory label sits 94 above the bottom edge, at 131.
        super(menu, inv, title, 276, 225);
        inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        // super.init() sets leftPos and topPos, which the button bounds below depend on.
        super.init();
        // button id 0: repair
        repairButton = addRenderableWidget(Button.builder(Component.translatable("screen.fpv.assembly.repair"),
            b -> {
                // Without a game mode, for example when no level is loaded, the click does
                // nothing.
                if (minecraft != null && minecraft.gameMode != null) {
                    // Nothing changes locally: the click is reported to the server's menu by
                    // container id and button id.
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, AssemblyStationMenu.BUTTON_REPAIR);
                }
            }).bounds(leftPos + 207, topPos + 181, 61, 20).build());
        // This enabled state only covers the first frame; containerTick refreshes it afterwards.
        repairButton.active = menu.canRepair();
        // button id 1: radio channel
        channelButton = addRenderableWidget(Button.builder(channelLabel(),
            b -> {
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, AssemblyStationMenu.BUTTON_CHANNEL);
                }
            }).bounds(leftPos + 182, topPos + 161, 86, 18).build());
        // Without a radio the button stays greyed, and channelLabel shows the no-channel text.
        channelButton.active = menu.hasRadio();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshed every tick because canRepair, hasRadio and channel are read live from the menu
        // and can change while the screen stays open; the label is rebuilt so the shown channel
        // follows them.
        repairButton.active = menu.canRepair();
        channelButton.active = menu.hasRadio();
        channelButton.setMessage(channelLabel());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int x = leftPos;
        int y = topPos;
        // Three nested fills make the frame: a 1-pixel dark border, a lighter rim and the dark
        // body inset by 3.
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF2B2B33);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFF3C3C46);
        g.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xFF23232B);
        // Two tinted areas: a lower-left block from y 138, and the right-hand column from x 176,
        // where extractLabels writes its text at x 182.
        g.fill(x + 4, y + 138, x + 172, y + imageHeight - 4, 0xFF2E2E38);
        g.fill(x + 176, y + 4, x + 272, y + imageHeight - 4, 0xFF191921);

        for (int i = 0; i < AssemblyStationMenu.SLOT_COUNT; i++) {
            Slot slot = menu.slots.get(i);
            // Inactive slots are skipped entirely, so neither their frame nor their ghost item is
            // drawn.
            if (!slot.isActive()) continue;
            // Slot positions mark the 16-pixel item area; stepping back one pixel makes room for
            // drawSlot's 18-pixel frame.
            int sx = x + slot.x - 1;
            int sy = y + slot.y - 1;
            // The accent is chosen by slot index; indices not listed fall to the grey default.
            int accent = switch (i) {
                case AssemblyStationMenu.SLOT_MODULE -> 0xFFFFB733;
                case AssemblyStationMenu.SLOT_FIRMWARE -> 0xFF7BE08A;
                case AssemblyStationMenu.SLOT_VTX -> 0xFF9AC8FF;
                case AssemblyStationMenu.SLOT_FC -> 0xFFC7A0FF;
                case AssemblyStationMenu.SLOT_REPAIR_MATERIAL -> 0xFF5FA8D3;
                case AssemblyStationMenu.SLOT_CARD_IN -> 0xFFD9A05B;
                case AssemblyStationMenu.SLOT_RESULT -> 0xFF66CC66;
                case AssemblyStationMenu.SLOT_CARD_OUT -> 0xFFE8C27A;
                // Indices 25 to 28 share the red accent.
                case 25, 26, 27, 28 -> 0xFFCC6666;
                default -> 0xFF8B8B99;
            };
            drawSlot(g, sx, sy, accent, slot.hasItem());
            // Only empty slots get a greyed example item from ghostFor; filled slots just get the
            // brighter frame here.
            if (!slot.hasItem()) {
                drawGhost(g, ghostFor(i), sx + 1, sy + 1);
            }
        }
        // remaining menu slots, drawn with the neutral accent
        for (int i = AssemblyStationMenu.SLOT_COUNT; i < menu.slots.size(); i++) {
            // Every slot from SLOT_COUNT onward gets the neutral frame and no ghost item, with no
            // isActive check.
            Slot slot = menu.slots.get(i);
            drawSlot(g, x + slot.x - 1, y + slot.y - 1, 0xFF8B8B99, slot.hasItem());
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Coordinates here are relative to the panel's top-left corner, unlike in the background
        // pass.
        g.text(font, Component.translatable("screen.fpv.assembly.diagnostics"), 182, 8, 0xFFE0E0E8, false);
        List<DroneAssemblyValidator.IssueCode> issues = menu.issues();
        int y = 23;
        // An empty issue list is the only case that prints the ready line.
        if (issues.isEmpty()) {
            g.text(font, Component.translatable("assembly.validation.ready"), 182, y, 0xFF66CC66, false);
        } else {
            // shown counts wrapped lines, not issues, so one long issue can use several of the
            // five rows.
            int shown = 0;
            for (DroneAssemblyValidator.IssueCode code : issues) {
                // Errors are drawn red, other issues amber.
                int color = code.isError() ? 0xFFFF7777 : 0xFFFFC45C;
                for (FormattedCharSequence line : font.split(Component.translatable(code.localizationKey()), 84)) {
                    // The post-increment lets exactly five lines through (shown 0 to 4). With y
                    // starting at 23 and adding 10 per line, the last row sits at 63, clear of the
                    // metrics at 78.
                    if (shown++ >= 5) break;
                    g.text(font, line, 182, y, color, false);
                    y += 10;
                }
                // The inner break only leaves the current issue's lines; this check stops the
                // outer loop too.
                if (shown >= 5) break;
            }
        }
        g.text(font, metric("screen.fpv.assembly.mass", menu.massKg(), "kg", 3), 182, 78, 0xFFB8B8C4, false);
        g.text(font, metric("screen.fpv.assembly.thrust", menu.thrustN(), "N", 2), 182, 90, 0xFFB8B8C4, false);
        g.text(font, metric("screen.fpv.assembly.twr", menu.twr(), "", 2), 182, 102, 0xFFB8B8C4, false);
        // hoverThrottle is scaled to a percentage and shown without decimals, so 0.42 becomes 42%.
        g.text(font, metric("screen.fpv.assembly.hover", menu.hoverThrottle() * 100f, "%", 0), 182, 114, 0xFFB8B8C4, false);

        int condition = menu.conditionPercent();
        // Below 50 is red, 50 to 99 amber, 100 and up green; a condition of 75 shows amber.
        int conditionColor = condition < 50 ? 0xFFFF7777 : condition < 100 ? 0xFFFFC45C : 0xFF66CC66;
        g.text(font, Component.translatable("screen.fpv.assembly.condition", condition), 182, 126, conditionColor, false);

        ComponentType repairTarget = menu.repairTargetType();
        // A null target type means nothing to repair; otherwise the line names the part and the
        // display name of the material item.
        Component repairLine = repairTarget == null
            ? Component.translatable("screen.fpv.assembly.no_repair")
            : Component.translatable("screen.fpv.assembly.repair_cost",
                repairTargetName(repairTarget, menu.repairTargetIndex()),
                menu.repairMaterial().getDefaultInstance().getHoverName());
        int hy = 138;
        for (FormattedCharSequence line : font.split(repairLine, 84)) {
            // Rows are allowed only at 138 and 148, so the repair text is cut after two wrapped
            // lines.
            if (hy > 148) break;
            g.text(font, line, 182, hy, 0xFFAFC8D8, false);
            hy += 10;
        }
    }

    /**
     * Motors and propellers get a 1-based number from index, so index 2 shows as 3. Other types
     * ignore index and use the lower-cased type name as the key suffix.
     */
    private Component repairTargetName(ComponentType type, int index) {
        return switch (type) {
            case MOTOR, PROPELLER -> Component.translatable(
                "screen.fpv.assembly.part." + type.name().toLowerCase(Locale.ROOT), index + 1);
            default -> Component.translatable("screen.fpv.assembly.part." + type.name().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Called on init and every tick; it names the channel only while the menu reports a radio.
     */
    private Component channelLabel() {
        return menu.hasRadio()
            ? Component.translatable("screen.fpv.assembly.channel", RadioChannel.name(menu.channel()))
            : Component.translatable("screen.fpv.assembly.channel_none");
    }

    /**
     * Builds a format such as %.2f%s, so value 2.5 with unit kg and 2 decimals gives 2.50kg,
     * passed as the key's single argument; Locale.ROOT keeps the dot as decimal separator.
     */
    private Component metric(String key, float value, String unit, int decimals) {
        return Component.translatable(key, String.format(Locale.ROOT, "%." + decimals + "f%s", value, unit));
    }

    /**
     * Draws an 18-pixel frame with the accent outline at full strength when filled and dimmed when
     * empty. The interior is grey when filled and near-black when empty, and filled slots also get
     * a lighter top edge and a darker bottom edge.
     */
    private void drawSlot(GuiGraphicsExtractor g, int x, int y, int accent, boolean filled) {
        g.fill(x, y, x + 18, y + 18, filled ? accent : dim(accent));
        g.fill(x + 1, y + 1, x + 17, y + 17, filled ? 0xFF55555F : 0xFF101015);
        if (filled) {
            g.fill(x + 1, y + 1, x + 17, y + 2, 0xFF6E6E7A);
            g.fill(x + 1, y + 16, x + 17, y + 17, 0xFF3A3A44);
        }
    }

    /**
     * Scales each colour channel to two fifths and forces full alpha, discarding the input's
     * alpha. For example, 0xFFFFB733 becomes 0xFF664914, as 255 goes to 102, 183 to 73 and 51 to
     * 20.
     */
    private static int dim(int argb) {
        int r = ((argb >> 16) & 0xFF) * 2 / 5;
        int gr = ((argb >> 8) & 0xFF) * 2 / 5;
        int b = (argb & 0xFF) * 2 / 5;
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    // example item drawn faintly into an empty slot
    private ItemStack ghostFor(int slot) {
        // The range checks run before the switch. Motor slots run up to SLOT_PROP_FIRST and
        // propeller slots up to SLOT_MODULE, so those constants must keep that order.
        if (slot >= AssemblyStationMenu.SLOT_MOTOR_FIRST && slot < AssemblyStationMenu.SLOT_PROP_FIRST) {
            return new ItemStack(ModComponents.MOTOR_2207_2450.get());
        }
        if (slot >= AssemblyStationMenu.SLOT_PROP_FIRST && slot < AssemblyStationMenu.SLOT_MODULE) {
            return new ItemStack(ModComponents.PROP_5X4X3.get());
        }
        // Bay slots run from SLOT_BAY_FIRST up to, but not including, SLOT_RESULT.
        if (slot >= AssemblyStationMenu.SLOT_BAY_FIRST && slot < AssemblyStationMenu.SLOT_RESULT) {
            return new ItemStack(ModItems.DRONE_CARD.get());
        }
        return switch (slot) {
            case AssemblyStationMenu.SLOT_FRAME -> new ItemStack(ModComponents.FRAME_5INCH.get());
            case AssemblyStationMenu.SLOT_BATTERY -> new ItemStack(ModComponents.BATTERY_4S_1300.get());
            case AssemblyStationMenu.SLOT_CAMERA -> new ItemStack(ModComponents.CAMERA_STANDARD.get());
            case AssemblyStationMenu.SLOT_MODULE -> new ItemStack(ModComponents.MODULE_PAYLOAD_BAY.get());
            case AssemblyStationMenu.SLOT_FIRMWARE -> new ItemStack(ModComponents.FIRMWARE_COMPANION.get());
            case AssemblyStationMenu.SLOT_VTX -> new ItemStack(ModComponents.VTX_200MW.get());
            case AssemblyStationMenu.SLOT_FC -> new ItemStack(ModComponents.FC_F411.get());
            case AssemblyStationMenu.SLOT_REPAIR_MATERIAL -> {
                // Shows the material the menu currently asks for, or an iron ingot when it reports
                // none.
                Item material = menu.repairMaterial();
                yield new ItemStack(material != null ? material : Items.IRON_INGOT);
            }
            case AssemblyStationMenu.SLOT_CARD_IN, AssemblyStationMenu.SLOT_RESULT ->
                new ItemStack(ModItems.MODULAR_DRONE.get());
            case AssemblyStationMenu.SLOT_CARD_OUT -> new ItemStack(ModItems.DRONE_CARD.get());
            // Any other index gives EMPTY, which drawGhost and the tooltip treat as no example.
            default -> ItemStack.EMPTY;
        };
    }

    private void drawGhost(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        // The item is drawn first and then covered by a mostly opaque grey fill, so it reads as a
        // faded placeholder.
        g.fakeItem(stack, x, y);
        g.fill(x, y, x + 16, y + 16, 0xB08B8B8B);
    }

    /**
     * Uses the same index ranges as ghostFor, numbered from 1 within each range. It returns null
     * for indices without a name, and a null name suppresses the tooltip.
     */
    private Component slotName(int slot) {
        if (slot >= AssemblyStationMenu.SLOT_MOTOR_FIRST && slot < AssemblyStationMenu.SLOT_PROP_FIRST) {
            return Component.translatable("screen.fpv.assembly.part.motor", slot - AssemblyStationMenu.SLOT_MOTOR_FIRST + 1);
        }
        if (slot >= AssemblyStationMenu.SLOT_PROP_FIRST && slot < AssemblyStationMenu.SLOT_MODULE) {
            return Component.translatable("screen.fpv.assembly.part.propeller", slot - AssemblyStationMenu.SLOT_PROP_FIRST + 1);
        }
        if (slot >= AssemblyStationMenu.SLOT_BAY_FIRST && slot < AssemblyStationMenu.SLOT_RESULT) {
            return Component.translatable("screen.fpv.assembly.part.bay", slot - AssemblyStationMenu.SLOT_BAY_FIRST + 1);
        }
        return switch (slot) {
            case AssemblyStationMenu.SLOT_FRAME -> Component.translatable("screen.fpv.assembly.part.frame");
            case AssemblyStationMenu.SLOT_BATTERY -> Component.translatable("screen.fpv.assembly.part.battery");
            case AssemblyStationMenu.SLOT_CAMERA -> Component.translatable("screen.fpv.assembly.part.camera");
            case AssemblyStationMenu.SLOT_MODULE -> Component.translatable("screen.fpv.payload_slot");
            case AssemblyStationMenu.SLOT_FIRMWARE -> Component.translatable("screen.fpv.firmware_slot");
            case AssemblyStationMenu.SLOT_VTX -> Component.translatable("screen.fpv.vtx_slot");
            case AssemblyStationMenu.SLOT_FC -> Component.translatable("screen.fpv.fc_slot");
            case AssemblyStationMenu.SLOT_REPAIR_MATERIAL -> Component.translatable("screen.fpv.assembly.repair_slot");
            case AssemblyStationMenu.SLOT_CARD_IN -> Component.translatable("screen.fpv.assembly.part.card_in");
            case AssemblyStationMenu.SLOT_RESULT -> Component.translatable("screen.fpv.assembly.part.result");
            case AssemblyStationMenu.SLOT_CARD_OUT -> Component.translatable("screen.fpv.assembly.part.card_out");
            default -> null;
        };
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Only empty station slots get this hint; filled slots keep the base screen's normal item
        // tooltip.
        if (hoveredSlot != null && !hoveredSlot.hasItem() && hoveredSlot.index < AssemblyStationMenu.SLOT_COUNT) {
            Component name = slotName(hoveredSlot.index);
            if (name != null) {
                ItemStack ghost = ghostFor(hoveredSlot.index);
                // A second, dark-grey line names the example item only when ghostFor returns one.
                List<Component> lines = ghost.isEmpty()
                    ? List.of(name)
                    : List.of(name,
                        Component.translatable("screen.fpv.assembly.slot_example",
                            ghost.getHoverName()).withStyle(ChatFormatting.DARK_GRAY));
                g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
            }
        }
    }
}
