package org.zenremex.fpv.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.zenremex.fpv.client.ui.screen.settings.FpvSettingsScreen;
import org.zenremex.fpv.rules.ExplosiveParam;
import org.zenremex.fpv.rules.ServerRule;

/**
 * Applies the rule values received from the server to the client-side rule
 * fallbacks and refreshes an open settings screen. When a singleplayer server
 * is running, the remote values are cleared instead.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public final class ClientRules {

	private ClientRules() {
	}

	public static void receive(double[] values, double[] explosives) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.hasSingleplayerServer()) {
			clear();
		} else {
			ServerRule.setRemote(values);
			ExplosiveParam.setRemote(explosives);
		}
		// The screen refresh runs in both branches, so an open settings screen always picks up the
		// change.
		if (mc.gui.screen() instanceof FpvSettingsScreen screen) screen.rulesChanged();
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	private static void clear() {
		ServerRule.clearRemote();
		ExplosiveParam.clearRemote();
	}
}
