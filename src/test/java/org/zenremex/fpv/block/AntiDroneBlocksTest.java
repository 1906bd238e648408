/*
 * Drives the drone detector, jammer, guard station and drone nest through the calls a click would
 * make. It then checks their block state, redstone output, sounds, chat messages and spawned
 * drones after the session has run some ticks. Each test starts a session with Host.start(),
 * builds blocks with place or setBlock, and stops the session in a finally block, so a failed
 * assertion still shuts it down. Player drones come from placing the racing drone item through
 * drone, extra players join through join, and LEVER powers a jammer from a neighbouring block.
 * TeamPlayer lets a test set a player's team by assigning a field rather than going through the
 * scoreboard.
 */
package org.zenremex.fpv.block;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

import org.zenremex.fpv.Host;
import org.zenremex.fpv.block.entity.DroneJammerBlockEntity;
import org.zenremex.fpv.block.entity.GuardStationBlockEntity;
import org.zenremex.fpv.component.RadioChannel;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.entity.DroneMode;
import org.zenremex.fpv.entity.HostileDroneEntity;
import org.zenremex.fpv.entity.NpcDroneEntity;
import org.zenremex.fpv.entity.PatrolDroneEntity;
import org.zenremex.fpv.flight.RadioFailsafe;
import org.zenremex.fpv.item.BatteryCharge;
import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.menu.GuardStationMenu;
import org.zenremex.fpv.network.ControllerPacket;
import org.zenremex.fpv.sound.ModSounds;

/** J20-J23: drone detector, jammer, guard station and drone nest placed and used by players. */
public class AntiDroneBlocksTest {
    /**
     * Places the new player at (0.5, 64, 4.5), a few blocks from the origin where the tests put
     * their blocks, before the player list adds it. That makes it a joined player that can own
     * drones and receive messages. Returns the TeamPlayer so a test can set its team field.
     */
    public static TeamPlayer join(StandInLauncher.Session s, String name) {
        TeamPlayer p = new TeamPlayer(s, name);
        p.setPos(0.5, 64, 4.5);
        s.server().getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** A player whose scoreboard team the test sets. */
    public static final class TeamPlayer extends ServerPlayer {
        /**
         * Null until a test assigns it. getTeam returns it as is, so reassigning it changes the
         * player's team at once; the detector test does this mid-run to turn a teammate into an
         * outsider.
         */
        Team team;

        TeamPlayer(StandInLauncher.Session s, String name) {
            // The profile UUID is name-based through nameUUIDFromBytes, so the same name always
            // gives the same UUID.
            super(s.server(), s.level(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        }

        /**
         * Any caller of getTeam on this player sees the field, with no scoreboard entry behind it.
         */
        @Override
        public Team getTeam() {
            return team;
        }
    }

    /** The player uses the item on the top face of the block below {@code at}, as the host does for a click. */
    public static void place(ServerPlayer player, ItemLike item, BlockPos at) {
        // The fresh stack goes into the main hand first, because the UseOnContext built from
        // player and hand reads the held stack from there.
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos below = at.below();
        // The hit lands on the centre of the lower block's top face. For at = (0, 64, 0), below is
        // (0, 63, 0) and the hit point is (0.5, 64.0, 0.5) with face UP, so what the item places
        // ends up at at.
        item.asItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false)));
    }

    /** A lever left on: a full redstone signal on every side. */
    static final Block LEVER = new Block(BlockBehaviour.Properties.of().setId(Identifier.fromNamespaceAndPath("test", "lever"))) {
        // Reporting itself as a signal source lets neighbouring blocks read its power through
        // getSignal.
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            // Full strength for every state and direction, so the block stays on for as long as it
            // is in the world; removing it is the only way to turn it off.
            return 15;
        }
    };

    /**
     * Clears the main hand first so the call is an empty-hand use of the block at pos, with the
     * hit at the block's centre facing UP. Used to open menus, cycle a jammer channel and ask a
     * nest for its status.
     */
    static void use(ServerPlayer player, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.level().getBlockState(pos).useWithoutItem(player.level(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The pilot's client sends one frame of sticks (throttle down, arm held) through the loopback. */
    public static void fly(StandInLauncher.Session s, DroneEntity drone, int ticks) {
        // Each iteration sends one ControllerPacket and then runs one tick, so the server handles
        // each frame in its own tick. The loop index goes in the packet's last field; ticks = 30
        // means 30 packets over 30 ticks.
        for (int i = 0; i < ticks; i++) {
            ClientPacketDistributor.sendToServer(new ControllerPacket(drone.getId(), 0f, 0f, 0f, 0f, true, false, i));
            s.tick(1);
        }
    }

    /**
     * Places the racing drone item on the block under at, then returns the first DroneEntity in
     * at's block box grown by one block on every side. get(0) throws if nothing spawned. Callers
     * keep their drones more than a block apart, so the lookup finds the one just placed.
     */
    public static DroneEntity drone(ServerPlayer owner, BlockPos at) {
        place(owner, ModItems.RACING_DRONE.get(), at);
        return owner.level().getEntitiesOfClass(DroneEntity.class, new AABB(at).inflate(1)).get(0);
    }

    /**
     * Counts every recorded played sound that is the detector alert, compared by identity with the
     * registered sound, so j20 can tell one alert from a repeated one.
     */
    static long alerts(StandInLauncher.Session s) {
        return s.level().playedSounds().stream().filter(p -> p.sound() == ModSounds.DETECTOR_ALERT.get()).count();
    }

    @Test
    void j20_detectorSignalsAnotherPlayersDroneOnce() {
        StandInLauncher.Session s = Host.start();
        try {
            BlockPos pos = new BlockPos(0, 64, 0);
            place(s.player(), ModBlocks.DRONE_DETECTOR.get(), pos);
            assertTrue(s.level().getBlockState(pos).is(ModBlocks.DRONE_DETECTOR.get()));
            // The default player owns both the detector and this drone, so after 20 ticks the
            // detector must stay off with no signal.
            drone(s.player(), new BlockPos(3, 64, 3));
            s.tick(20);
            assertFalse(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED), "the owner's own drone");
            assertEquals(0, s.level().getSignal(pos, Direction.UP));

            ServerPlayer other = join(s, "Other");
            DroneEntity enemy = drone(other, new BlockPos(-3, 64, 3));
            s.tick(20);
            assertTrue(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED));
            assertEquals(15, s.level().getSignal(pos, Direction.UP));
            assertEquals(1, alerts(s));
            // Forty more ticks with the enemy drone still in range must not add a second alert.
            s.tick(40);
            assertEquals(1, alerts(s), "the alert plays once");

            // Removing the enemy drone outright must drop the detector back to no signal within 20
            // ticks.
            enemy.discard();
            s.tick(20);
            assertFalse(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED));
            assertEquals(0, s.level().getSignal(pos, Direction.UP));
        } finally {
            s.stop();
        }
    }

    @Test
    void j21_poweredJammerCutsAnEnemyDronesLinkAndUseCyclesTheChannel() {
        StandInLauncher.Session s = Host.start();
        try {
            // The jammer belongs to Owner while the default player flies the drone, so the drone
            // is foreign to the jammer.
            ServerPlayer owner = join(s, "Owner");
            BlockPos pos = new BlockPos(0, 64, 0);
            place(owner, ModBlocks.DRONE_JAMMER.get(), pos);
            DroneEntity drone = drone(s.player(), new BlockPos(3, 64, 3));
            // The default player must be riding the drone, as asserted, before fly sends it
            // controller frames.
            assertTrue(s.player().startRiding(drone));
            fly(s, drone, 30);
            assertFalse(s.level().getBlockState(pos).getValue(DroneJammerBlock.POWERED));
            assertEquals(RadioFailsafe.State.ARMED, drone.getRadioState(), "an unpowered jammer does nothing");
            // RSSI after 30 unjammed ticks is the baseline the jammed reading is compared against.
            float clear = drone.getRssi();

            // Flag 3 both notifies neighbours and sends the change to clients. POWERED is asserted
            // with no tick in between, so the jammer reacts to the neighbour update itself.
            s.level().setBlock(pos.relative(Direction.EAST), LEVER.defaultBlockState(), 3);
            assertTrue(s.level().getBlockState(pos).getValue(DroneJammerBlock.POWERED));
            fly(s, drone, 30);
            assertNotEquals(RadioFailsafe.State.ARMED, drone.getRadioState(), "jammed packets are lost");
            // Jammed RSSI must fall more than 0.5 below the clear value; the failure message
            // prints both readings.
            assertTrue(drone.getRssi() < clear - 0.5f, drone.getRssi() + " vs " + clear);

            s.level().removeBlock(pos.relative(Direction.EAST), false);
            assertFalse(s.level().getBlockState(pos).getValue(DroneJammerBlock.POWERED));

            // The lever is gone, so this use happens unpowered, and one use takes the channel to
            // 1.
            use(owner, pos);
            DroneJammerBlockEntity be = (DroneJammerBlockEntity) s.level().getBlockEntity(pos);
            assertEquals(1, be.channel());
            // The owner's newest chat message must equal RadioChannel.name(1), the channel just
            // selected.
            Component told = owner.getReceivedMessages().get(owner.getReceivedMessages().size() - 1).text();
            assertEquals(RadioChannel.name(1), told);
        } finally {
            s.stop();
        }
    }

    @Test
    void j22_guardStationLaunchesForItsOwnerRecallsALowDroneAndChargesIt() {
        StandInLauncher.Session s = Host.start();
        try {
            BlockPos pos = new BlockPos(0, 64, 0);
            place(s.player(), ModBlocks.GUARD_STATION.get(), pos);
            // An empty-hand use by the placer opens the station's menu, asserted to be a
            // GuardStationMenu.
            use(s.player(), pos);
            GuardStationMenu menu = assertInstanceOf(GuardStationMenu.class, s.player().containerMenu);
            s.player().getInventory().setItem(0, new ItemStack(ModItems.RACING_DRONE.get()));
            // A quick-move click on menu slot 31 must carry the drone from inventory slot 0 into
            // station slot 0, as the assertion below checks.
            menu.clicked(31, 0, ClickType.QUICK_MOVE, s.player());
            s.player().closeContainer();
            GuardStationBlockEntity be = (GuardStationBlockEntity) s.level().getBlockEntity(pos);
            assertTrue(be.getItem(0).is(ModItems.RACING_DRONE.get()));

            BlockPos orphan = new BlockPos(-6, 64, -6);
            // Placed with setBlock rather than by a player, so this station has no owner; its
            // drone is put straight into slot 0.
            s.level().setBlock(orphan, ModBlocks.GUARD_STATION.get().defaultBlockState(), 3);
            GuardStationBlockEntity unowned = (GuardStationBlockEntity) s.level().getBlockEntity(orphan);
            unowned.setItem(0, new ItemStack(ModItems.RACING_DRONE.get()));

            // After 21 ticks the owned station has launched its drone and emptied slot 0, while
            // the unowned one still holds its drone. The launched drone is the first within four
            // blocks and must be in PATROL mode.
            s.tick(21);
            assertFalse(unowned.getItem(0).isEmpty(), "without an owner nothing launches");
            assertTrue(be.getItem(0).isEmpty());
            DroneEntity drone = s.level().getEntitiesOfClass(DroneEntity.class, new AABB(pos).inflate(4)).get(0);
            assertEquals(DroneMode.PATROL, drone.getAutoMode());
            // a drone put in while slot 0's drone is out goes to a free slot, so its docking deletes nothing
            use(s.player(), pos);
            s.player().getInventory().setItem(0, new ItemStack(ModItems.RACING_DRONE.get()));
            s.player().containerMenu.clicked(31, 0, ClickType.QUICK_MOVE, s.player());
            s.player().closeContainer();
            assertTrue(be.getItem(0).isEmpty() && be.getItem(1).is(ModItems.RACING_DRONE.get()), "the flying drone keeps its slot");
            drone.battery.charge(-0.7f); // flown down to about 0.3, above the recall mark
            s.tick(60);
            // Sixty ticks at about 0.3 must leave the drone alive with more than 0.22, so it has
            // not been recalled and docked.
            assertTrue(drone.isAlive() && drone.batteryCharge() > 0.22f, "keeps patrolling at " + drone.batteryCharge());

            // The further 0.1 takes the battery from about 0.3 to about 0.2.
            drone.battery.charge(-0.1f); // below the recall mark
            s.tick(200);
            // Within 200 ticks the recalled drone is removed from the world and is back as an item
            // in slot 0, its own slot.
            assertTrue(drone.isRemoved(), "the recalled drone docked");
            ItemStack docked = be.getItem(0);
            assertTrue(docked.is(ModItems.RACING_DRONE.get()));
            // The docked stack's charge, below 0.22, is the baseline for the charging checks.
            float low = BatteryCharge.get(docked);
            assertTrue(low < 0.22f, "docked at " + low);
            s.tick(40);
            // With no charging station nearby, the charge must stay exactly equal across 40 ticks.
            assertEquals(low, BatteryCharge.get(docked), "no charger near");

            // A charging station three blocks west of the guard station must raise the docked
            // drone's charge by more than 0.05 within 40 ticks.
            s.level().setBlock(pos.offset(-3, 0, 0), ModBlocks.CHARGING_STATION.get().defaultBlockState(), 3);
            s.tick(40);
            assertTrue(BatteryCharge.get(be.getItem(0)) > low + 0.05f);
        } finally {
            s.stop();
        }
    }

    /**
     * Reads the newest chat message and casts its contents to TranslatableContents. It throws if
     * no message arrived or if the newest one is not translatable, and either way the test fails.
     */
    static TranslatableContents lastMessage(ServerPlayer p) {
        return (TranslatableContents) p.getReceivedMessages().get(p.getReceivedMessages().size() - 1).text().getContents();
    }

    @Test
    void j23_nestSpawnsDronesNearAPlayerUpToItsCapAndReportsIt() {
        StandInLauncher.Session s = Host.start();
        try {
            // the player stands walled in, out of the drones' sight
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-1, 64, -1), new BlockPos(1, 66, 1))) {
                // Fills the box from (-1, 64, -1) to (1, 66, 1) except the centre column at y 64
                // and 65. So (0, 65, 0) stays open, (0, 66, 0) becomes the roof and (1, 64, 0) a
                // wall. betweenClosed reuses one mutable position, so each one is copied with
                // immutable before setBlock.
                if (p.getX() != 0 || p.getZ() != 0 || p.getY() == 66) s.level().setBlock(p.immutable(), Blocks.STONE.defaultBlockState(), 3);
            }
            BlockPos pos = new BlockPos(0, 64, 6);
            place(s.player(), ModBlocks.DRONE_NEST.get(), pos);
            // In spectator mode the nest must stay idle: after 100 ticks its use reports
            // msg.fpv.nest_idle and no NPC drone exists within 48 blocks.
            s.player().setGameMode(GameType.SPECTATOR);
            s.tick(100);
            use(s.player(), pos);
            assertEquals("msg.fpv.nest_idle", lastMessage(s.player()).getKey(), "a spectator does not wake it");
            assertTrue(s.level().getEntitiesOfClass(NpcDroneEntity.class, new AABB(pos).inflate(48)).isEmpty());

            // Back in creative, 1200 ticks must bring exactly four NPC drones, each one hostile or
            // patrol. Six hundred more ticks must not add any.
            s.player().setGameMode(GameType.CREATIVE);
            s.tick(1200);
            List<NpcDroneEntity> drones = s.level().getEntitiesOfClass(NpcDroneEntity.class, new AABB(pos).inflate(48));
            assertEquals(4, drones.size());
            assertTrue(drones.stream().allMatch(d -> d instanceof HostileDroneEntity || d instanceof PatrolDroneEntity));
            s.tick(600);
            assertEquals(4, s.level().getEntitiesOfClass(NpcDroneEntity.class, new AABB(pos).inflate(48)).size(), "the cap");
            use(s.player(), pos);
            TranslatableContents status = lastMessage(s.player());
            assertEquals("msg.fpv.nest_status", status.getKey());
            // getArgs returns an array, which List.of turns into a list of its elements. The first
            // two status arguments must both be 4 after the four drones counted above.
            assertEquals(List.of(4, 4), List.of(status.getArgs()).subList(0, 2));
        } finally {
            s.stop();
        }
    }

    /**
     * Each check comes 12 ticks after the change it tests.
     */
    @Test
    void detectorSparesItsOwnersTeamAndPrivilegedCraftButNotOthers() {
        StandInLauncher.Session s = Host.start();
        try {
            Team red = new Team("red");
            TeamPlayer owner = join(s, "Owner");
            TeamPlayer mate = join(s, "Mate");
            TeamPlayer stranger = join(s, "Stranger");
            // Owner and Mate share the red team through the field that TeamPlayer.getTeam returns.
            owner.team = red;
            mate.team = red;
            BlockPos pos = new BlockPos(0, 64, 0);
            place(owner, ModBlocks.DRONE_DETECTOR.get(), pos);
            DroneEntity matesDrone = drone(mate, new BlockPos(3, 64, 3));
            s.tick(12);
            assertFalse(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED), "a teammate's drone");
            // Giving Mate a new blue team while its drone stays put must make the detector fire.
            mate.team = new Team("blue");
            s.tick(12);
            assertTrue(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED), "a teammate who changed sides");
            // The mate's drone is discarded, so only the stranger's drone is in range for the rest
            // of the test.
            matesDrone.discard();

            // The stranger's one drone is checked three ways: spared while its owner is creative,
            // still spared as a survival player with all permissions, and detected once
            // permissions are NONE.
            stranger.setGameMode(GameType.CREATIVE);
            drone(stranger, new BlockPos(-3, 64, 3));
            s.tick(12);
            assertFalse(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED), "a creative player's drone");
            stranger.setGameMode(GameType.SURVIVAL);
            stranger.setPermissions(PermissionSet.ALL);
            s.tick(12);
            assertFalse(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED), "an operator's drone");
            stranger.setPermissions(PermissionSet.NONE);
            s.tick(12);
            assertTrue(s.level().getBlockState(pos).getValue(DroneDetectorBlock.DETECTED));
        } finally {
            s.stop();
        }
    }

    @Test
    void poweredJammerReachesOnlyItsChannelAndSweepReachesAll() {
        StandInLauncher.Session s = Host.start();
        try {
            s.player().setGameMode(GameType.CREATIVE);
            BlockPos pos = new BlockPos(0, 64, 0);
            // The lever goes in first, east of where the jammer will stand, so the jammer is
            // powered from the moment it is placed.
            s.level().setBlock(pos.relative(Direction.EAST), LEVER.defaultBlockState(), 3);
            place(s.player(), ModBlocks.DRONE_JAMMER.get(), pos);
            assertTrue(s.level().getBlockState(pos).getValue(DroneJammerBlock.POWERED), "powered when placed beside a signal");
            // Placing the spawn egg on the block under (0, 64, 3) spawns a hostile drone three
            // blocks from the jammer; the first NPC drone within five blocks is taken as that
            // drone.
            place(s.player(), ModItems.HOSTILE_DRONE_SPAWN_EGG.get(), new BlockPos(0, 64, 3));
            NpcDroneEntity npc = s.level().getEntitiesOfClass(NpcDroneEntity.class, new AABB(pos).inflate(5)).get(0);
            // A new jammer on sweep must jam the drone within 12 ticks.
            s.tick(12);
            assertTrue(npc.isRadioJammed(), "sweep");
            // Two uses take the channel from sweep to 2, so the drone, on channel 1 as the message
            // says, must no longer be jammed.
            use(s.player(), pos);
            use(s.player(), pos);
            s.tick(24);
            assertFalse(npc.isRadioJammed(), "channel 2 misses a craft on channel 1");
            // Seven more uses run 3, 4, 5, 6, 7, 8 and then wrap to SWEEP, and the last message
            // names the sweep channel.
            for (int i = 0; i < 7; i++) use(s.player(), pos);
            assertEquals(RadioChannel.SWEEP, ((DroneJammerBlockEntity) s.level().getBlockEntity(pos)).channel(), "8 wraps to sweep");
            assertEquals("radio.fpv.channel.sweep", lastMessage(s.player()).getKey());
            // Back on sweep, the drone must be jammed again after 12 ticks.
            s.tick(12);
            assertTrue(npc.isRadioJammed());
        } finally {
            s.stop();
        }
    }
}
