// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    MASTER,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    BLOCKS
}
