/*
 * Exercises the planes end to end: placing and picking up every plane item, mounting and flying
 * with controller packets, dismounting with Shift or a dismount packet, orbiting, streaming the
 * chunks around a target, strikes from scouts, carriers and modular planes, and the range,
 * cooldown and input checks on those commands. place finds the new entity by comparing the level's
 * entity lists before and after, mounted adds a transmitter and goggles and boards the plane, and
 * fly sends level control frames. streamTickets, ticketNear and savedAndLoaded inspect chunk
 * tickets and persistence. Each test starts its own session and stops it in finally.
 */
package org.zenremex.fpv.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.assembly.DroneAssembly;
import org.zenremex.fpv.assembly.DronePresets;
import org.zenremex.fpv.assembly.ModularPlaneEntity;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.network.DroneDismountPacket;
import org.zenremex.fpv.network.PlaneControllerPacket;
import org.zenremex.fpv.network.PlaneOrbitPacket;
import org.zenremex.fpv.network.PlaneStrikePacket;
import org.zenremex.fpv.network.PlaneTargetStreamPacket;

/** J15-J16: planes placed, flown, left and picked up; orbit, target streaming, strikes and releases. */
class PlaneJobsTest {
    /** Uses {@code stack} on the top of the floor block at the origin, as the host does for a right click. */
    static Entity place(StandInLauncher.Session s, ItemStack stack) {
        ServerPlayer p = s.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Unlike the drone helper, the hit point is the centre of the floor block, not its top
        // face.
        BlockPos floor = new BlockPos(0, 63, 0);
        // Takes a snapshot first, so the new entity is whichever one was not there before,
        // whatever its class.
        List<Entity> before = entities(s);
        stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        // If nothing new appeared, orElseThrow fails the test; if several appeared, the first one
        // found is returned.
        return entities(s).stream().filter(e -> !before.contains(e)).findFirst().orElseThrow();
    }

    static List<Entity> entities(StandInLauncher.Session s) {
        // Copies the level's entities into a list, so the snapshot stays as it was while entities
        // are added later.
        List<Entity> out = new java.util.ArrayList<>();
        s.level().getAllEntities().forEach(out::add);
        return out;
    }

    /** Places a plane from {@code stack} and mounts the player with transmitter and goggles. */
    static <T extends PlaneEntity> T mounted(StandInLauncher.Session s, ItemStack stack, Class<T> type) {
        // The cast throws if the placed entity is not of the requested plane class.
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
            // Ten plane items are each placed, checked and knocked back into the inventory in
            // turn.
            for (DeferredHolder<Item, Item> item : List.of(ModItems.PLANE, ModItems.PLANE_SCOUT, ModItems.PLANE_KAMIKAZE,
                    ModItems.PLANE_DELTA, ModItems.PLANE_GLIDER, ModItems.PLANE_CARGO, ModItems.PLANE_CARRIER,
                    ModItems.PLANE_LOITER, ModItems.PLANE_LONGRANGE, ModItems.PLANE_INTERCEPTOR)) {
                ItemStack stack = new ItemStack(item.get());
                Entity plane = place(s, stack);
                assertInstanceOf(PlaneEntity.class, plane, item.getId().toString());
                // Placement centres the plane on the block and lifts it to y 64.5, half a block
                // above the floor top.
                assertEquals(new Vec3(0.5, 64.5, 0.5), plane.position(), "on top of the solid floor, with clearance");
                assertTrue(stack.isEmpty(), "placing uses the item up");
                // The inventory is cleared so that slot 0 can only hold the item the hit returns.
                p.getInventory().clearContent();
                p.attack(plane);
                assertTrue(plane.isRemoved());
                assertTrue(p.getInventory().getItem(0).is(item.get()), "hitting it gives " + item.getId() + " back");
            }

            // The first preset built on the modular plane item; it is copied so the preset itself
            // is not used up.
            ItemStack built = DronePresets.all().stream().filter(st -> st.is(ModItems.MODULAR_PLANE.get())).findFirst().orElseThrow();
            ModularPlaneEntity modular = mounted(s, built.copy(), ModularPlaneEntity.class);
            assertTrue(modular.isFlightReady(), "the preset's assembly came with the item");
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(modular.getId()));
            assertFalse(modular.hasPassenger(p));

            PlaneEntity plane = mounted(s, new ItemStack(ModItems.PLANE.get()), PlaneEntity.class);
            assertTrue(p.isInvisible(), "the pilot's body is hidden while flying");
            Vec3 start = plane.position();
            for (int i = 0; i < 30; i++) {
                // Full throttle with the arm flag on for 30 ticks, which must carry the plane more
                // than 15 blocks along +Z and off the ground.
                ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 1f, 0f, 0f, 0f, true));
                s.tick(1);
            }
            assertTrue(plane.isArmed());
            assertTrue(plane.getZ() - start.z > 15, "flown forward along +Z: " + plane.position());
            assertTrue(plane.getY() > 64, "airborne: " + plane.position());

            // Holding Shift through the client's key mapping, with two ticks to act on it, ends
            // the flight without any dismount packet from the test.
            KeyMapping.set(Minecraft.getInstance().options.keyShift.getKey(), true); // Shift on the client
            s.tick(2);
            assertFalse(plane.hasPassenger(p));
            assertFalse(p.isInvisible());
            // The pilot returns to the block centre at floor height, where they stood when they
            // boarded.
            assertTrue(p.position().distanceTo(new Vec3(0.5, 64, 0.5)) < 1e-6, "home where the flight began: " + p.position());
        } finally {
            // Releases Shift even if an assertion failed, so later tests do not start with Shift
            // held.
            KeyMapping.set(Minecraft.getInstance().options.keyShift.getKey(), false);
            s.stop();
        }
    }

    /** Hand-launches the mounted plane and flies it level for {@code ticks}. */
    static void fly(StandInLauncher.Session s, PlaneEntity plane, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Level flight at 80 percent throttle with the arm flag on, which also hand-launches a
            // plane still on the ground.
            ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 0.8f, 0f, 0f, 0f, true));
            s.tick(1);
        }
    }

    static long streamTickets(StandInLauncher.Session s) {
        // Counts only tickets of radius 1, which the target-stream checks below treat as the
        // per-chunk load tickets.
        return s.level().getChunkSource().tickets().stream().filter(t -> t.radius() == 1).count();
    }

    /** Saves an entity, unloads it as the game does with its chunk (no remove()), and loads it again. */
    static Entity savedAndLoaded(Entity e) {
        // Writes the entity's data, marks it unloaded to its chunk rather than removed, and builds
        // a new entity of the same type from that data with the LOAD spawn reason.
        ValueOutput saved = new ValueOutput();
        e.saveWithoutId(saved);
        e.setRemoved(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        Entity loaded = e.getType().create(e.level(), EntitySpawnReason.LOAD);
        loaded.load(new ValueInput(saved.tag()));
        return loaded;
    }

    static boolean ticketNear(StandInLauncher.Session s, Vec3 point) {
        // A ticket counts as near when its chunk is at most 8 chunks from the point's chunk on
        // both axes; a point 2000 blocks away is about 125 chunks off.
        ChunkPos c = new ChunkPos(BlockPos.containing(point));
        return s.level().getChunkSource().tickets().stream()
                .anyMatch(t -> Math.max(Math.abs(t.pos().x() - c.x()), Math.abs(t.pos().z() - c.z())) <= 8);
    }

    @Test
    void j16_orbitStreamStrikeAndReleaseButNotBeyond1024Blocks() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            ScoutPlaneEntity scout = mounted(s, new ItemStack(ModItems.PLANE_SCOUT.get()), ScoutPlaneEntity.class);
            fly(s, scout, 10);
            // The orbit centre is 30 blocks east of the plane; with radius 10, the plane settles
            // at a distance of about 13, within 2.
            Vec3 center = scout.position().add(30, 0, 0);
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), true, center.x, center.y, center.z, 10));
            s.tick(300);
            assertTrue(scout.isOrbiting());
            double r = Math.hypot(scout.getX() - center.x, scout.getZ() - center.z);
            assertEquals(13, r, 2, "circles at the radius plus its margin");

            // A point 2000 blocks out is beyond the 1024-block limit, so the orbit, the stream and
            // the strike sent to it must all be refused.
            Vec3 far = new Vec3(scout.getX() + 2000, 64, scout.getZ());
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), true, far.x, far.y, far.z, 10));
            ClientPacketDistributor.sendToServer(new PlaneTargetStreamPacket(scout.getId(), true, far.x, far.y, far.z));
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), far.x, far.y, far.z));
            s.tick(2);
            assertEquals(13, Math.hypot(scout.getX() - center.x, scout.getZ() - center.z), 2, "the far orbit is refused");
            assertFalse(ticketNear(s, far), "no chunks held 2000 blocks away");
            assertTrue(entities(s).stream().noneMatch(e -> e instanceof KamikazeWingEntity), "no strike that far");

            // A target 500 blocks away is within range, so streaming must keep its chunks ticking.
            Vec3 target = new Vec3(scout.getX() + 500, 64, scout.getZ());
            ClientPacketDistributor.sendToServer(new PlaneTargetStreamPacket(scout.getId(), true, target.x, target.y, target.z));
            s.tick(1);
            assertTrue(ticketNear(s, target), "the target's chunks are kept ticking");
            // After 31 ticks some chunks still hold load tickets; after 71, every chunk has been
            // loaded and sent, and its load ticket is gone.
            s.tick(30);
            assertTrue(streamTickets(s) > 0, "chunks not yet loaded get a load ticket");
            s.tick(40);
            assertEquals(0, streamTickets(s), "once loaded and sent, each chunk's load ticket is released");
            ClientPacketDistributor.sendToServer(new PlaneTargetStreamPacket(scout.getId(), false, 0, 0, 0));
            s.tick(1);
            assertFalse(ticketNear(s, target), "clearing the target releases its tickets");

            // approach is the horizontal unit vector from the plane to the target, because
            // multiply(1,0,1) drops the height difference.
            Vec3 approach = target.subtract(scout.position()).multiply(1, 0, 1).normalize();
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), target.x, target.y, target.z));
            List<KamikazeWingEntity> wings = entities(s).stream().filter(e -> e instanceof KamikazeWingEntity)
                    .map(e -> (KamikazeWingEntity) e).toList();
            assertEquals(1, wings.size());
            assertTrue(wings.get(0).isAttackRun());
            // The wing starts 200 blocks back along the approach and 200 up; for a target 500
            // blocks east at y 64, that is 300 blocks east of the plane at y 264.
            assertTrue(target.subtract(approach.scale(200)).add(0, 200, 0).distanceTo(wings.get(0).position()) < 1e-6,
                    "200 back along the approach and 200 up");
            // A second strike sent at once adds no new wing because of the strike cooldown.
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), target.x, target.y, target.z));
            assertEquals(1, entities(s).stream().filter(e -> e instanceof KamikazeWingEntity).count(), "strike cooldown");
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(scout.getId()));
            // The wing is saved in the middle of its run and loaded again, and once the loaded
            // copy is discarded, no forced chunks may remain.
            KamikazeWingEntity resumed = (KamikazeWingEntity) savedAndLoaded(wings.get(0));
            assertTrue(resumed.isAttackRun(), "a run saved mid-flight goes on after loading");
            resumed.discard();
            assertTrue(s.level().getForcedChunks().isEmpty(), "and then releases the chunks it forced");

            CarrierPlaneEntity carrier = mounted(s, new ItemStack(ModItems.PLANE_CARRIER.get()), CarrierPlaneEntity.class);
            // Hardpoint 2 holds two drop charges and hardpoint 4 holds one; a strike takes one
            // from hardpoint 2 only, leaving both at one.
            carrier.hardpoints().setItem(2, new ItemStack(ModItems.DROP_CHARGE.get(), 2));
            carrier.hardpoints().setItem(4, new ItemStack(ModItems.DROP_CHARGE.get(), 1));
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(carrier.getId(), 0.5, 64, 40));
            assertEquals(1, carrier.hardpoints().getItem(2).getCount(), "the lowest loaded hardpoint goes first");
            assertEquals(1, carrier.hardpoints().getItem(4).getCount());
            assertTrue(entities(s).stream().anyMatch(e -> e instanceof KamikazeDroneEntity k && k.isAttackRun()));
            assertEquals("msg.fpv.carrier_release_drone", lastOverlay(p));
            // A second release sent at once leaves both counts unchanged, and the last message the
            // pilot received is the carrier_empty key.
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(carrier.getId(), 0.5, 64, 40));
            assertEquals(1, carrier.hardpoints().getItem(2).getCount(), "release cooldown");
            assertEquals("msg.fpv.carrier_empty", lastOverlay(p));
            // A kamikaze made directly, 26 blocks above the floor, with one tick of its attack run
            // before the save and load, so the run is already under way when saved.
            KamikazeDroneEntity dive = ModEntities.KAMIKAZE.get().create(s.level(), EntitySpawnReason.EVENT);
            dive.setPos(0.5, 90, 0.5);
            s.level().addFreshEntity(dive);
            dive.beginAttackRun(new Vec3(200.5, 64, 0.5));
            s.tick(1);
            dive = (KamikazeDroneEntity) savedAndLoaded(dive);
            assertTrue(dive.isAttackRun());
            dive.discard();
            assertTrue(s.level().getForcedChunks().isEmpty());
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(carrier.getId()));

            // Picks the first modular plane preset whose stored assembly has at least one bay.
            ItemStack spotter = DronePresets.all().stream().filter(st -> st.is(ModItems.MODULAR_PLANE.get()))
                    .filter(st -> DroneAssembly.load(st.get(DataComponents.CUSTOM_DATA).copyTag().getCompoundOrEmpty("Assembly")).bayCount() > 0)
                    .findFirst().orElseThrow();
            ModularPlaneEntity modular = mounted(s, spotter.copy(), ModularPlaneEntity.class);
            // The card count of the first bay slot is read before the strike, so exactly one card
            // must be gone afterwards.
            int cards = modular.getAssembly().bay[0].getCount();
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(modular.getId(), 0.5, 64, 40));
            assertEquals(cards - 1, modular.getAssembly().bay[0].getCount(), "one card of the first bay slot released");
            assertTrue(lastOverlay(p).startsWith("msg.fpv.carrier_release_"));
        } finally {
            s.stop();
        }
    }

    @Test
    void mountingNeedsTransmitterGogglesAndAReadyAirframe_andOnlyOthersKnockAPlaneDown() {
        StandInLauncher.Session s = Host.start();
        try {
            ServerPlayer p = s.player();
            PlaneEntity plane = (PlaneEntity) place(s, new ItemStack(ModItems.PLANE.get()));
            // With an empty hand the pilot is told a transmitter is needed; with a transmitter but
            // no goggles, the goggles message follows and there is still no seat.
            p.interactOn(plane, InteractionHand.MAIN_HAND, plane.position());
            assertEquals("msg.fpv.need_transmitter", lastOverlay(p));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            p.interactOn(plane, InteractionHand.MAIN_HAND, plane.position());
            assertEquals("msg.fpv.need_goggles", lastOverlay(p));
            assertFalse(plane.hasPassenger(p));

            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.FPV_GOGGLES.get()));
            // A bare modular plane item carries no assembly; place puts that item in the main
            // hand, so the transmitter has to be given again before mounting.
            Entity bare = place(s, new ItemStack(ModItems.MODULAR_PLANE.get()));
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RC_TRANSMITTER.get()));
            p.interactOn(bare, InteractionHand.MAIN_HAND, bare.position());
            assertEquals("msg.fpv.airframe_incomplete", lastOverlay(p));
            assertFalse(bare.hasPassenger(p));

            p.interactOn(plane, InteractionHand.MAIN_HAND, plane.position());
            assertTrue(plane.hasPassenger(p));
            // The seated pilot's own hit leaves the plane in place.
            p.attack(plane);
            assertFalse(plane.isRemoved(), "the pilot cannot knock down their own plane");
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(plane.getId()));

            // Explosion damage removes the plane and drops nothing, while a generic hit removes
            // the bare airframe and drops its item; a tick passes before the drops are collected.
            plane.hurtServer(s.level(), p.damageSources().explosion(null, null), 5);
            assertTrue(plane.isRemoved());
            bare.hurtServer(s.level(), p.damageSources().generic(), 5);
            assertTrue(bare.isRemoved());
            s.tick(1);
            List<ItemStack> dropped = entities(s).stream().filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity)
                    .map(e -> ((net.minecraft.world.entity.item.ItemEntity) e).getItem()).toList();
            assertEquals(1, dropped.size(), "an explosion leaves nothing, another hit drops the craft");
            assertTrue(dropped.get(0).is(ModItems.MODULAR_PLANE.get()));
        } finally {
            s.stop();
        }
    }

    @Test
    void handLaunchNeedsThrottleWhenArmedAndLiftHoldsOnlyAboveStall() {
        StandInLauncher.Session s = Host.start();
        try {
            PlaneEntity plane = mounted(s, new ItemStack(ModItems.PLANE.get()), PlaneEntity.class);
            // Armed at 5 percent throttle, the plane moves less than 0.05 sideways in five ticks,
            // so there is no launch.
            ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 0.05f, 0f, 0f, 0f, true));
            s.tick(5);
            assertTrue(plane.getDeltaMovement().horizontalDistance() < 0.05, "armed at 5% throttle: no launch");
            // Idle throttle with the arm flag off disarms the plane on the ground before the
            // half-throttle launch below.
            ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 0f, 0f, 0f, 0f, false));
            s.tick(2);
            assertFalse(plane.isArmed(), "landed at idle disarms");
            // Arming at half throttle throws the plane forward faster than 0.5 along +Z within one
            // tick.
            ClientPacketDistributor.sendToServer(new PlaneControllerPacket(plane.getId(), 0.5f, 0f, 0f, 0f, true));
            s.tick(1);
            assertTrue(plane.getDeltaMovement().z > 0.5, "arming at half throttle throws it: " + plane.getDeltaMovement());
            ClientPacketDistributor.sendToServer(new DroneDismountPacket(plane.getId()));

            // Two unpiloted planes at y 200, 40 blocks apart and far above the floor, one moving
            // at 1.2 and one at 0.1 along +Z; after 20 ticks the fast one has lost less than 1.5
            // blocks of height and the slow one more than 4.5.
            PlaneEntity fast = ModEntities.PLANE.get().create(s.level(), net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
            PlaneEntity slow = ModEntities.PLANE.get().create(s.level(), net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
            fast.setPos(0.5, 200, 0.5);
            slow.setPos(40.5, 200, 0.5);
            fast.setDeltaMovement(0, 0, 1.2);
            slow.setDeltaMovement(0, 0, 0.1);
            s.level().addFreshEntity(fast);
            s.level().addFreshEntity(slow);
            s.tick(20);
            assertTrue(200 - fast.getY() < 1.5, "above stall the wings carry it: " + fast.getY());
            assertTrue(200 - slow.getY() > 4.5, "below stall it all but falls: " + slow.getY());
        } finally {
            s.stop();
        }
    }

    @Test
    void commandsRefuseBadRadiiAndNonFinitePointsAndStrikesWaitOutTheCooldown() {
        StandInLauncher.Session s = Host.start();
        try {
            ScoutPlaneEntity scout = mounted(s, new ItemStack(ModItems.PLANE_SCOUT.get()), ScoutPlaneEntity.class);
            fly(s, scout, 5);
            Vec3 c = scout.position().add(20, 0, 0);
            // A radius of 1025 is one over the limit and a NaN x is not finite, so neither starts
            // an orbit.
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), true, c.x, c.y, c.z, 1025));
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), true, Double.NaN, c.y, c.z, 10));
            assertFalse(scout.isOrbiting());
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), true, c.x, c.y, c.z, 0));
            assertTrue(scout.isOrbiting(), "a radius of 0 passes");
            ClientPacketDistributor.sendToServer(new PlaneOrbitPacket(scout.getId(), false, Double.NaN, 0, 0, -1));
            assertFalse(scout.isOrbiting(), "stopping ignores the numbers");

            // An infinite y is dropped, while the finite point that follows starts a strike and
            // with it the 200-tick cooldown.
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), c.x, Double.POSITIVE_INFINITY, c.z));
            assertEquals(0, wings(s), "an infinite point is dropped");
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), c.x, c.y, c.z));
            assertEquals(1, wings(s));
            // The wing is discarded so that the count restarts from zero for the cooldown check.
            entities(s).stream().filter(e -> e instanceof KamikazeWingEntity).forEach(Entity::discard);
            // 199 ticks after the first strike the next one is still refused; one more tick makes
            // 200, and it is allowed.
            s.tick(199);
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), c.x, c.y, c.z));
            assertEquals(0, wings(s), "one strike in 200 ticks");
            s.tick(1);
            ClientPacketDistributor.sendToServer(new PlaneStrikePacket(scout.getId(), c.x, c.y, c.z));
            assertEquals(1, wings(s));
        } finally {
            s.stop();
        }
    }

    static long wings(StandInLauncher.Session s) {
        // Discarded wings are left out, so a removed entity still in the list does not count.
        return entities(s).stream().filter(e -> e instanceof KamikazeWingEntity && !e.isRemoved()).count();
    }

    static String lastOverlay(ServerPlayer p) {
        // Reads the key of the last message the player received; get(size - 1) throws when there
        // are none, and the cast throws if that message is not translatable.
        var messages = p.getReceivedMessages();
        Object contents = messages.get(messages.size() - 1).text().getContents();
        return ((net.minecraft.network.chat.contents.TranslatableContents) contents).getKey();
    }
}
