// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.server.level;

import net.neoforged.neoforge.event.level.ChunkEvent;
import net.minecraft.world.level.chunk.LevelChunk;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.TradeSets;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The server's level of one dimension. Each {@link #tick} advances the game time, runs the tickers
 * the blocks give their block entities, ticks the entities and drops the removed ones. Saved data
 * lives in memory; forced chunks and chunk tickets are recorded.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        registryAccess().add(Registries.TRADE_SET, tradeSets());
    }

    /** The data-pack trade sets the mod rolls from, each with a few plain trades of the stand-in's items. */
    private static MappedRegistry<TradeSet> tradeSets() {
        MappedRegistry<TradeSet> sets = new MappedRegistry<>(Registries.TRADE_SET);
        Item[][] wares = {{Items.GUNPOWDER, Items.IRON_INGOT}, {Items.REDSTONE, Items.COPPER_INGOT},
                {Items.IRON_NUGGET, Items.ARROW, Items.AMETHYST_SHARD}};
        List<ResourceKey<TradeSet>> keys = List.of(TradeSets.WANDERING_TRADER_BUYING,
                TradeSets.WANDERING_TRADER_UNCOMMON, TradeSets.WANDERING_TRADER_COMMON);
        for (int i = 0; i < keys.size(); i++) {
            List<Holder<VillagerTrade>> trades = new ArrayList<>();
            for (Item ware : wares[i]) {
                trades.add(Holder.direct(new VillagerTrade(new ItemCost(Items.IRON_INGOT, 2), Optional.empty(),
                        new ItemStack(ware, 4), 8, 1, 0.05f)));
            }
            sets.register(keys.get(i).identifier(), new TradeSet(trades));
        }
        return sets;
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** Chunks within this many chunks of a player are loaded. */
    public static final int VIEW_DISTANCE = 4;
    private final Set<Long> generatedChunks = new java.util.HashSet<>();

    /**
     * Loads the chunks around each player. There is no world generation: a chunk seen for the first
     * time counts as just generated, which {@link ChunkEvent.Load#isNewChunk} tells.
     */
    private void loadChunksAroundPlayers() {
        for (ServerPlayer player : players()) {
            ChunkPos center = player.chunkPosition();
            for (int x = center.x() - VIEW_DISTANCE; x <= center.x() + VIEW_DISTANCE; x++) {
                for (int z = center.z() - VIEW_DISTANCE; z <= center.z() + VIEW_DISTANCE; z++) {
                    if (generatedChunks.add(ChunkPos.pack(x, z))) {
                        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(this, new ChunkPos(x, z)), this, true));
                    }
                }
            }
        }
    }

    /** One tick: chunks around the players, game time, then the entities (removed ones are dropped), then the block-entity tickers. */
    public void tick(BooleanSupplier hasTimeLeft) {
        loadChunksAroundPlayers();
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        dropRemovedEntities();
        for (BlockEntity be : blockEntities()) {
            if (!be.isRemoved() && getBlockEntity(be.getBlockPos()) == be) tickBlockEntity(be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    /** Takes a player out of this level at once (leaving for another dimension). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        if (entities.remove(player)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
    }

    /** Puts an entity arriving from another dimension into this level. */
    public void addDuringTeleport(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** Forces or releases a chunk; returns whether that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.pack(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** The forced chunks, packed as by {@link ChunkPos#pack}. */
    public Set<Long> getForcedChunks() {
        return Collections.unmodifiableSet(forcedChunks);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** Dropped (nothing is drawn); returns how many particles were asked for. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        return count;
    }

    /** Dropped (nothing is drawn). */
    public boolean sendParticles(ServerPlayer player, ParticleOptions particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return true;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
