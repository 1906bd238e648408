/*
 * Builds companion drones from the first preset with a chosen firmware and module, places them for
 * the player, and drives them with sneak-uses on a live server. A guardian steps through its
 * modes, settles near its owner's shoulder, and fires darts owned by the player that hit a nearby
 * patrol drone, without being hit itself. A trader opens a merchant menu on a plain use. The
 * helpers are static so other tests can call them.
 */
package org.zenremex.fpv.assembly;

import static org.junit.jupiter.api.Assertions.*;
import static org.zenremex.fpv.entity.PilotJobsTest.place;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.entity.DroneMode;
import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.PatrolDroneEntity;

/** J14: firmware companions cycle their modes, follow the owner, fire darts and trade. */
class CompanionJobsTest {
    /** The first preset (a 5-inch quad) rebuilt with this firmware and module, placed by the player. */
    static ModularDroneEntity companion(StandInLauncher.Session s, ItemStack firmware, ItemStack module) {
        // The preset is copied, so the changes below are made on a separate stack from the one the
        // preset list returned.
        ItemStack stack = DronePresets.all().get(0).copy();
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        DroneAssembly assembly = DroneAssembly.load(tag.getCompoundOrEmpty("Assembly"));
        assembly.firmware = firmware;
        assembly.module = module;
        // The rebuilt assembly must still be complete; the validator's errors are shown if it is
        // not.
        assertTrue(assembly.isComplete(), assembly.validate().errors().toString());
        // Writes the changed assembly back under "Assembly", the key the placed drone reads.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.put("Assembly", assembly.save()));
        // Placing goes through the shared helper in PilotJobsTest, which returns the spawned drone
        // as the given type.
        return place(s, stack, ModularDroneEntity.class);
    }

    static ModularDroneEntity guardian(StandInLauncher.Session s) {
        return companion(s, new ItemStack(ModComponents.FIRMWARE_GUARDIAN.get()), new ItemStack(ModComponents.MODULE_DART_GUN.get()));
    }

    static void sneakUse(ServerPlayer player, ModularDroneEntity drone) {
        // Shift is held only for this one interaction and released after, so later uses are plain
        // ones.
        player.setShiftKeyDown(true);
        player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
        player.setShiftKeyDown(false);
    }

    @Test
    void j14_companionCyclesItsModesFollowsItsOwnerAndShootsDarts() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            ModularDroneEntity drone = guardian(s);
            sneakUse(player, drone);
            // The first sneak-use switches the guardian to FOLLOW, and the second to GUARD_PLAYER.
            assertEquals(DroneMode.FOLLOW, drone.getAutoMode());
            sneakUse(player, drone);
            assertEquals(DroneMode.GUARD_PLAYER, drone.getAutoMode());
            sneakUse(player, drone);
            sneakUse(player, drone);
            sneakUse(player, drone);
            // Three more uses pass the patrol step and land on OFF.
            assertEquals(DroneMode.OFF, drone.getAutoMode(), "after patrol the cycle switches off");
            // One more use after OFF, so the drone is active again for the follow check below.
            sneakUse(player, drone);

            // Moves the owner six blocks east and allows 60 ticks for the drone to catch up.
            player.setPos(6.5, 64, 0.5);
            s.tick(60);
            // The shoulder point is 1.35 above the player's feet, and the drone must end up within
            // 1.5 of it.
            assertTrue(drone.position().distanceTo(player.position().add(0, 1.35, 0)) < 1.5, "at the owner's shoulder: " + drone.position());

            PatrolDroneEntity monster = ModEntities.PATROL_DRONE.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
            monster.setPos(6.5, 65.3, 6.5); // level with the shoulder, clear of the ground
            s.level().addFreshEntity(monster);
            s.tick(2);
            // Takes the first arrow found within 16 blocks of the player.
            Arrow dart = s.level().getEntitiesOfClass(Arrow.class, player.getBoundingBox().inflate(16)).get(0);
            assertSame(player, dart.getOwner(), "a dart fired for the owner");
            // The monster sits at z 6.5 and the player at z 0.5, so a dart fired at it must move
            // toward positive z.
            assertTrue(dart.getDeltaMovement().z > 0.5, "toward the monster");
            s.tick(10);
            assertTrue(monster.getHealth() < monster.getMaxHealth(), "the dart hits");
        } finally {
            s.stop();
        }
    }

    @Test
    void j14_aGuardianChargingAHostileIsNotHitByItsOwnDart() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            ModularDroneEntity drone = guardian(s);
            sneakUse(player, drone);
            sneakUse(player, drone);
            assertEquals(DroneMode.GUARD_PLAYER, drone.getAutoMode());
            PatrolDroneEntity monster = ModEntities.PATROL_DRONE.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
            monster.setPos(drone.getX() - 4, drone.getY() + 1, drone.getZ() + 10);
            s.level().addFreshEntity(monster);
            // Ticks at most 20 times, stopping as soon as the monster takes damage.
            for (int i = 0; i < 20 && monster.getHealth() == monster.getMaxHealth(); i++) s.tick(1);
            // The guardian must still exist, so its own dart did not destroy it.
            assertFalse(drone.isRemoved(), "the guardian stays in the world");
            assertTrue(monster.getHealth() < monster.getMaxHealth(), "the dart hits the hostile");
        } finally {
            s.stop();
        }
    }

    @Test
    void j14_traderFirmwareOffersTrades() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer player = s.player();
            // A trader needs no module, so the module is left empty.
            ModularDroneEntity drone = companion(s, new ItemStack(ModComponents.FIRMWARE_TRADER.get()), ItemStack.EMPTY);
            sneakUse(player, drone);
            assertEquals(DroneMode.FOLLOW, drone.getAutoMode());
            // After the sneak-use, a plain use opens trading.
            player.interactOn(drone, InteractionHand.MAIN_HAND, drone.position());
            MerchantMenu menu = assertInstanceOf(MerchantMenu.class, player.containerMenu);
            assertFalse(menu.getOffers().isEmpty());
        } finally {
            s.stop();
        }
    }
}
