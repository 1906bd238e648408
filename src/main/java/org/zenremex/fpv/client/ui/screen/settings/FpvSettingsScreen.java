/*
 * Builds and runs a tabbed settings panel whose rows are rebuilt into one list each time the
 * active tab changes. The render pass lays rows out top to bottom, offset by an eased scroll
 * value, and the mouse handlers hit-test with the same geometry, so the two must be changed
 * together. Client rows write straight through to config values. Creative rows edit local arrays
 * and set per-entry dirty flags; sendRules gathers only the flagged entries into one packet and
 * clears the flags. A row that is listening for a binding takes keys, clicks, scroll and Esc until
 * it ends, and closing sends pending rules, saves the config and returns to the parent screen.
 */
package org.zenremex.fpv.client.ui.screen.settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.zenremex.fpv.Config;
import org.zenremex.fpv.client.LineOfSightSession;
import org.zenremex.fpv.client.ModKeyBindings;
import org.zenremex.fpv.controller.RCController;
import org.zenremex.fpv.entity.DroneEntity;
import org.zenremex.fpv.network.DroneRatesPacket;
import org.zenremex.fpv.network.SetServerRulesPacket;
import org.zenremex.fpv.rules.Explosive;
import org.zenremex.fpv.rules.ExplosiveParam;
import org.zenremex.fpv.rules.ServerRule;

/**
 * The in-game settings screen: control feel, receiver mapping, keys, HUD, and the creative-only
 * server rules.
 *
 * <p>Client preferences and keybinds are written straight to the config and saved. Server rules
 * and ordnance values are kept in a local working copy, marked dirty when changed, and sent to
 * the server in one {@link SetServerRulesPacket}.
 */
public class FpvSettingsScreen extends Screen {

    /**
     * init picks the narrow sidebar when the panel is under 440 wide; the narrow one shows only
     * tab icons and a check mark for Done, the wide one also shows the wordmark and labels.
     */
    private static final int SIDEBAR_WIDE = 128;
    private static final int SIDEBAR_NARROW = 36;
    /**
     * Tabs are stacked TAB_HEIGHT tall with 2 px between them, starting 2 px above the list top,
     * in both renderSidebar and mouseClicked.
     */
    private static final int TAB_HEIGHT = 24;
    /**
     * The list starts this far below the panel top, and the header divider is drawn 5 px above
     * that line.
     */
    private static final int HEADER_HEIGHT = 46;
    /** Tab the screen reopens on. */
    private static Tab lastTab = Tab.CONTROLS;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Rows of the active tab only, in draw order; their heights are summed for scrolling and
     * walked in the same order for rendering and hit-testing.
     */
    private final List<SettingRow> rows = new ArrayList<>();

    /**
     * Starts from lastTab and falls back to CONTROLS whenever the creative tab is not allowed.
     */
    private Tab tab;
    /** Row currently waiting for a key or button press, or null. */
    private SettingRow listening;
    /** Row that accepted the current mouse press. */
    private SettingRow pressed;
    /** Idle cursor on the same row long enough to earn its tooltip. */
    private static final long TOOLTIP_DELAY_MS = 1500L;
    /**
     * Maximum wrap width of the tooltip text, reduced on screens narrower than 244 px.
     */
    private static final int TOOLTIP_WIDTH = 220;
    /**
     * Row the tooltip timer is running for; it is reset whenever the hovered row changes.
     */
    private SettingRow tipRow;
    /**
     * Time in milliseconds since which tipRow has been hovered; a click pushes it a minute into
     * the future so the tooltip stays hidden.
     */
    private long tipSince;

    /** Smoothed scroll offset and the offset it eases towards. */
    private double scroll;
    /**
     * Set by the wheel, page keys and the scrollbar; both values are kept within 0 to maxScroll.
     */
    private double scrollTarget;
    /**
     * True from a press in the scrollbar gutter until the next release.
     */
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the pointer at grab time, so dragging keeps the thumb under
     * the same point.
     */
    private double scrollbarGrab;

    /**
     * Opening animation progress from 0 to 1, driving the backdrop alpha and the panel scale.
     */
    private float openAnim;

    /** Working copy of the server rules, parallel to {@link ServerRule#values()}. */
    private double[] rules = ServerRule.currentValues();
    /** Rules changed locally since the last send. */
    private final boolean[] dirtyRules = new boolean[ServerRule.values().length];
    /** Working copy of the ordnance table, parallel to {@link ExplosiveParam#all()}. */
    private double[] explosives = ExplosiveParam.currentValues();
    /** Ordnance values changed locally since the last send. */
    private final boolean[] dirtyExplosives = new boolean[ExplosiveParam.all().size()];

    /**
     * Panel rectangle and sidebar width, computed in init and read by every layout helper and hit
     * test.
     */
    private int wx, wy, ww, wh, sidebar;

    public FpvSettingsScreen(Screen parent) {
        super(Component.translatable("screen.fpv.settings"));
        this.parent = parent;
        // Restores the tab used last time the screen was open; init checks whether it is still
        // allowed.
        this.tab = lastTab;
    }

    @Override
    protected void init() {
        // The panel keeps a 12 px margin on each side, is capped at 600 by 380, and is centred; on
        // an 854 by 480 screen that gives ww 600, wh 380, wx 127, wy 50 and the wide sidebar.
        ww = Math.min(this.width - 24, 600);
        wh = Math.min(this.height - 24, 380);
        wx = (this.width - ww) / 2;
        wy = (this.height - wh) / 2;
        sidebar = ww < 440 ? SIDEBAR_NARROW : SIDEBAR_WIDE;

        // init runs again on resize, so the tab is rechecked and the rows are rebuilt each time.
        if (tab == Tab.CREATIVE && !creativeAllowed()) tab = Tab.CONTROLS;
        buildRows();
    }

    /** True when the creative tab is offered: the player is in creative and either runs the server or has gamemaster permission. */
    private boolean creativeAllowed() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is no game mode or permission to check, so the creative tab is
        // hidden.
        if (mc.player == null) return false;
        if (!mc.player.isCreative()) return false;
        return mc.hasSingleplayerServer() || mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * The enum order minus the creative tab when it is not allowed; the sidebar, click hit test,
     * wheel and Tab key all index this same list, so their positions agree.
     */
    private List<Tab> visibleTabs() {
        List<Tab> tabs = new ArrayList<>();
        for (Tab t : Tab.values()) if (t != Tab.CREATIVE || creativeAllowed()) tabs.add(t);
        return tabs;
    }

    private void selectTab(Tab next) {
        // Reselecting the active tab does nothing, so clicking it keeps the scroll position.
        if (next == tab) return;
        // Any binding in progress is ended before its row is discarded by the rebuild.
        stopListening();
        tab = next;
        // Stored in the static field so a newly opened screen starts on this tab.
        lastTab = next;
        scrollTarget = 0;
        scroll = 0;
        buildRows();
        SettingRow.click();
    }

    /**
     * Clears and refills rows for the current tab, then clamps scroll because the new list can be
     * shorter than the old one.
     */
    private void buildRows() {
        rows.clear();
        switch (tab) {
            case CONTROLS -> buildControls();
            case KEYS -> buildKeys();
            case HUD -> buildHud();
            case CREATIVE -> buildCreative();
        }
        clampScroll();
    }

    // region row builders — persistent settings (all on the shared ModConfigSpec)

    private static Component tr(String key) {
        // Every label key sits under the settings.fpv. prefix; hint keys add .hint to the same
        // key.
        return Component.translatable("settings.fpv." + key);
    }

    private static Component hint(String key) {
        return Component.translatable("settings.fpv." + key + ".hint");
    }

    private void section(String key) {
        rows.add(new SettingRow.Section(tr("section." + key), null));
    }

    /**
     * Variant whose section header can carry a hint shown in the delayed tooltip.
     */
    private void section(String key, boolean withHint) {
        rows.add(new SettingRow.Section(tr("section." + key), withHint ? hint("section." + key) : null));
    }

    /**
     * Toggle rows apply and save on every change, unlike sliders, which are saved when the mouse
     * is released.
     */
    private void toggle(String key, boolean withHint, ModConfigSpec.BooleanValue value) {
        rows.add(new SettingRow.Toggle(tr(key), withHint ? hint(key) : null, value::get, v -> {
            value.set(v);
            Config.save();
        }));
    }

    /** Slider bound straight onto the config value; saved on release. */
    private void slider(String key, boolean withHint, ModConfigSpec.DoubleValue value, double min, double max, double step, SettingRow.Slider.Format format) {
        rows.add(new SettingRow.Slider(tr(key), withHint ? hint(key) : null, min, max, step, value::get, value::set, format));
    }

    /**
     * The pattern is built once per formatter; places 3 gives "%.3f", so 0.015 shows as 0.015, and
     * Locale.ROOT keeps a dot as the decimal separator in every locale.
     */
    private static SettingRow.Slider.Format decimals(int places) {
        String pattern = "%." + places + "f";
        return v -> String.format(Locale.ROOT, pattern, v);
    }

    /**
     * Two decimals with an x suffix, so 1.25 shows as 1.25x.
     */
    private static SettingRow.Slider.Format multiplier() {
        return v -> String.format(Locale.ROOT, "%.2fx", v);
    }

    /**
     * Multiplies before rounding: percent(100) shows 0.35 as 35%, while percent(1) shows a value
     * already stored in percent, such as 50.0, as 50%.
     */
    private static SettingRow.Slider.Format percent(double scale) {
        return v -> Math.round(v * scale) + "%";
    }

    /** The drone the player is flying: ridden, viewed through, or in a line-of-sight session. */
    private static DroneEntity controlledDrone() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null with no player; otherwise a ridden drone wins over the camera entity, which
        // wins over the line-of-sight session, whose result may also be null.
        if (mc.player == null) return null;
        if (mc.player.getVehicle() instanceof DroneEntity ridden) return ridden;
        if (mc.getCameraEntity() instanceof DroneEntity viewed) return viewed;
        return LineOfSightSession.drone();
    }

    private void buildControls() {
        // Looked up once while the tab is built; the rate rows use this drone and only look again
        // when it was null.
        DroneEntity drone = controlledDrone();

        section("rates", true);
        // Axis indices 0, 1 and 2 are pitch, roll and yaw, the same numbering setDroneRate and the
        // rates packet use.
        rate("rc_pitch_rate", Config.RC_PITCH_RATE, 0, drone);
        rate("rc_roll_rate", Config.RC_ROLL_RATE, 1, drone);
        rate("rc_yaw_rate", Config.RC_YAW_RATE, 2, drone);
        slider("rc_expo", true, Config.RC_EXPO, 0.0, 0.8, 0.01, decimals(2));

        section("mouse");
        slider("mouse_pitch", false, Config.MOUSE_PITCH_SENSITIVITY, 0.005, 0.2, 0.005, decimals(3));
        slider("mouse_roll", false, Config.MOUSE_ROLL_SENSITIVITY, 0.005, 0.2, 0.005, decimals(3));
        slider("mouse_smoothing", true, Config.MOUSE_SMOOTHING, 0.0, 0.85, 0.01, percent(100));
        slider("mouse_return", true, Config.MOUSE_RETURN, 0.0, 1.0, 0.01, percent(100));
        slider("mouse_deadband", false, Config.MOUSE_DEADBAND, 0.0, 0.2, 0.005, percent(100));
        slider("keyboard_yaw", true, Config.KEYBOARD_YAW_SENSITIVITY, 0.05, 1.0, 0.01, decimals(2));

        section("radio", true);
        // Status line with a rescan button above the receiver axis mappings.
        rows.add(new ControllerStatusRow());
        // Each axis row pairs the receiver axis index setting with its invert flag.
        axis("axis_throttle", Config.RC_AXIS_THROTTLE, Config.RC_INVERT_THROTTLE);
        axis("axis_yaw", Config.RC_AXIS_YAW, Config.RC_INVERT_YAW);
        axis("axis_pitch", Config.RC_AXIS_PITCH, Config.RC_INVERT_PITCH);
        axis("axis_roll", Config.RC_AXIS_ROLL, Config.RC_INVERT_ROLL);
        axis("axis_arm", Config.RC_AXIS_ARM, Config.RC_INVERT_ARM);
        slider("rc_deadband", true, Config.RC_DEADBAND, 0.0, 0.25, 0.005, percent(100));
        slider("rc_throttle_mid", true, Config.RC_THROTTLE_MID, 0.1, 0.9, 0.01, percent(100));

        // Resets only the listed sliders, so axis mappings and invert flags keep their values;
        // resetAll saves, and the rates are then pushed to a drone looked up again at click time.
        rows.add(new SettingRow.Action(tr("reset_tab"), null, tr("reset"), true, () -> {
            resetAll(Config.RC_PITCH_RATE, Config.RC_ROLL_RATE, Config.RC_YAW_RATE, Config.RC_EXPO,
                    Config.MOUSE_PITCH_SENSITIVITY, Config.MOUSE_ROLL_SENSITIVITY, Config.MOUSE_SMOOTHING, Config.MOUSE_RETURN,
                    Config.MOUSE_DEADBAND, Config.KEYBOARD_YAW_SENSITIVITY,
                    Config.RC_DEADBAND, Config.RC_THROTTLE_MID);
            DroneEntity d = controlledDrone();
            if (d != null) {
                setDroneRate(d, 0, Config.RC_PITCH_RATE.get().floatValue());
                setDroneRate(d, 1, Config.RC_ROLL_RATE.get().floatValue());
                setDroneRate(d, 2, Config.RC_YAW_RATE.get().floatValue());
            }
        }));
    }

    /** Rate slider that also applies the value to the controlled drone and tells the server. */
    private void rate(String key, ModConfigSpec.DoubleValue value, int axis, DroneEntity drone) {
        // Range 0.1 to 3.0 in steps of 0.05, shown as a multiplier such as 1.25x; the setter
        // writes the config value and, when a drone is found, applies the rate to it and sends it
        // to the server.
        rows.add(new SettingRow.Slider(tr(key), null, 0.1, 3.0, 0.05, value::get, v -> {
            value.set(v);
            DroneEntity d = drone != null ? drone : controlledDrone();
            if (d != null) setDroneRate(d, axis, (float) v);
        }, multiplier()));
    }

    private static void setDroneRate(DroneEntity drone, int axis, float value) {
        // Applied to the local entity first, then sent with the entity id, axis and value so the
        // server side matches.
        drone.setRateMultiplier(axis, value);
        ClientPacketDistributor.sendToServer(new DroneRatesPacket(drone.getId(), axis, value));
    }

    /** Receiver axis mapping row; listens for input while binding. */
    private void axis(String key, ModConfigSpec.IntValue axis, ModConfigSpec.BooleanValue invert) {
        // The row gets setListening so it can register itself as the row capturing input.
        rows.add(new AxisRow(tr(key), axis, invert, this::setListening));
    }

    /**
     * Every binding shown on the Keys tab, mod and vanilla alike; the same list is handed to each
     * key row and walked by the reset action.
     */
    private final List<KeyMapping> keyPeers = new ArrayList<>();

    private void buildKeys() {
        Options o = Minecraft.getInstance().options;
        // Cleared before refilling because buildKeys runs on every visit to the tab.
        keyPeers.clear();
        keyPeers.addAll(List.of(ModKeyBindings.ARM_SWITCH, ModKeyBindings.CYCLE_MODE, ModKeyBindings.MOUSE_MODE,
                ModKeyBindings.DRONE_YAW_LEFT, ModKeyBindings.DRONE_YAW_RIGHT, ModKeyBindings.CAMERA_UP,
                ModKeyBindings.CAMERA_DOWN, ModKeyBindings.PLANE_RESET_CAM, ModKeyBindings.FIRE_WEAPON,
                ModKeyBindings.FIRE_PAYLOAD, ModKeyBindings.PLANE_ORBIT, ModKeyBindings.PLANE_CALL_STRIKE, ModKeyBindings.OPEN_SETTINGS,
                ModKeyBindings.TOGGLE_HUD, ModKeyBindings.SAVE_REPLAY,
                ModKeyBindings.PLAY_REPLAY, ModKeyBindings.REPLAY_PAUSE, ModKeyBindings.REPLAY_SPEED,
                ModKeyBindings.REPLAY_BACK, ModKeyBindings.REPLAY_FORWARD,
                o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keySprint, o.keyShift));

        section("keys_flight");
        modKey(ModKeyBindings.ARM_SWITCH);
        modKey(ModKeyBindings.CYCLE_MODE);

        // Vanilla movement bindings are relabelled for flight; vanillaKey adds a hint naming the
        // original binding.
        vanillaKey("key_throttle_up", o.keyUp);
        vanillaKey("key_throttle_down", o.keyDown);
        vanillaKey("key_yaw_left", o.keyLeft);
        vanillaKey("key_yaw_right", o.keyRight);
        vanillaKey("key_exit", o.keyShift);

        section("keys_heavy", true);
        vanillaKey("key_climb", o.keyJump);
        vanillaKey("key_descend", o.keySprint);
        modKey(ModKeyBindings.DRONE_YAW_LEFT);
        modKey(ModKeyBindings.DRONE_YAW_RIGHT);
        modKey(ModKeyBindings.MOUSE_MODE);

        section("keys_camera");
        modKey(ModKeyBindings.CAMERA_UP);
        modKey(ModKeyBindings.CAMERA_DOWN);
        modKey(ModKeyBindings.PLANE_RESET_CAM);
        modKey(ModKeyBindings.TOGGLE_HUD);

        section("keys_weapons");
        modKey(ModKeyBindings.FIRE_WEAPON);
        modKey(ModKeyBindings.FIRE_PAYLOAD);

        section("keys_plane");
        modKey(ModKeyBindings.PLANE_ORBIT);
        modKey(ModKeyBindings.PLANE_CALL_STRIKE);

        section("keys_replay");
        modKey(ModKeyBindings.SAVE_REPLAY);
        modKey(ModKeyBindings.PLAY_REPLAY);
        modKey(ModKeyBindings.REPLAY_PAUSE);
        modKey(ModKeyBindings.REPLAY_SPEED);
        modKey(ModKeyBindings.REPLAY_BACK);
        modKey(ModKeyBindings.REPLAY_FORWARD);

        section("keys_interface");
        modKey(ModKeyBindings.OPEN_SETTINGS);

        // Only bindings named under key.fpv. are set back to default, leaving the vanilla keys in
        // keyPeers untouched; resetMapping then rebuilds the key lookup and the options are saved.
        rows.add(new SettingRow.Action(tr("reset_keys"), hint("reset_keys"), tr("reset"), true, () -> {
            for (KeyMapping key : keyPeers) {
                if (key.getName().startsWith("key.fpv.")) key.setToDefault();
            }
            KeyMapping.resetMapping();
            Minecraft.getInstance().options.save();
        }));
    }

    private void modKey(KeyMapping key) {
        // The label comes from the binding's own translation key, and no hint is given.
        rows.add(new KeyBindRow(Component.translatable(key.getName()), null, key, keyPeers, this::setListening));
    }

    private void vanillaKey(String labelKey, KeyMapping key) {
        // The hint fills the shared-key message with the vanilla binding's translated name.
        rows.add(new KeyBindRow(tr(labelKey),
                Component.translatable("settings.fpv.key_shared", Component.translatable(key.getName())),
                key, keyPeers, this::setListening));
    }

    /**
     * HUD toggles save on each change, and the two volume sliders save on release.
     */
    private void buildHud() {
        section("hud_osd");
        toggle("hud_telemetry", true, Config.HUD_TELEMETRY);
        toggle("hud_throttle_bar", false, Config.HUD_THROTTLE_BAR);
        toggle("hud_sticks", false, Config.HUD_STICKS);
        toggle("hud_crosshair", false, Config.HUD_CROSSHAIR);
        toggle("hud_heading", false, Config.HUD_HEADING);
        toggle("hud_roll_line", false, Config.HUD_ROLL_LINE);
        toggle("hud_pitch_ladder", false, Config.HUD_PITCH_LADDER);
        toggle("hud_damage", true, Config.HUD_DAMAGE);

        section("hud_extra");
        toggle("hud_hints", true, Config.HUD_HINTS);
        toggle("hud_netstats", true, Config.HUD_NETSTATS);
        toggle("fpv_props", true, Config.FPV_PROPS_IN_VIEW);
        toggle("slim_frames", true, Config.SLIM_FRAMES);

        section("sound", true);
        slider("sound_motor", true, Config.SOUND_MOTOR_VOLUME, 0.0, 1.0, 0.05, percent(100));
        slider("sound_effects", true, Config.SOUND_EFFECTS_VOLUME, 0.0, 1.0, 0.05, percent(100));

        // Restores every HUD toggle and both volume sliders to their defaults and saves once.
        rows.add(new SettingRow.Action(tr("reset_tab"), null, tr("reset"), true, () -> resetAll(
                Config.HUD_TELEMETRY, Config.HUD_THROTTLE_BAR, Config.HUD_STICKS, Config.HUD_CROSSHAIR,
                Config.HUD_HEADING, Config.HUD_ROLL_LINE, Config.HUD_PITCH_LADDER, Config.HUD_DAMAGE,
                Config.HUD_HINTS, Config.HUD_NETSTATS, Config.FPV_PROPS_IN_VIEW, Config.SLIM_FRAMES,
                Config.SOUND_MOTOR_VOLUME, Config.SOUND_EFFECTS_VOLUME)));
    }

    // endregion

    // region row builders — live, server-authoritative ServerRules

    private void buildCreative() {
        // A notice row is shown first whenever the game is not hosting the server itself.
        if (!Minecraft.getInstance().hasSingleplayerServer()) {
            rows.add(new NoticeRow(tr("creative_server")));
        }

        section("creative_rules");
        // Rule toggles send to the server on every change.
        ruleToggle("realistic_battery", ServerRule.BATTERY);
        ruleToggle("infinite_ammo", ServerRule.INFINITE_AMMO);
        ruleToggle("dev_no_damage", ServerRule.NO_DAMAGE);
        ruleToggle("realistic_radio", ServerRule.RADIO);
        ruleToggle("require_transmitter", ServerRule.REQUIRE_TRANSMITTER);
        ruleToggle("require_goggles", ServerRule.REQUIRE_GOGGLES);

        section("creative_explosions", true);
        // The stored power is shown divided by 4, so 4.0 reads 1.0x and each 0.2 step moves the
        // display by 0.05x.
        ruleSlider("dev_explosion", ServerRule.EXPLOSION_POWER, 0.2,
                v -> String.format(Locale.ROOT, "%.1fx", v / 4.0));
        // percent(1) shows the stored value unchanged with a percent sign.
        ruleSlider("dev_explosion_break", ServerRule.BLOCK_BREAK, 1.0, percent(1));
        ruleSlider("dev_explosion_fling", ServerRule.DEBRIS, 1.0, percent(1));
        ruleSlider("dev_explosion_damage", ServerRule.MOB_DAMAGE, 0.05, multiplier());
        // Shown in seconds with one decimal.
        ruleSlider("dev_explosion_cam_time", ServerRule.BLAST_CAMERA, 0.5,
                v -> String.format(Locale.ROOT, "%.1fs", v));

        section("creative_ordnance", true);
        rows.add(new NoticeRow(tr("creative_ordnance_command")));
        // Each row pairs an ordnance type with one of its stats; explosiveRow picks a toggle or a
        // slider from the parameter itself.
        explosiveRow(Explosive.MINI_ROCKET, Explosive.Stat.IMPACT_DAMAGE);
        explosiveRow(Explosive.MINI_ROCKET, Explosive.Stat.POWER);
        explosiveRow(Explosive.MINI_ROCKET, Explosive.Stat.BLOCKS);
        explosiveRow(Explosive.DROP_CHARGE, Explosive.Stat.POWER);
        explosiveRow(Explosive.DROP_CHARGE, Explosive.Stat.BLOCK_POWER);
        explosiveRow(Explosive.WARHEAD_HE, Explosive.Stat.POWER);
        explosiveRow(Explosive.WARHEAD_HE, Explosive.Stat.BLOCK_POWER);
        explosiveRow(Explosive.HOSTILE_DRONE, Explosive.Stat.POWER);
        explosiveRow(Explosive.HOSTILE_DRONE, Explosive.Stat.BREAK_BLOCKS);

        section("creative_flight");
        ruleSlider("dev_power", ServerRule.MOTOR_POWER, 0.05, multiplier());
        ruleSlider("dev_maxspeed", ServerRule.MAX_SPEED, 1.0, v -> Math.round(v) + " m/s");

        // Writes the default into every rule and ordnance entry and marks all of them dirty, so
        // the single send that follows carries the full table.
        rows.add(new SettingRow.Action(tr("reset_tab"), null, tr("reset"), true, () -> {
            for (ServerRule rule : ServerRule.values()) {
                rules[rule.ordinal()] = rule.defaultValue();
                dirtyRules[rule.ordinal()] = true;
            }
            for (ExplosiveParam param : ExplosiveParam.all()) {
                // The position in ExplosiveParam.all() is the index into explosives and
                // dirtyExplosives.
                int i = ExplosiveParam.all().indexOf(param);
                explosives[i] = param.defaultValue();
                dirtyExplosives[i] = true;
            }
            sendRules();
        }));
    }

    /** One ordnance stat: a toggle for flags, a slider otherwise. */
    private void explosiveRow(Explosive explosive, Explosive.Stat stat) {
        // The array index is resolved once here and captured by the row's lambdas.
        ExplosiveParam param = explosive.param(stat);
        int i = ExplosiveParam.all().indexOf(param);
        Component label = Component.translatable("settings.fpv.explosive_row",
                tr("explosive." + explosive.id), tr("explosive_stat." + stat.id));
        Component hint = hint("explosive_stat." + stat.id);

        // Flags are stored as 1.0 or 0.0 and read as on from 0.5 upward; a flag toggle sends
        // immediately.
        if (param.flag()) {
            rows.add(new SettingRow.Toggle(label, hint, () -> explosives[i] >= 0.5, v -> {
                explosives[i] = v ? 1.0 : 0.0;
                dirtyExplosives[i] = true;
                sendRules();
            }));
        } else {
            // Integer stats step by 1 and show rounded whole numbers; others step by 0.2 when max
            // is above 20, otherwise by 0.1, so a max of 50 gives 0.2 and a max of 10 gives 0.1.
            boolean whole = param.kind == ExplosiveParam.Kind.INTEGER;
            double step = whole ? 1.0 : (param.max > 20.0 ? 0.2 : 0.1);
            rows.add(new SettingRow.Slider(label, hint, param.min, param.max, step,
                    () -> explosives[i], v -> {
                        // The value is clamped by the parameter and only marked dirty; it is sent
                        // on release or when the screen closes.
                        explosives[i] = param.clamp(v);
                        dirtyExplosives[i] = true;
                    },
                    whole ? v -> Long.toString(Math.round(v)) : v -> String.format(Locale.ROOT, "%.1f", v)));
        }
    }

    private void ruleToggle(String key, ServerRule rule) {
        // The rule's ordinal is its index into rules and dirtyRules.
        int i = rule.ordinal();
        rows.add(new SettingRow.Toggle(tr(key), hint(key), () -> rules[i] >= 0.5, v -> {
            rules[i] = v ? 1.0 : 0.0;
            dirtyRules[i] = true;
            sendRules();
        }));
    }

    /**
     * The slider range comes from the rule; the setter stores the value unclamped and only marks
     * it dirty, leaving the send to the release or close.
     */
    private void ruleSlider(String key, ServerRule rule, double step, SettingRow.Slider.Format format) {
        int i = rule.ordinal();
        rows.add(new SettingRow.Slider(tr(key), hint(key), rule.min, rule.max, step,
                () -> rules[i],
                v -> {
                    rules[i] = v;
                    dirtyRules[i] = true;
                },
                format));
    }

    private void sendRules() {
        // A LinkedHashMap keeps the rules in enum order, followed by the ordnance entries in list
        // order, keyed by their ids.
        Map<String, Double> changes = new LinkedHashMap<>();
        for (ServerRule rule : ServerRule.values()) {
            if (dirtyRules[rule.ordinal()]) {
                // Each dirty flag is cleared as its entry is copied into the map.
                dirtyRules[rule.ordinal()] = false;
                changes.put(rule.id, rules[rule.ordinal()]);
            }
        }
        List<ExplosiveParam> params = ExplosiveParam.all();
        for (int i = 0; i < params.size(); i++) {
            if (dirtyExplosives[i]) {
                dirtyExplosives[i] = false;
                changes.put(params.get(i).id(), explosives[i]);
            }
        }
        // No packet is sent when nothing was dirty or when there is no client or connection.
        if (changes.isEmpty() || minecraft == null || minecraft.getConnection() == null) return;
        ClientPacketDistributor.sendToServer(new SetServerRulesPacket(changes));
    }

    /**
     * Replaces both working arrays with fresh copies; the row lambdas read the fields each time
     * rather than holding the old arrays, so they see the new values.
     */
    public void rulesChanged() {
        // Keep the local values while a slider is being dragged.
        if (pressed instanceof SettingRow.Slider) return;
        rules = ServerRule.currentValues();
        explosives = ExplosiveParam.currentValues();
    }

    // endregion

    private static void resetAll(ModConfigSpec.ConfigValue<?>... values) {
        // Each value is set back to its own default, and the config is saved once after all of
        // them.
        for (ModConfigSpec.ConfigValue value : values) value.set(value.getDefault());
        Config.save();
    }

    /**
     * Null clears the listening row; a different row replacing it stops the previous one.
     */
    private void setListening(SettingRow row) {
        if (row == null) {
            listening = null;
            return;
        }
        if (listening != null && listening != row) {
            SettingRow previous = listening;
            // Cleared before the old row is told to stop, so the field never points at a row that
            // is being stopped.
            listening = null;
            previous.stopListening();
        }
        listening = row;
    }

    /**
     * Ends any binding in progress; used on tab change, on an unhandled click and when closing.
     */
    private void stopListening() {
        if (listening != null) listening.stopListening();
        listening = null;
    }

    // region layout geometry

    private int contentX() {
        // The content column starts 14 px right of the sidebar and contentW leaves 14 px on its
        // right, inside the panel.
        return wx + sidebar + 14;
    }

    private int contentW() {
        return ww - sidebar - 28;
    }

    private int listTop() {
        return wy + HEADER_HEIGHT;
    }

    private int listBottom() {
        // The list ends 8 px above the panel's bottom edge.
        return wy + wh - 8;
    }

    /**
     * Sum of all row heights plus 10 px of bottom padding.
     */
    private int contentHeight() {
        int h = 0;
        for (SettingRow row : rows) h += row.height();
        return h + 10;
    }

    /**
     * With rows totalling 500 px and the 600 by 380 panel, the list is 326 px tall, so content 510
     * gives a maxScroll of 184; content that fits gives 0.
     */
    private int maxScroll() {
        return Math.max(0, contentHeight() - (listBottom() - listTop()));
    }

    private void clampScroll() {
        // Both values are clamped so a shorter list never leaves the view scrolled past its end.
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    @Override
    public void tick() {
        // Leaves the creative tab if the player lost creative mode or permission while the screen
        // is open.
        if (tab == Tab.CREATIVE && !creativeAllowed()) {
            tab = Tab.CONTROLS;
            buildRows();
        }
    }

    // endregion

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Uses real time, so the animations keep moving when the game itself is paused.
        float delta = minecraft.getDeltaTracker().getRealtimeDeltaTicks();
        // openAnim grows a quarter per tick and reaches 1 after four ticks.
        openAnim = Math.min(1f, openAnim + delta * 0.25f);
        // Each tick closes 60 percent of the gap to the target, capped at the full gap so it never
        // overshoots, and snaps to the target once within 0.25 px.
        scroll += (scrollTarget - scroll) * Math.min(1f, delta * 0.6f);
        if (Math.abs(scrollTarget - scroll) < 0.25) scroll = scrollTarget;

        // Black backdrop whose alpha rises from 0 to 96 as openAnim goes from 0 to 1.
        g.fill(0, 0, this.width, this.height, ((int) (openAnim * 96) << 24));

        // Scale the panel in around the screen centre.
        g.pose().pushMatrix();
        // Grows from 0.97 to 1.0 along the ease-out curve.
        float scale = 0.97f + 0.03f * easeOut(openAnim);
        g.pose().translate(this.width / 2f, this.height / 2f);
        g.pose().scale(scale, scale);
        g.pose().translate(-this.width / 2f, -this.height / 2f);

        // Drawn in order: drop shadow, panel body, outline, sidebar background and the sidebar
        // divider.
        g.fill(wx - 1, wy - 1, wx + ww + 1, wy + wh + 1, 0x60000000);
        SettingsUi.rect(g, wx, wy, ww, wh, 0xF2181A20);
        SettingsUi.outline(g, wx, wy, ww, wh, 0xFF2B2E37);
        g.fill(wx + 1, wy + 1, wx + sidebar, wy + wh - 1, 0xFF121419);
        g.fill(wx + sidebar, wy + 1, wx + sidebar + 1, wy + wh - 1, 0xFF2B2E37);

        renderSidebar(g, mouseX, mouseY);
        renderHeader(g);
        renderList(g, mouseX, mouseY, delta);
        g.pose().popMatrix();
        // Drawn unscaled, above the panel.
        renderRowTooltip(g, mouseX, mouseY);
    }

    /** Delayed tooltip with the hovered row's label and hint. */
    private void renderRowTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // No tooltip while a row is pressed or listening, nor until the row has been hovered for
        // TOOLTIP_DELAY_MS.
        if (tipRow == null || pressed != null || listening != null) return;
        if (Util.getMillis() - tipSince < TOOLTIP_DELAY_MS) return;
        List<FormattedCharSequence> lines = new ArrayList<>();
        int wrap = Math.min(TOOLTIP_WIDTH, this.width - 24);
        // Empty labels are skipped; labelLines marks where the hint lines begin.
        if (!tipRow.label.getString().isEmpty()) lines.addAll(this.font.split(tipRow.label, wrap));
        int labelLines = lines.size();
        if (tipRow.hint != null) lines.addAll(this.font.split(tipRow.hint, wrap));
        if (lines.isEmpty()) return;
        int tw = 0;
        for (FormattedCharSequence line : lines) tw = Math.max(tw, this.font.width(line));
        int bw = tw + 12;
        // Ten pixels per line plus 8 px padding, plus 3 px between label and hint when both exist;
        // two label lines and three hint lines give 50 + 8 + 3 = 61.
        int bh = lines.size() * 10 + 8 + (labelLines > 0 && labelLines < lines.size() ? 3 : 0);
        // The box sits 12 px right of and 14 px below the pointer, is pulled left to stay on
        // screen, and flips above the pointer when it would pass the bottom edge, never higher
        // than 4 px from the top.
        int bx = Math.min(mouseX + 12, this.width - bw - 4);
        int by = mouseY + 14;
        if (by + bh > this.height - 4) by = Math.max(4, mouseY - bh - 6);
        // Moves to a new layer so the tooltip is drawn over the panel.
        g.nextStratum();
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0x60000000);
        SettingsUi.rect(g, bx, by, bw, bh, 0xF8111317);
        SettingsUi.outline(g, bx, by, bw, bh, 0xFF2B2E37);
        int ly = by + 5;
        for (int i = 0; i < lines.size(); i++) {
            if (i == labelLines && i > 0) ly += 3;
            g.text(this.font, lines.get(i), bx + 6, ly, i < labelLines ? 0xFFE8EAF0 : 0xFF8D92A0, false);
            ly += 10;
        }
    }

    /**
     * Cubic ease-out: t of 0.5 gives 0.875, so most of the motion happens early.
     */
    private static float easeOut(float t) {
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    private void renderSidebar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        boolean wide = sidebar == SIDEBAR_WIDE;

        // Wordmark.
        int bx = wx + (wide ? 12 : (sidebar - 12) / 2);
        SettingsUi.droneIcon(g, bx, wy + 13, 0xFFFFB733);
        if (wide) {
            g.text(this.font, Component.literal("FPV").withStyle(s -> s.withBold(true)), bx + 18, wy + 11, 0xFFE8EAF0, false);
            g.text(this.font, tr("brand_sub"), bx + 18, wy + 21, 0xFF5A5F6B, false);
        }

        // Tab strip.
        int ty = wy + HEADER_HEIGHT - 2;
        for (Tab t : visibleTabs()) {
            boolean active = t == tab;
            boolean hot = SettingsUi.inside(mouseX, mouseY, wx + 6, ty, sidebar - 12, TAB_HEIGHT);
            if (active) {
                SettingsUi.rect(g, wx + 6, ty, sidebar - 12, TAB_HEIGHT, 0x22FFB733);
                g.fill(wx + 6, ty + 5, wx + 8, ty + TAB_HEIGHT - 5, 0xFFFFB733);
            } else if (hot) {
                SettingsUi.rect(g, wx + 6, ty, sidebar - 12, TAB_HEIGHT, 0x14FFFFFF);
            }
            int color = active ? 0xFFFFB733 : (hot ? 0xFFE8EAF0 : 0xFF8D92A0);
            // In the narrow sidebar the icon is centred horizontally; the wide one puts it at a
            // fixed inset with the label to its right.
            int iconX = wide ? wx + 16 : wx + (sidebar - this.font.width(t.icon)) / 2;
            g.text(this.font, t.icon, iconX, ty + 8, color, false);
            if (wide) {
                g.text(this.font, Component.translatable(t.labelKey), wx + 30, ty + 8, active ? 0xFFE8EAF0 : color, false);
            }
            ty += TAB_HEIGHT + 2;
        }

        // Done button pinned low.
        int doneY = wy + wh - 30;
        int doneX = wx + 8;
        int doneW = sidebar - 16;
        boolean doneHot = SettingsUi.inside(mouseX, mouseY, doneX, doneY, doneW, 20);
        SettingsUi.rect(g, doneX, doneY, doneW, 20, doneHot ? 0xFFFFC555 : 0xFFFFB733);
        Component done = wide ? Component.translatable("gui.done") : Component.literal("✔");
        g.text(this.font, done, doneX + (doneW - this.font.width(done)) / 2, doneY + 6, 0xFF1A1A1F, false);
    }

    /**
     * Bold tab title, then the subtitle from the tab's label key plus .sub, clipped to the content
     * width, then a divider line.
     */
    private void renderHeader(GuiGraphicsExtractor g) {
        int x = contentX();
        g.text(this.font, Component.translatable(tab.labelKey).withStyle(s -> s.withBold(true)), x, wy + 12, 0xFFE8EAF0, false);
        SettingRow.drawClipped(g, this.font, Component.translatable(tab.labelKey + ".sub"), x, wy + 25, contentW(), 0xFF8D92A0);
        g.fill(x, wy + HEADER_HEIGHT - 5, x + contentW(), wy + HEADER_HEIGHT - 4, 0xFF2B2E37);
    }

    /**
     * Rows are placed from the list top minus the rounded scroll; only rows that overlap the
     * visible range are drawn, but every row advances y so positions match the hit test.
     */
    private void renderList(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int top = listTop();
        int bottom = listBottom();
        int x = contentX();
        int w = contentW() - 8; // leave the scrollbar gutter out of row geometry

        // Outside the list the rows receive -1 coordinates, so parts scrolled under the header or
        // footer never show as hovered.
        boolean mouseInList = mouseY >= top && mouseY < bottom;
        g.enableScissor(x - 2, top, x + contentW() + 2, bottom);
        int y = top - (int) Math.round(scroll);
        SettingRow hovered = null;
        for (SettingRow row : rows) {
            int h = row.height();
            if (y + h >= top && y <= bottom) {
                // Hover highlighting is off while any row is listening, and the listening row
                // keeps its highlight.
                boolean hot = mouseInList && row.hoverable() && listening == null
                        && SettingsUi.inside(mouseX, mouseY, x, y, w, h);
                if (hot) hovered = row;
                if (hot || row == listening) SettingsUi.rect(g, x, y + 1, w, h - 2, 0x10FFFFFF);
                row.render(g, this.font, x, y, w, mouseInList ? mouseX : -1, mouseInList ? mouseY : -1, delta);
            }
            y += h;
        }
        g.disableScissor();

        // Restarts the tooltip timer whenever the hovered row changes, including to null.
        if (hovered != tipRow) { tipRow = hovered; tipSince = Util.getMillis(); }

        // Fade the edges while rows are scrolled out of view.
        if (scroll > 0.5) g.fillGradient(x - 2, top, x + contentW() + 2, top + 8, 0x40000000, 0);
        // A shadow appears at the top once the list is scrolled and at the bottom while more rows
        // lie below.
        if (scroll < maxScroll() - 0.5) g.fillGradient(x - 2, bottom - 8, x + contentW() + 2, bottom, 0, 0x40000000);

        int max = maxScroll();
        if (max > 0) {
            int trackX = x + contentW() - 3;
            int trackH = bottom - top;
            // Thumb height is trackH squared over trackH plus max, at least 20; a 326 px track
            // with max 184 gives 208, and the thumb moves by scroll over max across the remaining
            // 118 px.
            int thumbH = Math.max(20, trackH * trackH / (trackH + max));
            int thumbY = top + (int) Math.round((trackH - thumbH) * (scroll / max));
            boolean hot = draggingScrollbar || SettingsUi.inside(mouseX, mouseY, trackX - 3, top, 9, trackH);
            g.fill(trackX, top, trackX + 3, bottom, 0x20FFFFFF);
            SettingsUi.rect(g, trackX, thumbY, 3, thumbH, hot ? 0xFFFFB733 : 0x80FFFFFF);
        }
    }

    // region input

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Order of checks: listening row, tabs, Done, scrollbar, then the rows.
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        tipSince = Util.getMillis() + 60_000; // hide the tooltip after a click
        SettingRow cancelled = null;
        // The listening row sees the click first, which lets it bind a mouse button.
        if (listening != null) {
            if (listening.listenMouse(button)) return true;
            // A click the listening row didn't take ends listening.
            cancelled = listening;
            stopListening();
        }

        // Uses the same tab layout as renderSidebar so clicks land on the drawn tabs.
        int ty = wy + HEADER_HEIGHT - 2;
        for (Tab t : visibleTabs()) {
            if (SettingsUi.inside(mx, my, wx + 6, ty, sidebar - 12, TAB_HEIGHT)) {
                selectTab(t);
                return true;
            }
            ty += TAB_HEIGHT + 2;
        }
        // Hit test of the Done button pinned near the bottom of the sidebar.
        if (SettingsUi.inside(mx, my, wx + 8, wy + wh - 30, sidebar - 16, 20)) {
            SettingRow.click();
            onClose();
            return true;
        }

        int top = listTop();
        int bottom = listBottom();
        int x = contentX();
        int w = contentW() - 8;

        // Scrollbar drag: grab the thumb, click the track to jump there.
        int max = maxScroll();
        // The gutter is 9 px wide starting 6 px left of the content's right edge, the same area
        // renderList uses for the thumb highlight.
        if (max > 0 && SettingsUi.inside(mx, my, x + contentW() - 6, top, 9, bottom - top)) {
            int trackH = bottom - top;
            int thumbH = Math.max(20, trackH * trackH / (trackH + max));
            int thumbY = top + (int) Math.round((trackH - thumbH) * (scroll / max));
            // A click off the thumb jumps so its centre lands on the pointer; thumbY is then
            // recomputed so the drag grab offset is half the thumb.
            if (my < thumbY || my > thumbY + thumbH) {
                scrollTarget = scroll = Math.max(0, Math.min(max, (my - top - thumbH / 2.0) / (trackH - thumbH) * max));
                thumbY = top + (int) Math.round((trackH - thumbH) * (scroll / max));
            }
            draggingScrollbar = true;
            scrollbarGrab = my - thumbY;
            return true;
        }

        // Walks the rows in the same order and from the same start as renderList.
        if (my >= top && my < bottom) {
            int y = top - (int) Math.round(scroll);
            for (SettingRow row : rows) {
                int h = row.height();
                // Stops at the first row under the pointer; if that row declines the click, the
                // event goes to the base screen.
                if (my >= y && my < y + h && mx >= x && mx < x + w) {
                    if (row == cancelled && button == 0) return true; // the click that ended listening doesn't also press the row
                    if (row.mouseClicked(mx, my, button, x, y, w)) {
                        // Remembered so drag and release events go to the same row.
                        pressed = row;
                        return true;
                    }
                    break;
                }
                y += h;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        double mx = event.x();
        double my = event.y();
        if (draggingScrollbar) {
            int top = listTop();
            int trackH = listBottom() - top;
            int max = maxScroll();
            // The thumb position keeps the grab offset; the check skips the update when the thumb
            // fills the whole track, since that division would be by zero.
            int thumbH = Math.max(20, trackH * trackH / (trackH + max));
            if (trackH > thumbH) {
                scrollTarget = scroll = Math.max(0, Math.min(max, (my - top - scrollbarGrab) / (trackH - thumbH) * max));
            }
            return true;
        }
        // The pressed row gets the same x and gutter-reduced width it was laid out with.
        if (pressed != null && pressed.mouseDragged(mx, my, contentX(), contentW() - 8)) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a scrollbar drag, wherever it happens.
        draggingScrollbar = false;
        if (pressed != null) {
            pressed.mouseReleased();
            if (pressed instanceof SettingRow.Slider) {
                // Sliders commit on release: rules go to the server, everything else is saved.
                if (tab == Tab.CREATIVE) sendRules();
                else Config.save();
            }
            // Cleared after the commit so the next press starts fresh.
            pressed = null;
        }
        return super.mouseReleased(event);
    }

    /**
     * Clearing tipRow restarts the tooltip timer on the next frame.
     */
    public boolean mouseScrolled(double mx, double my, double scrollX, double amount) {
        tipRow = null;
        if (listening != null) return true; // swallow scroll during binding
        if (mx < wx + sidebar) {
            // Scrolling over the sidebar switches tabs.
            List<Tab> tabs = visibleTabs();
            // Wheel down moves to the next tab and wheel up to the previous one; there is no wrap
            // at either end.
            int i = tabs.indexOf(tab) + (amount < 0 ? 1 : -1);
            if (i >= 0 && i < tabs.size()) selectTab(tabs.get(i));
            return true;
        }
        // Each unit of wheel movement scrolls 28 px, clamped to the list.
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget - amount * 28));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // The key code and the scan code are both handed to a listening row.
        int scanCode = event.keycode();
        if (listening != null) {
            // While binding, every key goes to the row, Esc included, since shouldCloseOnEsc is
            // false then.
            listening.keyPressed(keyCode, scanCode);
            return true;
        }
        // Tab / Shift+Tab cycle through the tabs.
        if (keyCode == 43 /* TAB */) {
            List<Tab> tabs = visibleTabs();
            int step = event.hasShiftDown() ? -1 : 1;
            // floorMod wraps the index, so Shift+Tab on the first tab goes to the last one.
            selectTab(tabs.get(Math.floorMod(tabs.indexOf(tab) + step, tabs.size())));
            return true;
        }
        if (keyCode == 78 /* PAGE_DOWN */ || keyCode == 75 /* PAGE_UP */) {
            // One page is the visible list height minus 30 px of overlap; a 326 px list scrolls
            // 296 px per press.
            int page = listBottom() - listTop() - 30;
            scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget + (keyCode == 78 ? page : -page)));
            return true;
        }
        // The same key that opens the screen also closes it.
        if (ModKeyBindings.OPEN_SETTINGS.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    // endregion

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is left to the listening row while a binding is in progress instead of closing the
        // screen.
        return listening == null;
    }

    @Override
    public void onClose() {
        // Ends any binding, sends pending rule changes, saves the config and returns to the parent
        // screen.
        stopListening();
        // Send any pending rule changes before leaving.
        sendRules();
        Config.save();
        minecraft.gui.setScreen(parent);
    }

    /**
     * The enum order is the sidebar order and the Tab key cycling order; labelKey plus .sub gives
     * the header subtitle.
     */
    private enum Tab {
        CONTROLS("settings.fpv.tab_controls", "✥"),
        KEYS("settings.fpv.tab_keys", "⌨"),
        HUD("settings.fpv.tab_hud", "▣"),
        CREATIVE("settings.fpv.tab_creative", "✦");

        final String labelKey;
        final String icon;

        Tab(String labelKey, String icon) {
            this.labelKey = labelKey;
            this.icon = icon;
        }
    }

    /** Highlighted, non-interactive notice line. */
    private static final class NoticeRow extends SettingRow {
        /**
         * Has no hint, and since it is not hoverable it gets no highlight or tooltip.
         */
        NoticeRow(Component text) {
            super(text, null);
        }

        @Override
        int height() {
            // 28 px leaves 4 px of space above and below the 20 px band.
            return 28;
        }

        @Override
        boolean hoverable() {
            return false;
        }

        @Override
        void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            // The whole row is drawn here: tinted band, accent bar on its left and the label text
            // clipped to the band.
            SettingsUi.rect(g, x, y + 4, w, 20, 0x22FFB733);
            g.fill(x, y + 4, x + 2, y + 24, 0xFFFFB733);
            drawClipped(g, font, label, x + 8, y + 10, w - 14, 0xFFFFB733);
        }

        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
        }
    }

    /** Controller connection status with a rescan button. */
    private static final class ControllerStatusRow extends SettingRow {
        ControllerStatusRow() {
            // Empty label and no hint, so no tooltip is ever shown for this row.
            super(Component.empty(), null);
        }

        @Override
        void render(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            // Status dot is green when connected and grey otherwise, with the controller name or a
            // none message beside it.
            boolean connected = RCController.isConnected();
            int cy = y + height() / 2;
            SettingsUi.pill(g, x + 8, cy - 3, 6, 6, connected ? 0xFF5FD37A : 0xFF5A5F6B);
            Component status = connected ? Component.literal(RCController.getControllerName()) : Component.translatable("settings.fpv.controller_none");
            // The status text is clipped to leave room for the control on the right.
            drawClipped(g, font, status, x + 20, cy - 4, w - controlWidth(w) - 30, connected ? 0xFFE8EAF0 : 0xFF8D92A0);
            renderControl(g, font, x + w - controlWidth(w) - 8, y, controlWidth(w), mouseX, mouseY, delta);
        }

        @Override
        void renderControl(GuiGraphicsExtractor g, Font font, int x, int y, int w, int mouseX, int mouseY, float delta) {
            Component text = Component.translatable("settings.fpv.controller_rescan");
            // The button is its text plus 20 px wide, capped at the control width, right-aligned
            // and centred vertically at 16 px high.
            int bw = Math.min(w, font.width(text) + 20);
            int bx = x + w - bw;
            int by = y + (height() - 16) / 2;
            boolean hot = SettingsUi.inside(mouseX, mouseY, bx, by, bw, 16);
            SettingsUi.rect(g, bx, by, bw, 16, hot ? 0xFF2C3039 : 0xFF22252D);
            SettingsUi.outline(g, bx, by, bw, 16, 0xFF2B2E37);
            g.text(font, text, bx + (bw - font.width(text)) / 2, by + 4, 0xFFE8EAF0, false);
        }

        @Override
        boolean mouseClicked(double mx, double my, int button, int x, int y, int w) {
            // Counts a left click anywhere from the control area's left edge rightward, rescans,
            // and returns true so the row becomes the pressed row.
            if (button == 0 && mx >= x + w - controlWidth(w) - 8) {
                RCController.scan();
                click();
                return true;
            }
            return false;
        }
    }
}
