// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects what a GUI frame draws instead of drawing it: the text, fills, items and tooltips, in
 * screen coordinates (after the pose), so a test can read what a HUD or screen shows. As in the
 * game, text with alpha 0 draws nothing, and anything entirely outside the active scissor area is
 * not kept.
 */
public class GuiGraphicsExtractor {
    /** A text run at its left edge and baseline top, in screen pixels. */
    public record Text(String text, int x, int y, int color, boolean shadow, int stratum) {
    }

    /** A filled rectangle; {@code endColor} differs from {@code color} only for gradients. */
    public record Fill(int x1, int y1, int x2, int y2, int color, int endColor, int stratum) {
    }

    /** An item icon drawn at its top-left corner. */
    public record Item(ItemStack stack, int x, int y) {
    }

    /** A tooltip asked for at the mouse position. */
    public record Tooltip(List<String> lines, int x, int y) {
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final List<Tooltip> tooltips = new ArrayList<>();
    private final List<String> layers = new ArrayList<>();
    private int stratum;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        stratum++;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] a = corner(x1, y1);
        int[] b = corner(x2, y2);
        scissors.push(new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        addFill(x1, y1, x2, y2, color, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        addFill(x1, y1, x2, y2, colorTop, colorBottom);
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) return;
        int[] p = corner(x, y);
        if (!visible(p[0], p[1], p[0] + font.width(text), p[1] + font.lineHeight)) return;
        texts.add(new Text(text, p[0], p[1], color, shadow, stratum));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.text(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, text.text(), x, y, color);
    }

    /** An item icon without count or durability decorations. */
    public void fakeItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        int[] p = corner(x, y);
        if (!visible(p[0], p[1], p[0] + 16, p[1] + 16)) return;
        items.add(new Item(stack, p[0], p[1]));
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> plain = new ArrayList<>();
        for (Component c : lines) plain.add(c.getString());
        tooltips.add(new Tooltip(plain, mouseX, mouseY));
    }

    /** Host side: notes that a HUD layer of this name was drawn. */
    public void layer(String name) {
        layers.add(name);
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }

    public List<Item> items() {
        return items;
    }

    public List<Tooltip> tooltips() {
        return tooltips;
    }

    public List<String> layers() {
        return layers;
    }

    /** Every kept text run's string, in drawing order. */
    public List<String> strings() {
        List<String> out = new ArrayList<>();
        for (Text t : texts) out.add(t.text());
        return out;
    }

    private void addFill(int x1, int y1, int x2, int y2, int color, int endColor) {
        int[] a = corner(x1, y1);
        int[] b = corner(x2, y2);
        int minX = Math.min(a[0], b[0]), minY = Math.min(a[1], b[1]);
        int maxX = Math.max(a[0], b[0]), maxY = Math.max(a[1], b[1]);
        if (minX == maxX || minY == maxY || !visible(minX, minY, maxX, maxY)) return;
        fills.add(new Fill(minX, minY, maxX, maxY, color, endColor, stratum));
    }

    private int[] corner(float x, float y) {
        Vector2f v = pose.transformPosition(x, y, new Vector2f());
        return new int[] {Math.round(v.x), Math.round(v.y)};
    }

    private boolean visible(int x1, int y1, int x2, int y2) {
        int[] s = scissors.peek();
        if (s == null) return true;
        return x2 > s[0] && x1 < s[2] && y2 > s[1] && y1 < s[3];
    }
}
