package org.zenremex.fpv.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Hitting an aircraft while holding a transmitter toggles its binding instead of attacking it. */
@EventBusSubscriber(modid = "fpv")
public final class RcBindingHandler {
    private RcBindingHandler() {}

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        ItemStack tx = RcLink.heldTransmitter(event.getEntity());
        // Without a transmitter in hand, the attack goes through untouched.
        if (tx.isEmpty()) return;
        Entity target = event.getTarget();
        // A transmitter still hits anything that isn't an aircraft.
        if (!RcLink.isAircraft(target)) return;

        // A transmitter is bindable gear, not a weapon: never let it attack the air frame.
        event.setCanceled(true);
        // Binding is server-authoritative; the swing is harmless client-side.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Bindable aircraft toggle their binding, and the rest get a not-ready message. The attack
        // is cancelled in both cases.
        if (RcLink.isBindable(target)) {
            RcLink.toggleBinding(player, tx, target);
        } else {
            RcLink.sayNotReady(player, target);
        }
    }
}
