/*
 * Lets gamemasters view and change server rules and per-explosive parameters through chat
 * commands, and keeps clients in step with them. The command tree under /fpv is built once at
 * registration, and every set or reset goes through apply. apply writes values via setLocal, saves
 * only the config spec it touched, then broadcasts a ServerRulesPacket snapshot of all current
 * values. The same snapshot goes to each player at login, and a reload of either spec triggers a
 * re-broadcast on the server thread. The class holds no fields; the values live in ServerRule and
 * ExplosiveParam.
 */
package org.zenremex.fpv.rules;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.zenremex.fpv.CommonConfig;
import org.zenremex.fpv.network.ServerRulesPacket;

/**
 * Editable server rules: the {@code /fpv rules} and {@code /fpv explosives} commands, and the broadcast of
 * the current values to clients.
 *
 * <p>{@link #apply} writes the values through the {@link ServerRule} and {@link ExplosiveParam} setters, saves
 * the matching config spec and pushes a snapshot to every connected player.
 */
@EventBusSubscriber(modid = "fpv")
public final class ServerRules {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private ServerRules() {
    }

    // ---- authority & application -------------------------------------------------------------

    /**
     * May this player edit server rules? Gamemaster command permission, or owning a singleplayer
     * world — the integrated server counts its host as the op. A dedicated-server player needs an actual op.
     */
    public static boolean canEdit(ServerPlayer player) {
        // The permission check runs first, so the singleplayer-owner lookup is only reached for
        // players without gamemaster permission.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                || player.level().getServer().isSingleplayerOwner(player.nameAndId());
    }

    /**
     * Write a batch of rules into the live config and broadcast the new values. A no-op for an empty
     * map. The caller is responsible for {@linkplain #canEdit authorisation}.
     */
    public static void apply(Map<ServerRule, Double> changes) {
        // Delegates with an empty explosives map, so an empty rules map still ends at the early
        // return in the two-map overload.
        apply(changes, Map.of());
    }

    /** Rule overload that additionally applies per-class explosive values in the same broadcast. */
    public static void apply(Map<ServerRule, Double> rules, Map<ExplosiveParam, Double> explosives) {
        // Returning here skips both saving and broadcasting, for example when resetExplosives
        // collects no params for a class.
        if (rules.isEmpty() && explosives.isEmpty()) {
            return;
        }
        // Only the specs that actually received changes are saved.
        if (!rules.isEmpty()) {
            // All values of the batch are written before the single save, so a batch of any size
            // costs one save per spec.
            rules.forEach(ServerRule::setLocal);
            CommonConfig.SPEC.save();
        }
        if (!explosives.isEmpty()) {
            explosives.forEach(ExplosiveParam::setLocal);
            ExplosivesConfig.SPEC.save();
        }
        // Broadcasting after both saves means the snapshot reads the freshly written local values.
        broadcast();
    }

    /** Push the now-current config to every connected player. No-op outside a running server. */
    public static void broadcast() {
        // With no running server there is nobody to send to; players who join later receive values
        // through onLogin instead.
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            return;
        }
        PacketDistributor.sendToAllPlayers(snapshot());
    }

    private static ServerRulesPacket snapshot() {
        // The packet carries every rule and every explosive value, not just the changed ones, so a
        // client can replace its whole copy at once.
        return new ServerRulesPacket(ServerRule.localValues(), ExplosiveParam.localValues());
    }

    // ---- login sync --------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The login event exposes a general player entity, so the pattern match keeps only
        // server-side players before sending them the current snapshot.
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, snapshot());
        }
    }

    // ---- reload sync -------------------------------------------------------------------------

    /**
     * Re-broadcast the rules whenever the common or explosives config is reloaded. The full list is
     * re-synced even when only one rule actually changed.
     */
    @EventBusSubscriber(modid = "fpv")
    public static final class ConfigListener {

        @SubscribeEvent
        public static void onReload(ModConfigEvent.Reloading event) {
            // Only the rule specs should drive a broadcast, so ignore reloads fired for anything else.
            var spec = event.getConfig().getSpec();
            // The specs are compared by identity against the two rule specs; reloads of any other
            // config return without broadcasting.
            if (spec != CommonConfig.SPEC && spec != ExplosivesConfig.SPEC) {
                return;
            }
            // If no server is running, nothing is scheduled, and values reach clients later
            // through the login snapshot.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // Defer to the server thread so the broadcast never runs on the reloading thread.
                server.execute(ServerRules::broadcast);
            }
        }
    }

    // ---- /fpv rules --------------------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Resulting shapes: /fpv rules lists everything, /fpv rules reset resets all, /fpv rules
        // <id> shows one, /fpv rules <id> reset restores its default, and /fpv rules <id> <value>
        // sets it.
        LiteralArgumentBuilder<CommandSourceStack> rules = Commands.literal("rules")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("reset").executes(ctx -> resetAll(ctx.getSource())));

        for (ServerRule rule : ServerRule.values()) {
            LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(rule.id)
                    .executes(ctx -> show(ctx.getSource(), rule))
                    .then(Commands.literal("reset").executes(ctx -> set(ctx.getSource(), rule, rule.defaultValue(), true)));
            // Flag rules take true/false, which is stored as 1.0/0.0 because every rule value is a
            // double. Numeric rules are bounded to rule.min..rule.max, so Brigadier rejects
            // out-of-range input before set is called.
            if (rule.flag()) {
                node.then(Commands.argument("value", BoolArgumentType.bool())
                        .executes(ctx -> set(ctx.getSource(), rule, BoolArgumentType.getBool(ctx, "value") ? 1.0 : 0.0, false)));
            } else {
                node.then(Commands.argument("value", DoubleArgumentType.doubleArg(rule.min, rule.max))
                        .executes(ctx -> set(ctx.getSource(), rule, DoubleArgumentType.getDouble(ctx, "value"), false)));
            }
            rules.then(node);
        }

        // The gamemaster requirement sits on the /fpv root, so it guards every rules and
        // explosives subcommand; the set paths do not check canEdit themselves.
        dispatcher.register(Commands.literal("fpv")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(rules)
                .then(explosivesCommand()));
    }

    /**
     * Sends a header and then one line per rule. Clicking a line pre-fills the edit command, and
     * hovering shows its default and range. The command result is the number of rules.
     */
    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("commands.fpv.rules.header").withStyle(ChatFormatting.GOLD), false);
        for (ServerRule rule : ServerRule.values()) {
            MutableComponent line = Component.literal("  " + rule.id + ": ").withStyle(ChatFormatting.GRAY)
                    .append(valueText(rule.flag(), rule.format(rule.local()), rule.local()))
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.SuggestCommand("/fpv rules " + rule.id + " "))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable(
                                    "commands.fpv.rules.hover", rule.format(rule.defaultValue()), range(rule)))));
            source.sendSuccess(() -> line, false);
        }
        return ServerRule.values().length;
    }

    private static int show(CommandSourceStack source, ServerRule rule) {
        source.sendSuccess(() -> Component.translatable("commands.fpv.rules.show",
                rule.id, valueText(rule.flag(), rule.format(rule.local()), rule.local()),
                rule.format(rule.defaultValue()), range(rule)), false);
        return 1;
    }

    /**
     * apply runs before the feedback is built, so rule.local() already shows the stored value. The
     * true argument makes the change visible to other operators as well, unlike the read-only list
     * and show commands, which pass false.
     */
    private static int set(CommandSourceStack source, ServerRule rule, double value, boolean reset) {
        apply(Map.of(rule, value));
        String key = reset ? "commands.fpv.rules.reset" : "commands.fpv.rules.set";
        source.sendSuccess(() -> Component.translatable(key,
                rule.id, valueText(rule.flag(), rule.format(rule.local()), rule.local())), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source) {
        // An EnumMap keeps the rules in enum order, and the returned size equals the number of
        // rules reset.
        Map<ServerRule, Double> defaults = new EnumMap<>(ServerRule.class);
        for (ServerRule rule : ServerRule.values()) {
            defaults.put(rule, rule.defaultValue());
        }
        apply(defaults);
        source.sendSuccess(() -> Component.translatable("commands.fpv.rules.reset_all"), true);
        return defaults.size();
    }

    // ---- /fpv explosives ---------------------------------------------------------------------

    private static LiteralArgumentBuilder<CommandSourceStack> explosivesCommand() {
        // Resulting shapes: /fpv explosives lists classes, /fpv explosives reset resets every
        // class, /fpv explosives <class> shows its params, <class> reset resets that class, and
        // <class> <stat> takes show, reset or a value.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("explosives")
                .executes(ctx -> listExplosives(ctx.getSource()))
                .then(Commands.literal("reset").executes(ctx -> resetExplosives(ctx.getSource(), null)));

        for (Explosive explosive : Explosive.values()) {
            LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(explosive.id)
                    .executes(ctx -> showExplosive(ctx.getSource(), explosive))
                    .then(Commands.literal("reset")
                            .executes(ctx -> resetExplosives(ctx.getSource(), explosive)));
            // Each param is addressed by its stat id under its owning explosive class. The flag
            // versus numeric split follows the same pattern as the rule commands.
            for (ExplosiveParam param : explosive.params()) {
                LiteralArgumentBuilder<CommandSourceStack> p = Commands.literal(param.stat.id)
                        .executes(ctx -> showParam(ctx.getSource(), param))
                        .then(Commands.literal("reset").executes(ctx -> setParam(ctx.getSource(), param, param.defaultValue(), true)));
                if (param.flag()) {
                    p.then(Commands.argument("value", BoolArgumentType.bool())
                            .executes(ctx -> setParam(ctx.getSource(), param, BoolArgumentType.getBool(ctx, "value") ? 1.0 : 0.0, false)));
                } else {
                    p.then(Commands.argument("value", DoubleArgumentType.doubleArg(param.min, param.max))
                            .executes(ctx -> setParam(ctx.getSource(), param, DoubleArgumentType.getDouble(ctx, "value"), false)));
                }
                node.then(p);
            }
            root.then(node);
        }
        return root;
    }

    /**
     * Each class gets one line of the form "  <class> stat=value stat=value ". Clicking it runs
     * the per-class show command directly instead of pre-filling text.
     */
    private static int listExplosives(CommandSourceStack source) {
        source.sendSuccess(() -> Component.translatable("commands.fpv.explosives.header").withStyle(ChatFormatting.GOLD), false);
        for (Explosive explosive : Explosive.values()) {
            MutableComponent line = Component.literal("  " + explosive.id).withStyle(ChatFormatting.AQUA);
            MutableComponent summary = Component.literal(" ");
            for (ExplosiveParam param : explosive.params()) {
                summary.append(Component.literal(param.stat.id + "=").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(param.format(param.local()) + " ").withStyle(ChatFormatting.GRAY));
            }
            MutableComponent full = line.append(summary)
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.RunCommand("/fpv explosives " + explosive.id))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("commands.fpv.explosives.hover"))));
            source.sendSuccess(() -> full, false);
        }
        return Explosive.values().length;
    }

    private static int showExplosive(CommandSourceStack source, Explosive explosive) {
        source.sendSuccess(() -> Component.translatable("commands.fpv.explosives.params", explosive.id).withStyle(ChatFormatting.GOLD), false);
        // Counts the params shown, so the command result equals the number of lines after the
        // header.
        int count = 0;
        for (ExplosiveParam param : explosive.params()) {
            MutableComponent line = Component.literal("  " + param.stat.id + ": ").withStyle(ChatFormatting.GRAY)
                    .append(valueText(param.flag(), param.format(param.local()), param.local()))
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.SuggestCommand("/fpv explosives " + explosive.id + " " + param.stat.id + " "))
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(param.stat.comment + "\n")
                                    .append(Component.translatable("commands.fpv.rules.hover",
                                            param.format(param.defaultValue()), param.range())))));
            source.sendSuccess(() -> line, false);
            count++;
        }
        return count;
    }

    private static int showParam(CommandSourceStack source, ExplosiveParam param) {
        source.sendSuccess(() -> Component.translatable("commands.fpv.explosives.show",
                param.id(), valueText(param.flag(), param.format(param.local()), param.local()),
                param.format(param.defaultValue()), param.range()), false);
        return 1;
    }

    private static int setParam(CommandSourceStack source, ExplosiveParam param, double value, boolean reset) {
        // Passing an empty rules map means only the explosives spec is saved, while the broadcast
        // still carries the full snapshot.
        apply(Map.of(), Map.of(param, value));
        String key = reset ? "commands.fpv.explosives.reset" : "commands.fpv.explosives.set";
        source.sendSuccess(() -> Component.translatable(key,
                param.id(), valueText(param.flag(), param.format(param.local()), param.local())), true);
        return 1;
    }

    /** Reset one explosive class's params (or every class's when {@code only} is {@code null}). */
    private static int resetExplosives(CommandSourceStack source, Explosive only) {
        // A LinkedHashMap keeps ExplosiveParam.all() order. A null class collects every param;
        // otherwise only params owned by that class are collected, and the returned count can be
        // zero.
        Map<ExplosiveParam, Double> defaults = new LinkedHashMap<>();
        for (ExplosiveParam param : ExplosiveParam.all()) {
            if (only == null || param.owner() == only) {
                defaults.put(param, param.defaultValue());
            }
        }
        apply(Map.of(), defaults);
        if (only == null) {
            source.sendSuccess(() -> Component.translatable("commands.fpv.explosives.reset_all"), true);
        } else {
            source.sendSuccess(() -> Component.translatable("commands.fpv.explosives.reset_one", only.id), true);
        }
        return defaults.size();
    }

    // ---- formatting --------------------------------------------------------------------------

    /** Color a rendered value: booleans green/red, numbers aqua. */
    private static Component valueText(boolean flag, String text, double value) {
        // A flag value counts as true at 0.5 or above, so a stored 1.0 renders green and 0.0
        // renders red.
        ChatFormatting color = flag
                ? (value >= 0.5 ? ChatFormatting.GREEN : ChatFormatting.RED)
                : ChatFormatting.AQUA;
        return Component.literal(text).withStyle(color);
    }

    private static String range(ServerRule rule) {
        // Flag rules show a fixed true / false label. Numeric rules pass both bounds through
        // rule.format and join them with " .. ".
        return rule.flag() ? "true / false" : rule.format(rule.min) + " .. " + rule.format(rule.max);
    }
}
