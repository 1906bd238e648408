/*
 * Opens the mod's client-side screens. Each helper builds one screen from the drone id and code or
 * the block position it is given, and sets it as the current screen in place of whatever was open.
 */
package org.zenremex.fpv.client.ui.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Client-only screen opening helpers. */
public class ClientScreens {
    public static void openSetCode(int droneId, String currentCode) {
        Minecraft.getInstance().gui.setScreen(new DroneCodeScreen(droneId, currentCode));
    }

    public static void openStation(BlockPos pos) {
        Minecraft.getInstance().gui.setScreen(new StationScreen(pos));
    }

    public static void openRaceStart(BlockPos pos) {
        Minecraft.getInstance().gui.setScreen(new RaceStartScreen(pos));
    }

    public static void openRaceGate(BlockPos pos) {
        Minecraft.getInstance().gui.setScreen(new RaceGateScreen(pos));
    }
}
