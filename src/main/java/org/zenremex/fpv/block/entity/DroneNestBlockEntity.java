/*
 * Spawns NPC drones from a nest block on a randomized cooldown, but only while a player is within
 * range and fewer than the cap of this nest's drones are alive nearby. Each drone is tagged with
 * the nest position and a per-nest UUID, and both the spawn cap and status use that tag to count
 * only this nest's drones. Spawning picks a drone type and searches for a clear launch point above
 * the block. If no point is found, that attempt is skipped. Cooldown and nest UUID persist across
 * saves.
 */
package org.zenremex.fpv.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.zenremex.fpv.entity.ModEntities;
import org.zenremex.fpv.entity.NpcDroneEntity;
import org.zenremex.fpv.sound.ModSounds;

/**
 * A spawner / nest for NPC drones. It only ever spawns when a player is close enough,
 * and caps how many of its own drones are alive.
 */
public class DroneNestBlockEntity extends BlockEntity {
    private static final double ACTIVATION_RANGE = 40.0;
    private static final double COUNT_RADIUS = 48.0;
    /**
     * The cap counts tagged drones within COUNT_RADIUS, which reaches farther than
     * ACTIVATION_RANGE, so drones that drift beyond the activation range still count.
     */
    private static final int MAX_ALIVE = 4;
    private static final int MIN_DELAY = 160;
    private static final int MAX_DELAY = 280;

    private int cooldown = 60;
    /**
     * Random for each new block entity, then replaced on load by the saved value, so a reloaded
     * nest still recognises drones it spawned earlier.
     */
    private UUID nestId = UUID.randomUUID();

    public DroneNestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRONE_NEST.get(), pos, state);
    }

    /**
     * On a client level the alive count is reported as 0. The last argument turns remaining
     * cooldown ticks into whole seconds with integer division, so 59 ticks shows 2.
     */
    public Component status(net.minecraft.world.level.Level level) {
        int alive = level instanceof ServerLevel sl
            ? sl.getEntitiesOfClass(NpcDroneEntity.class,
                new AABB(worldPosition).inflate(COUNT_RADIUS),
                d -> d.isOwnedByNest(worldPosition, nestId)).size() : 0;
        boolean near = level.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
            ACTIVATION_RANGE, false) != null;
        return Component.translatable(near ? "msg.fpv.nest_status" : "msg.fpv.nest_idle",
            alive, MAX_ALIVE, Math.max(0, cooldown) / 20);
    }

    public static void serverTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
                                  DroneNestBlockEntity be) {
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        if (cooldown > 0) { cooldown--; return; }
        // The delay is reset before the player and cap checks, so those checks run once per delay
        // whatever their outcome. nextInt(120) gives a delay of 160 to 279 ticks.
        cooldown = MIN_DELAY + level.getRandom().nextInt(MAX_DELAY - MIN_DELAY);

        // Only spawn when a player is nearby.
        net.minecraft.world.entity.player.Player near = level.getNearestPlayer(
            worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
            ACTIVATION_RANGE, false);
        if (near == null) return;

        int alive = level.getEntitiesOfClass(NpcDroneEntity.class,
            new AABB(worldPosition).inflate(COUNT_RADIUS),
            d -> d.isOwnedByNest(worldPosition, nestId)).size();
        if (alive >= MAX_ALIVE) return;

        spawnDrone(level);
    }

    private void spawnDrone(ServerLevel level) {
        // Mostly hostile drones, the rest patrol drones.
        NpcDroneEntity drone = level.getRandom().nextFloat() < 0.7f
            ? ModEntities.HOSTILE_DRONE.get().create(level, EntitySpawnReason.EVENT)
            : ModEntities.PATROL_DRONE.get().create(level, EntitySpawnReason.EVENT);
        // If creation or the launch search fails, nothing is added and the next attempt waits for
        // the delay already set in tick.
        if (drone == null) return;

        Vec3 launch = findLaunchPoint(level, drone);
        if (launch == null) return;

        drone.setPos(launch.x, launch.y, launch.z);
        drone.setAnchor(worldPosition.above(2));
        // isOwnedByNest matches this tag in both tick and status, so a drone without it is not
        // counted against the cap.
        drone.setOwnerNest(worldPosition, nestId);
        drone.finalizeSpawn(level, level.getCurrentDifficultyAt(worldPosition), EntitySpawnReason.SPAWNER, null);
        drone.setPersistenceRequired();
        level.addFreshEntity(drone);
        level.playSound(null, worldPosition, ModSounds.NEST_DEPLOY.get(), SoundSource.BLOCKS, 1.0F, 0.8F);
    }

    private Vec3 findLaunchPoint(ServerLevel level, NpcDroneEntity drone) {
        Vec3 origin = Vec3.atCenterOf(worldPosition.above(2));
        // Tries up to 16 random points within ±3 blocks horizontally and 0 to 2.5 blocks up from
        // the centre of the block two above the nest.
        for (int i = 0; i < 16; i++) {
            Vec3 candidate = origin.add(
                (level.getRandom().nextDouble() * 2.0 - 1.0) * 3.0,
                level.getRandom().nextDouble() * 2.5,
                (level.getRandom().nextDouble() * 2.0 - 1.0) * 3.0);
            // The drone is moved to each candidate so that its own bounding box is tested for
            // collision. spawnDrone sets the final position again afterwards.
            drone.setPos(candidate.x, candidate.y, candidate.z);
            if (!level.noCollision(drone, drone.getBoundingBox())) continue;
            // A candidate is accepted only if a block-collider ray from the origin to it hits
            // nothing, so the drone is not placed behind a wall.
            if (level.clip(new ClipContext(origin, candidate, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone))
                    .getType() == HitResult.Type.MISS) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys keep the current values: the cooldown stays as it is and the random UUID is
        // kept.
        cooldown = input.getIntOr("Cooldown", cooldown);
        input.read("NestId", UUIDUtil.CODEC).ifPresent(id -> nestId = id);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Cooldown", cooldown);
        output.store("NestId", UUIDUtil.CODEC, nestId);
    }
}
