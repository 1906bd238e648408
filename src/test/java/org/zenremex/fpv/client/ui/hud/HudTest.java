/*
 * Checks the flying HUD by extracting GUI frames that record their strings, text, fills and
 * layers. Riding a modular drone shows the OSD lines: mode, battery, altitude and radio state. It
 * also shows a badge for a worn part and the lap and gate counts from a RaceTimerPacket, and it
 * hides the vanilla hotbar. The HUD key toggles the OSD off and back on, and a plane shows its own
 * lines instead. DamageHud is also called directly to check which parts get a badge and how it is
 * coloured.
 */
package org.zenremex.fpv.client.ui.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.ComponentCondition;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.client.ModKeyBindings;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.network.RaceTimerPacket;

/** J31: the HUD a GUI frame draws while flying, and DamageHud's badges. */
class HudTest {
    /**
     * Spawns and rides on the client level only; there is no server copy.
     */
    static <T extends Entity> T clientRide(EntityType<T> type) {
        Minecraft mc = Minecraft.getInstance();
        T craft = type.create(mc.level, EntitySpawnReason.SPAWN_ITEM_USE);
        craft.setPos(0.5, 80, 0.5);
        mc.level.addFreshEntity(craft);
        assertTrue(mc.player.startRiding(craft));
        return craft;
    }

    /**
     * Extracts one GUI frame at 427x240 and returns it for inspection.
     */
    static GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
        Minecraft.getInstance().gui.extractRenderState(g, DeltaTracker.ONE);
        return g;
    }

    /**
     * Matches by prefix, because values follow the labels.
     */
    static boolean shows(GuiGraphicsExtractor g, String start) {
        return g.strings().stream().anyMatch(s -> s.startsWith(start));
    }

    /**
     * Condition is read in tenths of a percent: 400 shows as 40%, 900 as 90%.
     */
    static ItemStack worn(ItemStack stack, int condition) {
        ComponentCondition.set(stack, condition);
        return stack;
    }

    @Test
    void j31_theOsdShowsWhileFlyingWithBadgesAndRaceAndTheHudKeyHidesIt() {
        StandInLauncher.Session session = Host.start();
        try {
            // The stone's top is at y 64 and the drone is at y 80, which gives the asserted ALT:
            // 16 m.
            Minecraft.getInstance().level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3);
            ModularDroneEntity drone = clientRide(ModEntities.MODULAR.get());
            DroneAssembly a = new DroneAssembly();
            a.frame = new ItemStack(ModComponents.FRAME_5INCH.get());
            a.motors[0] = worn(new ItemStack(ModComponents.MOTOR_2207_2450.get()), 400);
            drone.setAssembly(a);
            // Lap 1 of 3 and gate 2 of 5, shown as LAP 1/3 and GATE 2/5.
            PacketDistributor.sendToPlayer(session.player(), new RaceTimerPacket(1, 3, session.client().level().getGameTime(), 2, 5, -1));

            GuiGraphicsExtractor g = frame();
            assertTrue(shows(g, "MODE "), g.strings().toString());
            assertTrue(shows(g, "BAT: ") && shows(g, "ALT: 16 m") && shows(g, "RADIO: DISARMED"), g.strings().toString());
            assertTrue(g.strings().contains("MOTOR 40%"), "a worn motor gets a badge");
            assertFalse(shows(g, "FRAME") || shows(g, "PROPS"), "sound parts get none");
            assertTrue(g.strings().containsAll(List.of("LAP 1/3", "GATE 2/5")));
            assertFalse(g.layers().contains("hotbar"), "vanilla HUD hidden in FPV");
            assertTrue(g.layers().contains("chat"));

            // Down then up leaves a click that the tick consumes to toggle the OSD off; the second
            // pair turns it back on for the plane check.
            ModKeyBindings.TOGGLE_HUD.setDown(true);
            ModKeyBindings.TOGGLE_HUD.setDown(false);
            session.tick(1);
            assertFalse(shows(frame(), "MODE "), "the HUD key hides the OSD");
            ModKeyBindings.TOGGLE_HUD.setDown(true);
            ModKeyBindings.TOGGLE_HUD.setDown(false);
            session.tick(1);

            session.client().stopRiding();
            // A plane gets its own lines, ARM and TRK, instead of the drone's MODE line.
            clientRide(ModEntities.PLANE.get());
            GuiGraphicsExtractor plane = frame();
            assertTrue(shows(plane, "ARM: DISARMED") && shows(plane, "TRK: FREE"), plane.strings().toString());
            assertFalse(shows(plane, "MODE "));
        } finally {
            // A zeroed timer packet clears the race display for later tests.
            PacketDistributor.sendToPlayer(session.player(), new RaceTimerPacket(0, 0, 0, 0, 0, -1));
            session.stop();
        }
    }

    @Test
    void damageBadgesOnlyForWornPartsOfAModularDrone() {
        StandInLauncher.Session session = Host.start();
        try {
            Minecraft mc = Minecraft.getInstance();
            ModularDroneEntity modular = ModEntities.MODULAR.get().create(mc.level, EntitySpawnReason.SPAWN_ITEM_USE);
            DroneAssembly a = new DroneAssembly();
            a.frame = worn(new ItemStack(ModComponents.FRAME_5INCH.get()), 900); // 90% is not yet worn
            // Motors at 80% and 20% produce a single MOTOR badge showing the weaker value.
            a.motors[0] = worn(new ItemStack(ModComponents.MOTOR_2207_2450.get()), 800);
            a.motors[1] = worn(new ItemStack(ModComponents.MOTOR_2207_2450.get()), 200);
            modular.setAssembly(a);
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(427, 240);
            DamageHud.render(g, 427, 240, modular);
            assertEquals(List.of("MOTOR 20%"), g.strings(), "one badge, for the weakest motor");
            // ARGB: opaque red.
            assertEquals(0xFFFF3030, g.texts().get(0).color(), "red below a quarter");
            assertTrue(g.texts().get(0).x() > 300 && g.texts().get(0).y() > 200, "bottom right");

            DroneEntity plain = ModEntities.RACING.get().create(mc.level, EntitySpawnReason.SPAWN_ITEM_USE);
            GuiGraphicsExtractor none = new GuiGraphicsExtractor(427, 240);
            // A racing drone with no assembly draws no text and no fills.
            DamageHud.render(none, 427, 240, plain);
            assertTrue(none.texts().isEmpty() && none.fills().isEmpty());
        } finally {
            session.stop();
        }
    }
}
