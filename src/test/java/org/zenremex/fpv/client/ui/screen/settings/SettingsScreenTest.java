/*
 * Drives the drone settings screen through simulated mouse clicks, key presses and render passes
 * on a fixed 427x240 GUI, then checks the config values, key bindings, server rules and packets
 * that result. The click, tab and draw helpers all act on whatever screen is current, so each step
 * works on the screen the previous step left open. Every test starts a game session and restores
 * the config, key bindings and game mode in its finally block, because these outlive a session and
 * would change what later tests see.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Config;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.client.ControlsTest;
import org.zenremex.fpv.client.ModKeyBindings;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.network.DroneRatesPacket;
import org.zenremex.fpv.network.SetServerRulesPacket;
import org.zenremex.fpv.rules.ServerRule;

/**
 * J32: the settings screen at the stand-in's 427x240 GUI: a 36 px icon sidebar at x 12 with tabs
 * every 26 px from y 56, rows from x 62, y 58, 331 wide.
 */
class SettingsScreenTest {
    /**
     * Reads the live screen on every call, so a helper used after a screen change acts on the new
     * screen.
     */
    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /**
     * Sends a press and then a release at the same point, as a real mouse click would, so widgets
     * that act on release or track dragging also see the whole click.
     */
    static void click(double x, double y, int button) {
        MouseButtonEvent e = new MouseButtonEvent(x, y, button);
        screen().mouseClicked(e, false);
        screen().mouseReleased(e);
    }

    /**
     * x 24 falls inside the sidebar, which spans x 12 to 48; y is 10 px into the tab, for example
     * index 0 gives y 66 and index 3 gives y 144, against tabs that start at 56 and 134.
     */
    static void tab(int index) {
        click(24, 66 + 26 * index, 0);
    }

    /**
     * A fresh extractor for each call holds only this frame's strings and texts, so an assertion
     * never sees text left over from an earlier draw; the mouse sits at 0,0 with a partial tick of
     * 1.
     */
    static GuiGraphicsExtractor draw() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        screen().extractRenderState(g, 0, 0, 1f);
        return g;
    }

    @Test
    void j32_theSettingsKeyOpensTheScreenWhoseRowsSetConfigKeysAndRules() {
        StandInLauncher.Session session = Host.start();
        // Starts from the default pitch rate, so the slider click below has a known effect
        // whatever earlier tests left behind.
        Config.RC_PITCH_RATE.set(Config.RC_PITCH_RATE.getDefault());
        try {
            // The first element of the array from ride is the server-side drone whose rates are
            // checked below.
            DroneEntity server = ControlsTest.ride(session)[0];
            ControlsTest.press(ModKeyBindings.OPEN_SETTINGS);
            // One tick lets the key handler see the press and open the screen.
            session.tick(1);
            assertInstanceOf(FpvSettingsScreen.class, screen());
            tab(0);
            assertTrue(draw().strings().contains("Pitch rate"));
            assertFalse(draw().strings().contains("✦"), "no rules tab for a survival player");

            // The right end of the slider is its maximum, 3.0, which must reach the config, a
            // rates packet for axis 0 and the server entity.
            click(335, 100, 0); // the pitch-rate slider's right end
            assertEquals(3.0, Config.RC_PITCH_RATE.get(), 1e-9);
            assertEquals(new DroneRatesPacket(server.getId(), 0, 3.0f), ControlsTest.last(DroneRatesPacket.class));
            assertEquals(3.0f, server.getRatePitch());

            tab(1);
            click(300, 90, 0); // the arm switch's key chip starts listening
            // While the chip is listening, the next key press becomes the binding, and the new
            // binding must also be written to the saved options under the binding's name.
            screen().keyPressed(new KeyEvent(20, 0, 0));
            assertEquals(20, ModKeyBindings.ARM_SWITCH.getKey().getValue());
            assertEquals(ModKeyBindings.ARM_SWITCH.getKey().getName(),
                    Minecraft.getInstance().options.savedOptions().get("key_key.fpv.arm_switch"));

            // Creative mode in a singleplayer world the player owns is what makes the rules tab
            // appear in the sidebar.
            session.client().setLocalGameMode(GameType.CREATIVE);
            assertTrue(draw().strings().contains("✦"), "the rules tab for a creative singleplayer owner");
            // The current rule state is recorded so the toggle can be checked both ways without
            // assuming a starting value.
            boolean battery = ServerRule.BATTERY.on();
            tab(3);
            click(150, 95, 0); // the realistic-battery toggle sends at once
            assertEquals(!battery, ServerRule.BATTERY.on());
            assertTrue(ControlsTest.last(SetServerRulesPacket.class).changes().containsKey(ServerRule.BATTERY.id));
            // A second click flips the rule back, which also leaves the world as the test found
            // it.
            click(150, 95, 0);
            assertEquals(battery, ServerRule.BATTERY.on());

            session.client().setLocalGameMode(GameType.SURVIVAL);
            // The tick lets the screen notice that the player is no longer allowed, and it falls
            // back to the controls tab.
            session.tick(1);
            assertTrue(draw().strings().contains("Pitch rate"), "back on controls once no longer allowed");

            // The title screen and the pause screen each carry a settings button; clicking 5 px
            // inside its top-left corner opens the settings screen with that menu as its parent.
            for (Screen menu : new Screen[] {new TitleScreen(), new PauseScreen()}) {
                Minecraft.getInstance().gui.setScreen(menu);
                MenuSettingsButton button = (MenuSettingsButton) menu.children().stream()
                        .filter(MenuSettingsButton.class::isInstance).findFirst().orElseThrow();
                click(button.getX() + 5, button.getY() + 5, 0);
                assertInstanceOf(FpvSettingsScreen.class, screen());
                screen().onClose();
                assertSame(menu, screen(), "closing goes back to the menu");
            }
        } finally {
            // Resets the pitch rate and saves the config, rebinds the arm switch, rebuilds the key
            // lookup with resetMapping and returns to survival, so later tests start from
            // defaults.
            Config.RC_PITCH_RATE.set(Config.RC_PITCH_RATE.getDefault());
            Config.save();
            ModKeyBindings.ARM_SWITCH.setToDefault();
            KeyMapping.resetMapping();
            session.client().setLocalGameMode(GameType.SURVIVAL);
            session.stop();
        }
    }

    @Test
    void aRebindConflictsOnlyOnTheSameKeyAndModifier() {
        StandInLauncher.Session session = Host.start();
        try {
            // Opens the screen directly with a null parent; the test never closes it, so the
            // missing parent is not exercised.
            Minecraft.getInstance().gui.setScreen(new FpvSettingsScreen(null));
            tab(1);
            click(300, 90, 0);
            screen().keyPressed(new KeyEvent(20, 0, 0)); // Q, the yaw-left key
            // Key 20 is already used by another binding with no modifier, so the chip shows the
            // arm switch's key in the conflict colour.
            assertTrue(draw().texts().stream().anyMatch(t -> t.text().equals("Q") && t.color() == 0xFFFF5F5F), "shown as a conflict");

            // Marks the Ctrl key as held so the rebind below records Ctrl as a modifier; it is
            // released right after so that later input does not see it held.
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD.getOrCreate(224), true); // left Ctrl held
            click(300, 90, 0);
            screen().keyPressed(new KeyEvent(20, 0, KeyEvent.MOD_CONTROL));
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYBOARD.getOrCreate(224), false);
            // The same key with Ctrl differs from the plain binding, so the chip is drawn in the
            // normal text colour and not as a conflict.
            assertTrue(draw().texts().stream().anyMatch(t -> t.text().equals("Ctrl + Q") && t.color() == 0xFFE8EAF0), "another modifier is no conflict");

            click(300, 90, 0);
            screen().keyPressed(new KeyEvent(41, 0, 0)); // Esc while listening unbinds
            assertTrue(ModKeyBindings.ARM_SWITCH.isUnbound());
            assertInstanceOf(FpvSettingsScreen.class, screen(), "that Esc does not close the screen");
            // An unbound chip shows the "Not bound" label in its own muted colour.
            assertTrue(draw().texts().stream().anyMatch(t -> t.text().equals("Not bound") && t.color() == 0xFF5A5F6B));
        } finally {
            ModKeyBindings.ARM_SWITCH.setToDefault();
            KeyMapping.resetMapping();
            session.stop();
        }
    }

    @Test
    void insideExcludesTheFarEdgesAndBlendMixesEveryChannel() {
        // inside treats the rectangle as half-open: x from 10 up to but not including 15, and y
        // from 20 up to but not including 25; the near corner (10,20) counts, x 15 or y 25 does
        // not, and (14.9, 24.9) does.
        assertTrue(SettingsUi.inside(10, 20, 10, 20, 5, 5));
        assertFalse(SettingsUi.inside(15, 22, 10, 20, 5, 5));
        assertFalse(SettingsUi.inside(12, 25, 10, 20, 5, 5));
        assertTrue(SettingsUi.inside(14.9, 24.9, 10, 20, 5, 5));
        // blend mixes alpha, red, green and blue separately: halfway from 0x00 to 0xFF gives 0x80,
        // 0x80 gives 0x40 and 0x40 gives 0x20, so 0x00000000 and 0xFFFF8040 give 0x80804020.
        assertEquals(0x80804020, SettingsUi.blend(0x00000000, 0xFFFF8040, 0.5f));
        // t is held to the range 0 to 1, so t = 2 returns the end colour and t = -1 returns the
        // start colour unchanged.
        assertEquals(0xFFFF8040, SettingsUi.blend(0x00000000, 0xFFFF8040, 2f), "t is clamped");
        assertEquals(0x11223344, SettingsUi.blend(0x11223344, 0xFFFFFFFF, -1f));
    }
}
