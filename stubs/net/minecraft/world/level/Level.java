// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A world of one dimension: block states (air where nothing was set) and block entities by
 * position, and its entities in a list. Every chunk counts as loaded; the build height is
 * {@code MIN_Y..MAX_Y}. Sounds and explosions are recorded; particles are dropped.
 */
public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = Codec.of(
            key -> StringTag.valueOf(key.identifier().toString()),
            tag -> dimensionKey(Identifier.parse(((StringTag) tag).value())));

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int SEA_LEVEL = 63;

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private final List<Explosion> explosions = new ArrayList<>();
    protected long gameTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return dimensionKey(Identifier.fromNamespaceAndPath("minecraft", path));
    }

    private static ResourceKey<Level> dimensionKey(Identifier id) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")), id);
    }

    // ---- identity ----

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server of a server level; null on the client. */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(difficulty);
    }

    // ---- height ----

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block y inside the build height. */
    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    /** The y just above the top block of the column that counts for the heightmap type (min y when none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockState state = blocks.get(new BlockPos(x, y, z).asLong());
            if (state != null && type.isOpaque().test(state)) return y + 1;
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- chunks: all loaded ----

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(BlockPos pos) {
        return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(pos));
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.asLong());
        return be == null || be.isRemoved() ? null : be;
    }

    /** Every block entity of the level (a copy). */
    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /**
     * Sets the state at pos. A different block drops the old block entity (and calls the old block's
     * removal hook on a server); an {@link EntityBlock} gets a fresh block entity. Flag 1 updates the
     * neighbours. Returns false outside the build height or when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);

        boolean sameBlock = old.getBlock() == state.getBlock();
        BlockEntity oldBe = blockEntities.get(key);
        if (oldBe != null && !sameBlock) {
            if (!clientSide) oldBe.preRemoveSideEffects(pos, old);
            oldBe.setRemoved();
            blockEntities.remove(key);
        }
        if (!sameBlock && this instanceof ServerLevel server) {
            old.onRemoved(server, pos);
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(key);
            if (be == null) {
                be = eb.newBlockEntity(pos, state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(key, be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!sameBlock) state.onPlaced(this, pos, old);
        if ((flags & 1) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block (items are not dropped: loot tables are not rebuilt). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Tells the six neighbours of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            getBlockState(n).neighborChanged(this, n, changed);
        }
    }

    /** A client sync of the block at pos; there is no client to send it to. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** The redstone power the block at pos gives out in direction d (d points from the receiver to pos). */
    public int getSignal(BlockPos pos, Direction d) {
        return getBlockState(pos).getSignal(this, pos, d);
    }

    /** True when any of the six neighbours of pos powers it. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /** True when no block's collision box overlaps the box. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (cells > blocks.size()) {
            for (long key : new ArrayList<>(blocks.keySet())) {
                BlockPos p = BlockPos.of(key);
                if (p.getX() >= x0 && p.getX() <= x1 && p.getY() >= y0 && p.getY() <= y1
                        && p.getZ() >= z0 && p.getZ() <= z1 && collides(p, box)) {
                    return false;
                }
            }
            return true;
        }
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (blocks.containsKey(p.asLong()) && collides(p, box)) return false;
                }
            }
        }
        return true;
    }

    private boolean collides(BlockPos p, AABB box) {
        for (AABB part : getBlockState(p).getCollisionShape(this, p).toAabbs()) {
            if (part.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return true;
        }
        return false;
    }

    /**
     * Walks the blocks the ray passes, in order, and returns the first hit on the shape the context
     * asks for (collision, outline or visual, the last taken as collision); a miss ends at the ray's end.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        int guard = 0;
        while (guard++ < 100_000) {
            BlockHitResult hit = clipBlock(ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    /** The direction closest to the vector. */
    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : Direction.values()) {
            double dot = d.getStepX() * x + d.getStepY() * y + d.getStepZ() * z;
            if (dot > bestDot) {
                best = d;
                bestDot = dot;
            }
        }
        return best;
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        if (!blocks.containsKey(pos.asLong())) return null;
        BlockState state = getBlockState(pos);
        VoxelShape shape = ctx.block() == ClipContext.Block.OUTLINE
                ? state.getShape(this, pos) : state.getCollisionShape(this, pos);
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) {
                return new BlockHitResult(from, nearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true);
            }
            var at = box.clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestDist) {
                bestDist = at.get().distanceToSqr(from);
                best = new BlockHitResult(at.get(), face(box, at.get()), pos, false);
            }
        }
        return best;
    }

    /** The face of the box the point lies on. */
    private static Direction face(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // ---- entities ----

    /** Adds the entity to this level's list. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Drops the removed entities from the list, posting {@link EntityLeaveLevelEvent} for each. */
    protected void dropRemovedEntities() {
        List<Entity> gone = new ArrayList<>();
        for (Entity e : entities) {
            if (e.isRemoved()) gone.add(e);
        }
        entities.removeAll(gone);
        for (Entity e : gone) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) return e;
        }
        return null;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        }
        return null;
    }

    /** The live entities (a copy). */
    public Iterable<Entity> getAllEntities() {
        return Collections.unmodifiableList(live());
    }

    private List<Entity> live() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) out.add(e);
        }
        return out;
    }

    /** The live entities but {@code except} whose box overlaps {@code box} and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : live()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : live()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** The players of this level. */
    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, everywhere());
    }

    private static AABB everywhere() {
        double m = 3.0E7;
        return new AABB(-m, -m, -m, m, m, m);
    }

    /**
     * The nearest player within maxDistance (any distance when negative). Spectators never count,
     * creative players not when {@code creativePlayers} is true.
     */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativePlayers) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isSpectator() || (creativePlayers && p.isCreative())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    // ---- effects ----

    /** A sound the level was asked to play. */
    public record PlayedSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
    }

    /**
     * On a client level, {@link PlayLevelSoundEvent.AtPosition} is posted first: a listener may change the
     * volume or cancel the sound.
     */
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        if (isClientSide()) {
            PlayLevelSoundEvent.AtPosition event = NeoForge.EVENT_BUS.post(
                    new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.direct(sound), volume));
            if (event.isCanceled()) return;
            volume = event.getNewVolume();
        }
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** A sound at an entity; on a client level {@link PlayLevelSoundEvent.AtEntity} is posted first. */
    public void playSound(@Nullable Entity except, Entity at, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        if (isClientSide()) {
            PlayLevelSoundEvent.AtEntity event = NeoForge.EVENT_BUS.post(
                    new PlayLevelSoundEvent.AtEntity(at, Holder.direct(sound), volume));
            if (event.isCanceled()) return;
            sounds.add(new PlayedSound(except, at.getX(), at.getY(), at.getZ(), sound, source, event.getNewVolume(), pitch));
            return;
        }
        playSound(except, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
    }

    /** The sounds played so far, oldest first. */
    public List<PlayedSound> playedSounds() {
        return Collections.unmodifiableList(sounds);
    }

    /** Dropped: nothing is drawn. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** What an explosion breaks: nothing, or blocks (as a mob's or TNT's blast does). */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    /** An explosion the level ran. */
    public record Explosion(@Nullable Entity source, double x, double y, double z, float power,
            ExplosionInteraction interaction) {
    }

    /**
     * Records the explosion; unless NONE, breaks the breakable blocks within {@code power} blocks.
     * Entities within twice the power take explosion damage falling off linearly with distance.
     */
    public void explode(@Nullable Entity source, double x, double y, double z, float power,
            ExplosionInteraction interaction) {
        explosions.add(new Explosion(source, x, y, z, power, interaction));
        if (clientSide || power <= 0) return;
        Vec3 center = new Vec3(x, y, z);
        if (interaction != ExplosionInteraction.NONE) {
            int r = (int) Math.ceil(power);
            BlockPos origin = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
                BlockState state = getBlockState(p);
                if (state.isAir() || state.getDestroySpeed(this, p) < 0) continue;
                if (Vec3.atCenterOf(p).distanceToSqr(center) <= power * power) {
                    setBlock(p.immutable(), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        double reach = power * 2.0;
        for (Entity e : getEntities(source, AABB.ofSize(center, reach * 2, reach * 2, reach * 2))) {
            double d = Math.sqrt(e.distanceToSqr(center));
            if (d > reach) continue;
            double impact = 1.0 - d / reach;
            e.hurt(damageSources.explosion(source, source), (float) (impact * 4.0 * reach + 1.0));
        }
    }

    /** The explosions run so far, oldest first. */
    public List<Explosion> explosions() {
        return Collections.unmodifiableList(explosions);
    }
}
