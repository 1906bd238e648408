/*
 * Tracks on the client whether the player is marking a race route from a start block. Clicks on
 * gates, starts and finishes become RaceMarkPacket messages to the server: BEGIN when marking
 * starts, ADD for each gate and FINISH to end it. When not marking, a click opens that block's
 * screen instead.
 */
package org.zenremex.fpv.client;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.zenremex.fpv.client.ui.screen.ClientScreens;
import org.zenremex.fpv.network.RaceMarkPacket;

public class RaceMarkingClient {

	/**
	 * Null when not marking. Every packet sent during marking carries this start position.
	 */
	private static @Nullable BlockPos activeStart = null;

	public static boolean isActive() {
		return activeStart != null;
	}

	public static void startMarking(BlockPos startPos) {
		activeStart = startPos;
		ClientPacketDistributor.sendToServer(new RaceMarkPacket(startPos, RaceMarkPacket.BEGIN, startPos));
	}

	public static void onGateClicked(BlockPos gatePos) {
		if (activeStart != null) {
			ClientPacketDistributor.sendToServer(new RaceMarkPacket(activeStart, RaceMarkPacket.ADD, gatePos));
		} else {
			ClientScreens.openRaceGate(gatePos);
		}
	}

	public static void onStartClicked(BlockPos startPos) {
		if (activeStart != null) {
			// Any start block, including the one marking began from, ends the route.
			ClientPacketDistributor.sendToServer(new RaceMarkPacket(activeStart, RaceMarkPacket.FINISH, startPos));
			activeStart = null;
		} else {
			ClientScreens.openRaceStart(startPos);
		}
	}

	public static void onFinishClicked(BlockPos finishPos) {
		if (activeStart != null) {
			ClientPacketDistributor.sendToServer(new RaceMarkPacket(activeStart, RaceMarkPacket.FINISH, finishPos));
			activeStart = null;
		}
	}

	/**
	 * Only clears local state; no packet tells the server that marking stopped.
	 */
	public static void cancel() {
		activeStart = null;
	}
}
