/*
 * Lets the player enter a drone's six-digit link code. The edit box keeps digits only. Saving, by
 * button or key, sends SetDroneCodePacket only when exactly six digits are present, and can also
 * store the code as the default in Config. Clear sends an empty code and cancel just closes, while
 * the world keeps running.
 */
package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.network.SetDroneCodePacket;

/** Set the six-digit drone link code. */
public class DroneCodeScreen extends Screen {
    private final int droneId;
    private final String currentCode;
    private EditBox codeBox;

    public DroneCodeScreen(int droneId, String currentCode) {
        super(Component.translatable("screen.fpv.set_code"));
        this.droneId = droneId;
        this.currentCode = currentCode;
    }

    @Override
    protected void init() {
        int cx = width / 2, cy = height / 2;
        codeBox = new EditBox(font, cx - 50, cy - 20, 100, 20, Component.empty());
        // The maximum length is set before the initial value, so an over-long stored code is cut
        // to six characters.
        codeBox.setMaxLength(6);
        codeBox.setResponder(s -> {
            // Non-digits are stripped by setting the cleaned value, which calls this responder
            // again. The cleaned string passes the check, so the second call changes nothing.
            if (!s.matches("\\d*")) codeBox.setValue(s.replaceAll("\\D", ""));
        });
        codeBox.setValue(currentCode);
        addRenderableWidget(codeBox);
        setInitialFocus(codeBox);

        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.set_code_save"),
            b -> save(false)).bounds(cx - 75, cy + 8, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.set_code_remember"),
            b -> save(true)).bounds(cx - 75, cy + 32, 150, 20).build());
        // Clear sends an empty code without the six-digit check.
        addRenderableWidget(Button.builder(Component.translatable("screen.fpv.set_code_clear"),
            b -> { ClientPacketDistributor.sendToServer(new SetDroneCodePacket(droneId, "")); onClose(); })
            .bounds(cx - 75, cy + 56, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
            b -> onClose()).bounds(cx + 3, cy + 56, 72, 20).build());
    }

    private void save(boolean remember) {
        String code = codeBox.getValue();
        // A code shorter than six digits does nothing and the screen stays open; the box cannot
        // hold more than six.
        if (code.length() == 6) {
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(droneId, code));
            if (remember) {
                // Remember also writes the code as the default link code and saves the config at
                // once, so it persists.
                Config.DEFAULT_LINK_CODE.set(code);
                Config.save();
            }
            onClose();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Key codes 40 and 88 run the same save as the Save button, and the key is consumed even
        // when the code is too short.
        if (keyCode == 40 || keyCode == 88) {
            save(false);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, height / 2 - 45, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("screen.fpv.set_code_hint"),
            width / 2, height / 2 - 33, 0xFFAAAAAA);
    }

    // the world keeps running while this screen is open
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
