package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.network.DroneDismountPacket;
import org.zenremex.fpv.network.PlaneControllerPacket;

/** J15-J16: planes placed, flown, left and picked up; orbit, target streaming, strikes and releases. */
class PlaneJobsTest {
    /** Uses {@code stack} on the top of the floor block at the origin, as the host does for a right click. */
    static Entity place(StandInLauncher.Session s, ItemStack stack) {
        ServerPlayer p = s.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos floor = new BlockPos(0, 63, 0);
        List<Entity> before = entities(s);
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        return entities(s).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    static List<Entity> entities(StandInLauncher.Session s) {
        List<Entity> out = new java.util.ArrayList<>();
        s.level().getAllEntities().forEach(out::add);
        return out;
    }

    /** Places a plane from {@code stack} and mounts the player with transmitter and goggles. */
    static <T extends PlaneEntity> T mounted(StandInLauncher.Session s, ItemStack stack, Class<T> type) {
        T plane = type.cast(place(s, stack));
        ServerPlayer p = s.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
        p.interactOn(plane, InteractionHand.MAIN_HAND, plane.position());
        assertTrue(plane.hasPassenger(p), "mounted");
        return plane;
    }

    @Test
    void j15_placeMountFlyLeaveAndPickUpPlanes() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            for (DeferredHolder<Item, Item> item : List.of(ModItems.PLANE, ModItems.PLANE_SCOUT, ModItems.PLANE_KAMIKAZE,
                    ModItems.PLANE_DELTA, ModItems.PLANE_GLIDER, ModItems.PLANE_CARGO, ModItems.PLANE_CARRIER,
                    ModItems.PLANE_LOITER, ModItems.PLANE_LONGRANGE, ModItems.PLANE_INTERCEPTOR)) {
                ItemStack stack = new ItemStack(item.get());
                Entity plane = place(s, stack);
                assertInstanceOf(PlaneEntity.class, plane, item.getId().toString());
                assertEquals(new Vec3(0.5, 64.5, 0.5), plane.position(), "on top of the solid floor, with clearance");
                assertTrue(stack.isEmpty(), "placing uses the item up");
                p.getInventory().clearContent();
                p.attack(plane);
                assertTrue(plane.isRemoved());
                assertTrue(p.getInventory().getItem(0).is(item.get()), "hitting it gives " + item.getId() + " back");
            }

            ItemStack built = DronePresets.all().stream().filter(st -> st.is(ModItems.MODULAR_PLANE.get())).findFirst().orElseThrow();
            ModularPlaneEntity modular = mounted(s, built.copy(), ModularPlaneEntity.class);
            assertTrue(modular.isFlightReady(), "the preset's assembly came with the item");
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(modular.getId()));
            assertFalse(modular.hasPassenger(p));

            PlaneEntity plane = mounted(s, new ItemStack(ModItems.PLANE.get()), PlaneEntity.class);
            assertTrue(p.isInvisible(), "the pilot's body is hidden while flying");
            Vec3 start = plane.position();
            for (int i = 0; i < 30; i++) {
                ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 1f, 0f, 0f, 0f, true));
                s.tick(1);
            }
            assertTrue(plane.isArmed());
            assertTrue(plane.getZ() - start.z > 15, "flown forward along +Z: " + plane.position());
            assertTrue(plane.getY() > 64, "airborne: " + plane.position());

            ClientPacketDistributor.sendToServer(new DroneDismountPacket(plane.getId()));
            assertFalse(plane.hasPassenger(p));
            assertFalse(p.isInvisible());
            assertTrue(p.position().distanceTo(new Vec3(0.5, 64, 0.5)) < 1e-6, "home where the flight began: " + p.position());
        } finally {
            s.stop();
        }
    }
}
