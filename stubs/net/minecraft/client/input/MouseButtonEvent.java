// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.input;

/** A mouse button event at GUI coordinates; button 0 is left, 1 right, 2 middle. */
public record MouseButtonEvent(double x, double y, int button) {
}
