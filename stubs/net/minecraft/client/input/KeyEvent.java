// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.input;

/**
 * A key press: {@code key} is the USB-HID usage id, {@code keycode} the platform scan code,
 * {@code modifiers} the held modifier bits (1 shift, 2 control, 4 alt).
 */
public record KeyEvent(int key, int keycode, int modifiers) {
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;

    public boolean hasShiftDown() {
        return (modifiers & MOD_SHIFT) != 0;
    }
}
