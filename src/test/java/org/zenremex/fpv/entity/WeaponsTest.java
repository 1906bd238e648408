package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DronePresetSpecs;
import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.component.ComponentCatalog;
import org.zenremex.fpv.component.ComponentStats;
import org.zenremex.fpv.component.ModComponents;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.network.FirePayloadPacket;
import org.zenremex.fpv.network.FireWeaponPacket;
import org.zenremex.fpv.warhead.WarheadType;

/** J18-J19: payloads, rockets, darts, warheads, fuzes and detonation. */
class WeaponsTest {

    @Test
    void j18_payloadRocketDartAndTooHeavyWarhead() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            ModularDroneEntity bomber = place(s, "bomber_5", null, new BlockPos(3, 63, 0));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DROP_CHARGE.get(), 16));
            use(p, bomber, true);
            int loaded = bomber.getPayloadAmmo();
            assertTrue(loaded > 0, "sneak-use loads drop charges");
            assertEquals(16 - loaded, p.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            fly(p, bomber);
            ClientPacketDistributor.sendToServer(new FirePayloadPacket(bomber.getId()));
            assertEquals(loaded - 1, bomber.getPayloadAmmo());
            DropChargeEntity charge = only(s, DropChargeEntity.class);
            assertSame(p, charge.getOwner());
            assertTrue(charge.getY() < bomber.getY());
            p.stopRiding();

            ModularDroneEntity pod = place(s, "bomber_5", ComponentCatalog.MODULE_ROCKET_POD, new BlockPos(-3, 63, 0));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MINI_ROCKET.get(), 8));
            use(p, pod, true);
            assertEquals(6, pod.getRocketAmmo());
            fly(p, pod);
            ClientPacketDistributor.sendToServer(new FireWeaponPacket(pod.getId()));
            assertEquals(5, pod.getRocketAmmo());
            assertSame(p, only(s, MiniRocketEntity.class).getOwner());
            p.stopRiding();

            ModularDroneEntity dart = place(s, "bomber_5", ComponentCatalog.MODULE_DART_GUN, new BlockPos(0, 63, 3));
            fly(p, dart);
            ClientPacketDistributor.sendToServer(new FireWeaponPacket(dart.getId()));
            assertSame(p, only(s, Arrow.class).getOwner());
            p.stopRiding();

            ModularDroneEntity kamikaze = place(s, "kamikaze_5", null, new BlockPos(0, 63, -3));
            ItemStack heavy = new ItemStack(ModItems.WARHEADS.get(WarheadType.HEAVY).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, heavy);
            use(p, kamikaze, true);
            assertEquals("msg.fpv.warhead_too_heavy", lastOverlay(p));
            assertEquals(WarheadType.HE, kamikaze.getWarhead());
            assertEquals(1, heavy.getCount());
        } finally {
            s.stop();
        }
    }

    // ---- helpers ----

    /** Places a preset drone (its module swapped when one is given) from its item on a block. */
    static ModularDroneEntity place(StandInLauncher.Session s, String preset, ComponentStats module, BlockPos on) {
        int index = DronePresetSpecs.ALL.stream().map(DronePresetSpecs.Build::id).toList().indexOf(preset);
        ItemStack stack = DronePresets.all().get(index);
        if (module != null) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                DroneAssembly a = DroneAssembly.load(tag.getCompoundOrEmpty("Assembly"));
                a.module = new ItemStack(ModComponents.itemFor(module).get());
                tag.put("Assembly", a.save());
            });
        }
        ServerPlayer p = s.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0), Direction.UP, on, false)));
        return s.level().getEntitiesOfClass(ModularDroneEntity.class, new AABB(on.above())).get(0);
    }

    static void use(Player p, net.minecraft.world.entity.Entity e, boolean sneaking) {
        p.setShiftKeyDown(sneaking);
        p.interactOn(e, InteractionHand.MAIN_HAND, e.position());
        p.setShiftKeyDown(false);
    }

    /** Transmitter in hand, goggles on: using the drone seats the player as its pilot. */
    static void fly(ServerPlayer p, DroneEntity drone) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
        use(p, drone, false);
        assertSame(p, drone.getRacePilot());
    }

    static <T extends net.minecraft.world.entity.Entity> T only(StandInLauncher.Session s, Class<T> type) {
        List<T> found = s.level().getEntitiesOfClass(type, new AABB(-20, 50, -20, 20, 90, 20));
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    static String lastOverlay(Player p) {
        List<Player.ReceivedMessage> all = p.getReceivedMessages();
        return ((TranslatableContents) all.get(all.size() - 1).text().getContents()).getKey();
    }
}
