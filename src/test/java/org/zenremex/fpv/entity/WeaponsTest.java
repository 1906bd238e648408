/*
 * Exercises drone weapons on a server session that each test opens with Host.start and closes in
 * finally. The tests load ammunition and warheads by sneak-using a drone, fire through packets
 * sent as the client, and drive flight one tick per controller packet. They then check contact and
 * proximity fuzes, wing attack runs, drop-charge arming, and detonation under the server rules.
 * Explosions are read from the level's explosion list in the order they happened, so later checks
 * either index past earlier blasts or take the last entry.
 */
package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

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
import org.zenremex.fpv.network.ControllerPacket;
import org.zenremex.fpv.network.ExplosionParticlesPacket;
import org.zenremex.fpv.network.FireWeaponPacket;
import org.zenremex.fpv.network.SetDroneCodePacket;
import org.zenremex.fpv.network.StartRemoteControlPacket;
import org.zenremex.fpv.rules.ServerRule;
import org.zenremex.fpv.warhead.ProximityFuze;
import org.zenremex.fpv.warhead.WarheadType;

/** J18-J19: payloads, rockets, darts, warheads, fuzes and detonation. */
class WeaponsTest {

    /**
     * Loads and fires each weapon kind on preset drones placed at separate pads, so the only()
     * lookups never see entities from an earlier step.
     */
    @Test
    void j18_payloadRocketDartAndTooHeavyWarhead() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            ModularDroneEntity bomber = place(s, "bomber_5", null, new BlockPos(3, 63, 0));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DROP_CHARGE.get(), 16));
            // The number of charges taken is not fixed here, only required to be positive, so the
            // next check ties the hand count to whatever was loaded.
            use(p, bomber, true);
            int loaded = bomber.getPayloadAmmo();
            assertTrue(loaded > 0, "sneak-use loads drop charges");
            assertEquals(16 - loaded, p.getItemInHand(InteractionHand.MAIN_HAND).getCount());
            // The payload packet is sent only after fly has seated the player as pilot.
            fly(p, bomber);
            ClientPacketDistributor.sendToServer(new FirePayloadPacket(bomber.getId()));
            assertEquals(loaded - 1, bomber.getPayloadAmmo());
            // only() fails if more than one charge exists, so a single fire packet must release
            // exactly one.
            DropChargeEntity charge = only(s, DropChargeEntity.class);
            assertSame(p, charge.getOwner());
            assertTrue(charge.getY() < bomber.getY());
            // Dismounting first lets the next fly call seat the player on another drone.
            p.stopRiding();

            ModularDroneEntity pod = place(s, "bomber_5", ComponentCatalog.MODULE_ROCKET_POD, new BlockPos(-3, 63, 0));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MINI_ROCKET.get(), 8));
            use(p, pod, true);
            // Eight rockets are offered and six are taken, leaving two in the hand.
            assertEquals(6, pod.getRocketAmmo());
            fly(p, pod);
            ClientPacketDistributor.sendToServer(new FireWeaponPacket(pod.getId()));
            assertEquals(5, pod.getRocketAmmo());
            assertSame(p, only(s, MiniRocketEntity.class).getOwner());
            p.stopRiding();
            // The inventory is emptied so slot 0 can only hold what the broken pod gives back: 6
            // loaded minus 1 fired = 5.
            p.getInventory().clearContent();
            p.attack(pod);
            assertTrue(p.getInventory().getItem(0).is(ModItems.MINI_ROCKET.get()) && p.getInventory().getItem(0).getCount() == 5,
                    "its loaded rockets come back with the craft");

            // The dart gun is fired without any loading step, and the arrow it spawns is credited
            // to the pilot.
            ModularDroneEntity dart = place(s, "bomber_5", ComponentCatalog.MODULE_DART_GUN, new BlockPos(0, 63, 3));
            fly(p, dart);
            ClientPacketDistributor.sendToServer(new FireWeaponPacket(dart.getId()));
            assertSame(p, only(s, Arrow.class).getOwner());
            p.stopRiding();

            // The kamikaze preset starts with an HE warhead, as the check after the refused swap
            // shows.
            ModularDroneEntity kamikaze = place(s, "kamikaze_5", null, new BlockPos(0, 63, -3));
            ItemStack heavy = new ItemStack(ModItems.WARHEADS.get(WarheadType.HEAVY).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, heavy);
            use(p, kamikaze, true);
            // A refused warhead leaves the drone's warhead and the offered stack unchanged.
            assertEquals("msg.fpv.warhead_too_heavy", lastOverlay(p));
            assertEquals(WarheadType.HE, kamikaze.getWarhead());
            assertEquals(1, heavy.getCount());
            ItemStack frag = new ItemStack(ModItems.WARHEADS.get(WarheadType.FRAG).get());
            p.setItemInHand(InteractionHand.MAIN_HAND, frag);
            // A lighter warhead is swapped in, the offered stack is used up, and the hand then
            // holds the HE warhead it replaced.
            use(p, kamikaze, true);
            assertEquals("msg.fpv.warhead_loaded", lastOverlay(p));
            assertEquals(WarheadType.FRAG, kamikaze.getWarhead());
            assertTrue(frag.isEmpty());
            assertTrue(p.getItemInHand(InteractionHand.MAIN_HAND).is(ModItems.WARHEADS.get(WarheadType.HE).get()), "the old warhead comes back");
        } finally {
            s.stop();
        }
    }

    /**
     * Covers three detonation paths: a contact fuze on a kamikaze flown by remote code, a
     * proximity fuze on an interceptor, and two wing attack runs.
     */
    @Test
    void j19_kamikazeContactProximityAndWingAttackRunDetonate() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            BlockPos pad = new BlockPos(3, 63, 0);
            ItemStack item = new ItemStack(ModItems.KAMIKAZE_DRONE.get());
            p.setItemInHand(InteractionHand.MAIN_HAND, item);
            // Placing from the item aims at the top face of the pad block, so the drone appears
            // standing on it.
            item.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pad).add(0, 0.5, 0), Direction.UP, pad, false)));
            KamikazeDroneEntity kamikaze = only(s, KamikazeDroneEntity.class);
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            // The code set on the drone is the same one the remote-control request uses, which
            // binds the player as pilot without riding.
            ClientPacketDistributor.sendToServer(new SetDroneCodePacket(kamikaze.getId(), "123456"));
            ClientPacketDistributor.sendToServer(new StartRemoteControlPacket("123456"));
            assertSame(p, kamikaze.getRacePilot());
            // Up for 12 ticks, then throttle cut: it falls back and the armed contact fuze fires on the floor.
            for (int i = 0; i < 300 && s.level().explosions().isEmpty(); i++) stick(s, kamikaze, i < 3 ? 0f : i < 12 ? 0.8f : 0f, i);
            // Index 0 is safe because the loop above stops at the first explosion.
            Level.Explosion blast = s.level().explosions().get(0);
            assertSame(kamikaze, blast.source());
            // The pad block is at y 63, so its top face at y 64 is where the floor hit happens.
            assertEquals(64.0, blast.y(), 0.5, "on the floor");
            assertTrue(particlesSentTo(p), "ExplosionParticlesPacket reaches the player");
            // Removal is checked only after 200 more ticks, not right after the blast.
            s.tick(200);
            assertTrue(kamikaze.isRemoved());

            ModularDroneEntity interceptor = place(s, "interceptor", null, new BlockPos(-3, 63, 0));
            assertEquals(WarheadType.PROXIMITY, interceptor.getWarhead());
            fly(p, interceptor);
            // Twenty-four ticks of climbing with no other entity near must not set the fuze off.
            for (int i = 0; i < 24; i++) stick(s, interceptor, i < 3 ? 0f : 0.6f, i);
            assertFalse(interceptor.isRemoved(), "nothing near yet");
            VillageDroneEntity mob = ModEntities.VILLAGE_DRONE.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
            // The mob is put 4.5 blocks above the craft, in the path it keeps climbing along.
            mob.setPos(interceptor.position().add(0, 4.5, 0));
            s.level().addFreshEntity(mob);
            for (int i = 24; i < 40 && !interceptor.isRemoved(); i++) stick(s, interceptor, 0.6f, i);
            assertTrue(interceptor.isRemoved(), "the proximity fuze fired");
            // Index 1 is used because the kamikaze's blast is entry 0.
            assertSame(interceptor, s.level().explosions().get(1).source());
            assertTrue(mob.getHealth() < mob.getMaxHealth());

            KamikazeWingEntity wing = ModEntities.PLANE_KAMIKAZE.get().create(s.level(), EntitySpawnReason.EVENT);
            // away from where the first blast's debris lands
            wing.beginAttackRun(new Vec3(0.5, 64, 35.5), new Vec3(0.5, 84, 15.5));
            s.level().addFreshEntity(wing);
            s.tick(10);
            assertTrue(wing.isRemoved());
            // The last entry is taken because earlier blasts stay in the list.
            Level.Explosion end = s.level().explosions().get(s.level().explosions().size() - 1);
            assertSame(wing, end.source());
            assertTrue(new Vec3(end.x(), end.y(), end.z()).distanceTo(new Vec3(0.5, 64, 35.5)) < 1.5, "at the run's target");

            // 22.4 blocks to a target in open air: the last step must not carry it past
            KamikazeWingEntity high = ModEntities.PLANE_KAMIKAZE.get().create(s.level(), EntitySpawnReason.EVENT);
            // The points differ by 10 in y and 20 in z, so the run covers sqrt(500), about 22.4
            // blocks.
            high.beginAttackRun(new Vec3(20.5, 74, 35.5), new Vec3(20.5, 84, 15.5));
            s.level().addFreshEntity(high);
            s.tick(10);
            Level.Explosion air = s.level().explosions().get(s.level().explosions().size() - 1);
            assertSame(high, air.source());
            assertTrue(new Vec3(air.x(), air.y(), air.z()).distanceTo(new Vec3(20.5, 74, 35.5)) < 1.5, "at the target in the air");
        } finally {
            s.stop();
        }
    }

    /**
     * Drops one charge from just above the ground and one from higher up, to show that a charge
     * only explodes once it has armed.
     */
    @Test
    void dropChargeIsADudBeforeItArmsAndBlastsAfter() {
        StandInLauncher.Session s = Host.start();
        try {
            // At y 64.3 the charge is 0.3 above the floor top, so it lands before it can arm.
            DropChargeEntity low = new DropChargeEntity(s.level(), 4.5, 64.3, 0.5);
            s.level().addFreshEntity(low);
            s.tick(5);
            assertTrue(low.isRemoved());
            assertTrue(s.level().explosions().isEmpty(), "an unarmed hit is a dud");
            // The search box spans x 4 to 5 and z 0 to 1 around the drop point, so it catches the
            // item it leaves behind.
            assertTrue(s.level().getEntitiesOfClass(ItemEntity.class, new AABB(4, 63, 0, 5, 66, 1)).stream()
                    .anyMatch(e -> e.getItem().is(ModItems.DROP_CHARGE.get())), "the dud drops back as an item");

            // From y 72 the fall is 8 blocks, long enough for the charge to arm.
            DropChargeEntity high = new DropChargeEntity(s.level(), -4.5, 72, 0.5);
            s.level().addFreshEntity(high);
            // Ticks one at a time, for at most 60 ticks, so the loop stops on the tick the charge
            // is removed.
            for (int i = 0; i < 60 && !high.isRemoved(); i++) s.tick(1);
            assertTrue(high.tickCount >= 8);
            Level.Explosion blast = s.level().explosions().get(0);
            assertEquals(WarheadType.DROP.blockPower(), blast.power(), 1e-6);
            // The blast is placed 0.1 above the floor's top face at y 64.
            assertEquals(64.1, blast.y(), 0.05, "put on the ground just below");
        } finally {
            s.stop();
        }
    }

    /**
     * Drives a ProximityFuze by hand, using a drop charge only as the carrying entity.
     */
    @Test
    void proximityFuzeArmsAfterTwentyAirborneTicksAndReachesItsRadius() {
        StandInLauncher.Session s = Host.start();
        try {
            DropChargeEntity craft = new DropChargeEntity(s.level(), 0.5, 80, 0.5);
            VillageDroneEntity mob = ModEntities.VILLAGE_DRONE.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
            mob.setPos(2.0, 80, 0.5);
            s.level().addFreshEntity(mob);
            ProximityFuze fuze = new ProximityFuze();
            // With the mob 1.5 blocks away, this first call still returns false, and it counts
            // toward arming.
            assertFalse(fuze.tick(craft, true, 2.75, e -> e == mob), "the pad");
            craft.setPos(0.5, 81.5, 0.5);
            mob.setPos(2.0, 81.5, 0.5);
            // This call plus the 18 loop calls and the next one make 20, so the fuze arms on the
            // twentieth call and can fire from the twenty-first.
            for (int i = 2; i < 20; i++) assertFalse(fuze.tick(craft, true, 2.75, e -> e == mob), "tick " + i);
            assertFalse(fuze.tick(craft, true, 2.75, e -> e == mob), "the arming tick");
            assertTrue(fuze.isArmed());
            assertTrue(fuze.tick(craft, true, 2.75, e -> e == mob));
            // Reach is the radius plus half of each entity's width, so this puts the mob's box 0.1
            // past the radius.
            mob.setPos(0.5 + 2.75 + craft.getBbWidth() / 2 + mob.getBbWidth() / 2 + 0.1, 81.5, 0.5);
            assertFalse(fuze.tick(craft, true, 2.75, e -> e == mob), "just out of reach");
            // Passing false, which the message calls power off, returns false and clears the armed
            // state.
            assertFalse(fuze.tick(craft, false, 2.75, e -> e == mob));
            assertFalse(fuze.isArmed(), "power off disarms");
        } finally {
            s.stop();
        }
    }

    /**
     * Checks how the BLOCK_BREAK, DEBRIS, MOB_DAMAGE and EXPLOSION_POWER rules shape a detonation.
     */
    @Test
    void detonationFollowsTheBlockDebrisMobAndPowerRules() {
        StandInLauncher.Session s = Host.start();
        try {
            // No breaking: every block the blast took is put back.
            ServerRule.BLOCK_BREAK.setLocal(0);
            ServerRule.DEBRIS.setLocal(0);
            WarheadDetonation.detonate(s.level(), null, new Vec3(4.5, 64, 0.5), WarheadType.HE);
            // The block under the blast point at (4, 63, 0) is still there with breaking off.
            assertFalse(s.level().getBlockState(new BlockPos(4, 63, 0)).isAir());
            ServerRule.BLOCK_BREAK.setLocal(100);
            WarheadDetonation.detonate(s.level(), null, new Vec3(4.5, 64, 0.5), WarheadType.HE);
            assertTrue(s.level().getBlockState(new BlockPos(4, 63, 0)).isAir());

            // Debris: the source block itself is lifted, and the entity set off beside it.
            ServerRule.DEBRIS.setLocal(100);
            BlockPos sand = new BlockPos(2, 80, 0);
            s.level().setBlock(sand, Blocks.SAND.defaultBlockState(), 3);
            KamikazeExplosionEffects.flingBlocks(s.level(), 0.5, 80.5, 0.5, 1.0f);
            FallingBlockEntity debris = only(s, FallingBlockEntity.class);
            assertTrue(debris.getBlockState().is(Blocks.SAND));
            assertTrue(s.level().getBlockState(sand).isAir(), "the source block is gone");
            // The falling block must start more than 0.6 from the sand block's centre and be
            // moving upward.
            assertTrue(debris.position().distanceTo(Vec3.atCenterOf(sand)) > 0.6, "flung from it");
            assertTrue(debris.getDeltaMovement().y > 0);

            // Mob damage: (6 + 7 power) x rule x mul, falling off to 0 at max(4, 1.6 power); power scales by rule / 4.
            ServerRule.MOB_DAMAGE.setLocal(2);
            // A rule value of 8 doubles power under the rule/4 scaling, and the mob 10 blocks away
            // sits just inside the 10.24 radius.
            ServerRule.EXPLOSION_POWER.setLocal(8);
            VillageDroneEntity mob = ModEntities.VILLAGE_DRONE.get().create(s.level(), EntitySpawnReason.SPAWN_ITEM_USE);
            mob.setPos(0.5, 80, 10.5);
            s.level().addFreshEntity(mob);
            // Clearing the log means the first delivered particles packet found below comes from
            // this detonation.
            NetworkRegistry.clearLog();
            WarheadDetonation.detonate(s.level(), null, new Vec3(0.5, 80, 0.5), WarheadType.PROXIMITY);
            // power 6.4, radius 10.24, distance 10: 50.8 x 2 x 2.8 x (1 - 10 / 10.24)
            assertEquals(mob.getMaxHealth() - 6.669f, mob.getHealth(), 0.01f);
            assertEquals(1.2f, s.level().explosions().get(s.level().explosions().size() - 1).power(), 1e-5f);
            ExplosionParticlesPacket sent = (ExplosionParticlesPacket) NetworkRegistry.sent().stream()
                    .filter(m -> m.payload() instanceof ExplosionParticlesPacket && m.delivered()).findFirst().orElseThrow().payload();
            // The particle spread is the scaled power times 0.8: 6.4 x 0.8 = 5.12.
            assertEquals(6.4f * 0.8f, sent.spread(), 1e-5f);

            ServerRule.MOB_DAMAGE.setLocal(0);
            // Resetting the hurt cooldown lets the second blast land, so an unchanged health
            // really comes from the rule of 0.
            mob.invulnerableTime = 0;
            float before = mob.getHealth();
            WarheadDetonation.detonate(s.level(), null, new Vec3(0.5, 80, 0.5), WarheadType.PROXIMITY);
            assertEquals(before, mob.getHealth(), "a rule of 0 turns mob damage off");
        } finally {
            // The rules are shared constants, so each one is set back to its default value before
            // the session stops.
            for (ServerRule rule : List.of(ServerRule.BLOCK_BREAK, ServerRule.DEBRIS, ServerRule.MOB_DAMAGE, ServerRule.EXPLOSION_POWER)) {
                rule.setLocal(rule.defaultValue());
            }
            s.stop();
        }
    }

    // ---- helpers ----

    static void stick(StandInLauncher.Session s, DroneEntity drone, float throttle, int seq) {
        // Each call sends one controller packet with the given throttle and sequence number, then
        // advances the level by one tick.
        ClientPacketDistributor.sendToServer(new ControllerPacket(drone.getId(), throttle, 0, 0, 0, true, false, seq));
        s.tick(1);
    }

    static boolean particlesSentTo(ServerPlayer p) {
        // Counts only packets delivered to this player, not ones that were merely queued.
        return NetworkRegistry.sent().stream().anyMatch(m -> m.payload() instanceof ExplosionParticlesPacket
                && m.player() == p && m.delivered());
    }

    /** Places a preset drone (its module swapped when one is given) from its item on a block. */
    static ModularDroneEntity place(StandInLauncher.Session s, String preset, ComponentStats module, BlockPos on) {
        // The preset is found by its position in DronePresetSpecs.ALL, which assumes
        // DronePresets.all() lists the items in the same order; an unknown id gives -1 and get
        // throws.
        int index = DronePresetSpecs.ALL.stream().map(DronePresetSpecs.Build::id).toList().indexOf(preset);
        ItemStack stack = DronePresets.all().get(index);
        if (module != null) {
            // The module swap rewrites the Assembly tag inside the item's custom data before the
            // drone is placed, so the placed drone carries the new module.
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
        // The drone is looked up in the block space above the pad, and the first match is taken.
        return s.level().getEntitiesOfClass(ModularDroneEntity.class, new AABB(on.above())).get(0);
    }

    static void use(Player p, net.minecraft.world.entity.Entity e, boolean sneaking) {
        // Sneaking is set only for this one interaction and cleared afterwards, so later uses do
        // not count as sneaking.
        p.setShiftKeyDown(sneaking);
        p.interactOn(e, InteractionHand.MAIN_HAND, e.position());
        p.setShiftKeyDown(false);
    }

    /** Transmitter in hand, goggles on: using the drone seats the player as its pilot. */
    static void fly(ServerPlayer p, DroneEntity drone) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
        use(p, drone, false);
        // Fails at once if using the drone did not make this player its pilot.
        assertSame(p, drone.getRacePilot());
    }

    static <T extends net.minecraft.world.entity.Entity> T only(StandInLauncher.Session s, Class<T> type) {
        // Only entities inside the box from -20 to 20 on x and z, and 50 to 90 on y, are counted;
        // the test fails unless exactly one is found.
        List<T> found = s.level().getEntitiesOfClass(type, new AABB(-20, 50, -20, 20, 90, 20));
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    static String lastOverlay(Player p) {
        List<Player.ReceivedMessage> all = p.getReceivedMessages();
        // Returns the translation key of the most recent message; the cast fails if that message
        // is not translatable text.
        return ((TranslatableContents) all.get(all.size() - 1).text().getContents()).getKey();
    }
}
