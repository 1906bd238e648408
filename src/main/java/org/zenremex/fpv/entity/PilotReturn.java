package org.zenremex.fpv.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where to put a player after they stop flying. Holds the destination DIMENSION + POSITION as one
 * value (not a raw ServerLevel reference): the dimension key is stored and the level is resolved at
 * the moment of the return. {@link #capture} snapshots the player's spot, {@link #at} snapshots an
 * entity's spot, and {@link #send} performs the move.
 */
public record PilotReturn(
    ResourceKey<Level> dimension,
    Vec3 pos
) {

  /** Stored in the player's persistent NBT so the session can read it back later. */
  public static final Codec<PilotReturn> CODEC = RecordCodecBuilder.create(i -> i.group(
      Level.RESOURCE_KEY_CODEC.fieldOf("Dim").forGetter(PilotReturn::dimension),
      Vec3.CODEC.fieldOf("Pos").forGetter(PilotReturn::pos)
  ).apply(
      i,
      PilotReturn::new
  ));

  /** The player's own current spot + dimension — the takeoff point to return to. */
  public static PilotReturn capture(
      ServerPlayer player,
      Entity craft
  ) {
    // The player's own position is taken, not the craft's.
    Vec3 pos = player.position();
    // Never bring a player home exactly inside the craft — nudge them up if they'd overlap it.
    if (pos.distanceToSqr(craft.position()) < 1.0E-4) {
      pos = pos.add(
          0,
          1,
          0
      );
    }
    return new PilotReturn(
        player.level().dimension(),
        pos
    );
  }

  /** The given entity's current spot + dimension. */
  public static PilotReturn at(Entity anchor) {
    return new PilotReturn(
        anchor.level().dimension(),
        anchor.position()
    );
  }

  /**
   * Teleport the player to wherever this return records, restoring their camera to themselves. Cross-dimension
   * aware; a dimension the server no longer knows falls back to the player's current level so they're never
   * stranded.
   */
  public void send(ServerPlayer player) {
    // The level is looked up when the return happens, because only the dimension key is stored.
    ServerLevel target = player.level().getServer().getLevel(this.dimension);
    if (target == null) target = player.level();
    // The player leaves any vehicle before the teleport so they arrive on foot.
    player.stopRiding();
    player.setCamera(player);                           // drop any spectate camera + restore own view
    // An empty relative set means the stored coordinates are absolute, and the player's current
    // rotation is kept.
    player.teleportTo(
        target,
        this.pos.x,
        this.pos.y,
        this.pos.z,
        Set.of(),
        player.getYRot(),
        player.getXRot(),
        true
    );
    // Clearing motion stops the player arriving with leftover velocity.
    player.setDeltaMovement(Vec3.ZERO);
    player.resetFallDistance();                         // no fall damage from the craft's altitude
  }

}
