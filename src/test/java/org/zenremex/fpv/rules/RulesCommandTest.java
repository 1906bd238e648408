/*
 * Drives the /fpv rules and /fpv explosives commands and the SetServerRulesPacket against a
 * running server. It checks where each change lands: the config value, the config file on disk
 * under Host.CONFIG_DIR, and the ServerRulesPacket delivered to the client, which is read back
 * from the network log. value() keeps the server's broadcast number after the local config entry
 * is changed, while local() is checked for what this side stored. Every test ends in resetAll,
 * because the config entries and files are written to.
 */
package org.zenremex.fpv.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.PermissionSet;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.Host;
import org.zenremex.fpv.network.ServerRulesPacket;
import org.zenremex.fpv.network.SetServerRulesPacket;

/** J28: /fpv rules and /fpv explosives, and the rule sync they rest on. */
class RulesCommandTest {
    /**
     * Params are looked up by "explosive.stat" ids, the same keys the packet map uses.
     */
    private static final ExplosiveParam HE_BLOCK_POWER = ExplosiveParam.byId("warhead_he.blockPower");
    private static final ExplosiveParam ROCKET_BLOCKS = ExplosiveParam.byId("mini_rocket.blocks");

    @Test
    void j28_operatorSetsShowsAndResetsRulesAndExplosivesByCommand() throws Exception {
        StandInLauncher.Session s = Host.start();
        // With no single-player server the client acts as a remote one, so value() has to come
        // from the broadcast.
        Minecraft.getInstance().setSingleplayerServer(null); // the client is a remote one: it keeps the server's values
        try {
            // Level 2 passes the operator check, while level 0 is refused in the next test.
            CommandSourceStack op = source(s, 2);
            assertEquals(ServerRule.values().length, run(s, op, "/fpv rules"));
            assertEquals("FPV rules (click one to change it):", op.getFeedback().get(0).message().getString());
            assertEquals("  motorPower: 1", op.getFeedback().get(12).message().getString());

            // Clearing the log first lets lastRules() see only the broadcast this command causes.
            NetworkRegistry.clearLog();
            assertEquals(1, run(s, op, "/fpv rules motorPower 2.5"));
            assertEquals(2.5, CommonConfig.DEV_POWER_MULT.get());
            // motorPower is backed by DEV_POWER_MULT, written to the file under the key
            // powerMultiplier.
            assertTrue(Files.readString(Host.CONFIG_DIR.resolve("fpv-common.toml")).contains("powerMultiplier = 2.5"));
            // The broadcast carries rule values in an array indexed by ServerRule ordinal.
            assertEquals(2.5, lastRules().values()[ServerRule.MOTOR_POWER.ordinal()]);
            CommonConfig.DEV_POWER_MULT.set(1.0); // the client's own file says otherwise; the server's value wins
            assertEquals(2.5, ServerRule.MOTOR_POWER.value());
            assertEquals("motorPower set to 2.5", last(op));

            assertEquals(1, run(s, op, "/fpv rules noDamage true"));
            assertTrue(CommonConfig.DEV_NO_DAMAGE.get());
            // A boolean rule reads as 1.0 through value().
            assertEquals(1.0, ServerRule.NO_DAMAGE.value());
            assertEquals(1, run(s, op, "/fpv rules noDamage reset"));
            assertFalse(CommonConfig.DEV_NO_DAMAGE.get());

            assertEquals(1, run(s, op, "/fpv explosives warhead_he blockPower 12"));
            assertEquals(12.0, HE_BLOCK_POWER.local());
            assertTrue(Files.readString(Host.CONFIG_DIR.resolve("fpv-explosives.toml")).contains("blockPower = 12.0"));
            // Explosive stats travel in a separate array, indexed by ExplosiveParam.index.
            assertEquals(12.0, lastRules().explosives()[HE_BLOCK_POWER.index]);
            assertEquals(12.0, HE_BLOCK_POWER.value());
            assertEquals(1, run(s, op, "/fpv explosives warhead_he blockPower"));
            // Without a value the command reports the current number and its default, and still
            // returns 1.
            assertTrue(last(op).startsWith("warhead_he.blockPower is 12 (default "), last(op));

            // Resetting one explosive returns the count of its stats reset: 5 for warhead_he.
            assertEquals(5, run(s, op, "/fpv explosives warhead_he reset"));
            assertEquals(HE_BLOCK_POWER.defaultValue(), HE_BLOCK_POWER.value());
            assertEquals(ServerRule.values().length, run(s, op, "/fpv rules reset"));
            assertEquals(1.0, ServerRule.MOTOR_POWER.value());
            assertEquals(1.0, CommonConfig.DEV_POWER_MULT.get());
        } finally {
            resetAll(s);
        }
    }

    @Test
    void aNonOperatorAndAValueOutOfRangeAreRefused() {
        StandInLauncher.Session s = Host.start();
        try {
            CommandSourceStack player = source(s, 0);
            // A level-0 source gets 0 for both set and reset, along with a failure message.
            assertEquals(0, run(s, player, "/fpv rules motorPower 2"));
            assertEquals(0, run(s, player, "/fpv rules reset"));
            assertFalse(player.getFeedback().get(0).success());
            CommandSourceStack op = source(s, 2);
            assertEquals(0, run(s, op, "/fpv rules motorPower 5.5"));
            // The 5.0 ceiling is enforced by the double argument type, whose own error text is
            // asserted.
            assertEquals("Double must not be more than 5.0, found 5.5", last(op));
            // 17 is out of range for mini_rocket.blocks and "yes" is not a boolean. None of these
            // refusals changes a stored value.
            assertEquals(0, run(s, op, "/fpv explosives mini_rocket blocks 17"));
            assertEquals(0, run(s, op, "/fpv rules noDamage yes"));
            assertEquals(1.0, ServerRule.MOTOR_POWER.local());
            assertEquals(1.0, ROCKET_BLOCKS.local());
            // an integer stat takes a decimal and stores it rounded
            assertEquals(1, run(s, op, "/fpv explosives mini_rocket blocks 3.6"));
            assertEquals(4.0, ROCKET_BLOCKS.local());
            // The confirmation shows the rounded 4, with no decimal part.
            assertEquals("mini_rocket.blocks set to 4", last(op));
        } finally {
            resetAll(s);
        }
    }

    @Test
    void setServerRulesPacketIsClampedForAnEditorAndDroppedFromOthers() {
        StandInLauncher.Session s = Host.start();
        try {
            NetworkRegistry.clearLog();
            // the owner of a single-player world may edit without operator rights
            ClientPacketDistributor.sendToServer(new SetServerRulesPacket(Map.of("maxSpeed", 500.0,
                    "warhead_he.blockPower", Double.NaN, "mini_rocket.blocks", -2.0, "bogus", 1.0, "noDamage", 0.7, "battery", 0.2)));
            // Entries are handled one by one. maxSpeed 500 is cut to 150, -2 blocks rises to 0,
            // noDamage 0.7 reads as true and battery 0.2 as false. The NaN leaves the HE block
            // power at its default, and the unknown "bogus" key does not block the rest.
            assertEquals(150.0, CommonConfig.DEV_MAX_SPEED.get());
            assertEquals(0.0, ROCKET_BLOCKS.local());
            assertTrue(CommonConfig.DEV_NO_DAMAGE.get());
            assertFalse(CommonConfig.REALISTIC_BATTERY.get());
            assertEquals(HE_BLOCK_POWER.defaultValue(), HE_BLOCK_POWER.local());
            assertEquals(150.0, lastRules().values()[ServerRule.MAX_SPEED.ordinal()]);

            // A random different owner takes this player's editor rights away, so the same packet
            // changes nothing and no rules packet goes out.
            s.server().setSingleplayerOwner(UUID.randomUUID());
            NetworkRegistry.clearLog();
            ClientPacketDistributor.sendToServer(new SetServerRulesPacket(Map.of("maxSpeed", 20.0)));
            assertEquals(150.0, CommonConfig.DEV_MAX_SPEED.get());
            assertNull(lastRules(), "nothing broadcast for a non-editor");

            // Operator level 2 restores editing without ownership.
            s.player().setPermissions(PermissionSet.forLevel(2));
            ClientPacketDistributor.sendToServer(new SetServerRulesPacket(Map.of("maxSpeed", 20.0)));
            assertEquals(20.0, CommonConfig.DEV_MAX_SPEED.get());

            // nothing to change: no save, no broadcast
            NetworkRegistry.clearLog();
            ServerRules.apply(Map.of(), Map.of());
            assertNull(lastRules());
        } finally {
            resetAll(s);
        }
    }

    @Test
    void aRuleFileEditedAndReloadedIsBroadcast() throws Exception {
        StandInLauncher.Session s = Host.start();
        try {
            ModContainer container = Host.mod().container;
            Path file = Host.CONFIG_DIR.resolve("fpv-common.toml");
            // The file is edited on disk before a reload, which relies on it holding the exact
            // line "explosionPower = 4.0".
            Files.writeString(file, Files.readString(file).replace("explosionPower = 4.0", "explosionPower = 8.0"));
            NetworkRegistry.clearLog();
            // After each reload one tick passes before the log is read. Reloading the client file
            // must not broadcast, while reloading the common file must.
            container.reloadConfig(config(container, "fpv-client.toml"));
            s.tick(1);
            assertNull(lastRules(), "not a rule file");
            container.reloadConfig(config(container, "fpv-common.toml"));
            s.tick(1);
            assertEquals(8.0, ServerRule.EXPLOSION_POWER.local());
            assertEquals(8.0, lastRules().values()[ServerRule.EXPLOSION_POWER.ordinal()]);
        } finally {
            resetAll(s);
        }
    }

    private static ModConfig config(ModContainer container, String fileName) {
        // Picks the container's config by file name; orElseThrow fails the test if no config has
        // that name.
        return container.getConfigs().stream().filter(c -> c.getFileName().equals(fileName)).findFirst().orElseThrow();
    }

    static CommandSourceStack source(StandInLauncher.Session s, int level) {
        return new CommandSourceStack(s.server(), s.player(), PermissionSet.forLevel(level));
    }

    static int run(StandInLauncher.Session s, CommandSourceStack source, String line) {
        // The line keeps its leading slash, and a refusal returns 0, as the asserts above rely on.
        return s.server().getCommands().performPrefixedCommand(source, line);
    }

    private static String last(CommandSourceStack source) {
        List<CommandSourceStack.Feedback> feedback = source.getFeedback();
        // Returns the text of the newest feedback message; this throws if there is none.
        return feedback.get(feedback.size() - 1).message().getString();
    }

    /** The last rules snapshot the client received, or null. */
    static ServerRulesPacket lastRules() {
        List<NetworkRegistry.Sent> sent = NetworkRegistry.sent();
        // Walks from the newest entry backwards and returns the first ServerRulesPacket that was
        // delivered, skipping undelivered ones.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).delivered() && sent.get(i).payload() instanceof ServerRulesPacket p) return p;
        }
        return null;
    }

    /** Puts every rule and stat back to its default for the tests after, and stops the session. */
    static void resetAll(StandInLauncher.Session s) {
        try {
            // Each reset must report every entry, and the finally block still stops the session if
            // one of these asserts fails.
            assertEquals(ServerRule.values().length, run(s, source(s, 2), "/fpv rules reset"));
            assertEquals(ExplosiveParam.all().size(), run(s, source(s, 2), "/fpv explosives reset"));
        } finally {
            s.stop();
        }
    }
}
