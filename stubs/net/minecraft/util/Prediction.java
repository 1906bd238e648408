// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.util;

/** Whether an action the server does is also predicted on the client. */
public enum Prediction {
    SERVER_ONLY
}
