package org.zenremex.fpv.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tracks which player is remote-piloting which craft, and owns the player-state hygiene around
 * flight. Anything that takes a player out of a session unnaturally — logout, death, dimension
 * change — must repair them, or they're left invisible, invulnerable or on a foreign camera.
 *
 * <p>The session flags (captured player state) are kept as NBT in the player's persistent data,
 * so they survive a relog; {@link #onLogin} and {@link #onRespawn} use them to repair the player.
 */
@EventBusSubscriber(modid = "fpv")
public final class PilotSessions {

  private static final String FLAG = "fpv_pilot_session";
  private static final String WAS_INVULNERABLE = "fpv_was_invulnerable";
  private static final String HOME = "fpv_pilot_home";

  /**
   * This map is in memory only and is lost on restart. The NBT flags are what let login repair the
   * player afterwards.
   */
  private static final Map<UUID, Entity> ACTIVE = new ConcurrentHashMap<>();

  private PilotSessions() {
  }

  /** Record that {@code pilot} is flying {@code craft}, arming the repair on disconnect. */
  public static void open(
      ServerPlayer pilot,
      Entity craft,
      PilotReturn home
  ) {
    // A second open for the same player replaces the craft recorded before.
    ACTIVE.put(
        pilot.getUUID(),
        craft
    );
    CompoundTag data = pilot.getPersistentData();
    data.putBoolean(
        FLAG,
        true
    );
    // The invulnerability the player had before the flight is recorded here so repair can put it
    // back.
    data.putBoolean(
        WAS_INVULNERABLE,
        pilot.isPermanentlyInvulnerable()
    );
    // The pilot's takeoff spot + dimension. In NBT so a relog mid-flight can still deliver them home.
    if (home != null) data.store(
        HOME,
        PilotReturn.CODEC,
        home
    );
  }

  /**
   * The player's recorded takeoff return point, or null if none is stored. Read, not cleared:
   * {@link #close} drops all the session fields and repair consumes it on the next login.
   */
  public static PilotReturn home(ServerPlayer pilot) {
    CompoundTag data = pilot.getPersistentData();
    // Returns null when no HOME field is stored.
    return data.read(
        HOME,
        PilotReturn.CODEC
    ).orElse(null);
  }

  /**
   * Push the player's current non-default entity-data values to just that player, so their own client
   * sees the current flags.
   */
  public static void syncFlagsToSelf(ServerPlayer player) {
    List<SynchedEntityData.DataValue<?>> values = player.getEntityData().getNonDefaultValues();
    // The packet is skipped when every value is still at its default.
    if (values != null && !values.isEmpty()) {
      player.connection.send(new ClientboundSetEntityDataPacket(
          player.getId(),
          values
      ));
    }
  }

  /**
   * Clear the session after a clean exit. Takes the player so the persisted flags go too — otherwise a
   * stale flag would trigger a bogus repair at their next login.
   */
  public static void close(ServerPlayer player) {
    ACTIVE.remove(player.getUUID());
    clearFlag(player);
  }

  /** Drop the in-memory record without touching player state. */
  public static void forget(UUID pilot) {
    if (pilot != null) ACTIVE.remove(pilot);
  }

  // --- Repair triggers, all funneled through abort/repair. ---

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Logout, dimension change and death all end the session the same way, and none of them moves
    // the player.
    if (event.getEntity() instanceof ServerPlayer sp) abort(sp);
  }

  @SubscribeEvent
  public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer sp) abort(sp);
  }

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    if (event.getEntity() instanceof ServerPlayer sp) abort(sp);
  }

  /**
   * Fires on the newly created player after death or leaving the End. Any live session is over by then, so
   * the in-memory record is dropped and the player's state is repaired without moving them.
   */
  @SubscribeEvent
  public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
    if (event.getEntity() instanceof ServerPlayer sp) {
      // The respawned player object is new, so only the map entry is dropped here; the drone is
      // not told to end control.
      ACTIVE.remove(sp.getUUID());
      repair(
          sp,
          false
      );
    }
  }

  /** Relog safety net: a session flag surviving here means the flight ended without a clean close. */
  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    // Login is the only trigger that also sends the player back to their takeoff point.
    if (event.getEntity() instanceof ServerPlayer sp) repair(
        sp,
        true
    );
  }

  /**
   * A remotely piloted drone left the level: the pilot is not riding it, so no dismount runs — end the
   * remote control here. No-op for a drone without a remote pilot.
   */
  @SubscribeEvent
  public static void onCraftLeavesLevel(EntityLeaveLevelEvent event) {
    // The event also fires on the client, where there is no session to end.
    if (event.getLevel().isClientSide()) return;
    if (event.getEntity() instanceof DroneEntity drone && drone.hasRemotePilot()) {
      drone.endRemoteControl();
    }
  }

  private static void abort(ServerPlayer player) {
    // Removing the entry hands back the craft, so the drone's remote control ends along with the
    // session. A non-drone craft is only dismounted, and only if the player is riding it.
    Entity craft = ACTIVE.remove(player.getUUID());
    if (craft instanceof DroneEntity drone) drone.endRemoteControl();
    if (player.getVehicle() instanceof Pilotable) player.stopRiding();
    repair(
        player,
        false
    );
  }

  /**
   * Restore the player from whatever the flags say. {@code sendHome} is true only on login, where the
   * player is also returned to their recorded takeoff point; every other caller passes false.
   */
  private static void repair(
      ServerPlayer player,
      boolean sendHome
  ) {
    CompoundTag data = player.getPersistentData();
    // With no flag set, repair does nothing. This makes repeated triggers safe: death clears the
    // flag, so the respawn that follows returns here.
    if (!data.getBooleanOr(
        FLAG,
        false
    )) return;
    boolean wasInvulnerable = data.getBooleanOr(
        WAS_INVULNERABLE,
        false
    );
    // Read the return point BEFORE clearFlag() drops the field.
    PilotReturn home = sendHome ? home(player) : null;
    clearFlag(player);

    // Undo the session's invisibility and restore the invulnerability the player had before flying.
    player.setInvisible(false);
    player.setPermanentlyInvulnerable(wasInvulnerable);
    if (player.getCamera() != player) player.setCamera(player); // a spectate camera can outlive the session's target
    if (home != null) home.send(player);                         // sends + re-cameras + zeros the fall for us
  }

  private static void clearFlag(ServerPlayer player) {
    // All three session fields are removed together, so no stale return point or invulnerability
    // value outlives the flag.
    CompoundTag data = player.getPersistentData();
    data.remove(FLAG);
    data.remove(WAS_INVULNERABLE);
    data.remove(HOME);
  }

}
