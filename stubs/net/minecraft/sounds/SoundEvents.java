// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** The host's own sounds that the mod plays. */
public final class SoundEvents {
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = SoundEvent.vanilla("entity.firework_rocket.launch");
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = SoundEvent.vanilla("entity.item_frame.add_item");
    public static final SoundEvent ITEM_FRAME_BREAK = SoundEvent.vanilla("entity.item_frame.break");
    public static final SoundEvent PLAYER_ATTACK_STRONG = SoundEvent.vanilla("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = SoundEvent.vanilla("entity.player.attack.sweep");
    public static final SoundEvent WANDERING_TRADER_DISAPPEARED = SoundEvent.vanilla("entity.wandering_trader.disappeared");
    public static final SoundEvent WANDERING_TRADER_YES = SoundEvent.vanilla("entity.wandering_trader.yes");
    /**
     * The game registers this as a registry reference holder; here it is a direct holder without a
     * registry.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(SoundEvent.vanilla("ui.button.click"));

    private SoundEvents() {
    }
}
