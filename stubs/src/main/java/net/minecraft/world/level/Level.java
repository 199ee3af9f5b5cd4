/* Stand-in for Minecraft's Level: an in-memory world holding block states, block entities and entities by position, with block updates, tickers, scheduled ticks and change tracking. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.LevelEntityGetterAdapter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

public class Level implements LevelAccessor, AutoCloseable {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("dimension"));
    /** OVERWORLD. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("overworld"));
    /** NETHER. */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("the_nether"));
    /** END. */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("the_end"));
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    /** isClientSide. */
    public final boolean f_46443_;
    /** random. */
    public final RandomSource f_46441_;
    /** levelData. */
    protected final WritableLevelData f_46442_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionType;
    private final Supplier<ProfilerFiller> profiler;
    private final boolean isDebug;
    private final int maxChainedNeighborUpdates;

    private long gameTime;
    private long dayTime;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockEntity, Binding> tickers = new IdentityHashMap<>();
    private final List<TickingBlockEntity> extraTickers = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private final List<BlockPos> sentUpdates = new ArrayList<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
    private long tickOrder;
    private int neighborDepth;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Map<String, MapItemSavedData> maps = new HashMap<>();
    private int nextMapId;
    @Nullable
    private RecipeManager recipeManager;
    @Nullable
    private ChunkSource chunkSource;

    private record Binding(BlockState state, @Nullable BlockEntityTicker<BlockEntity> ticker) {
    }

    /**
     * biomeZoomSeed is never read, while the game's Level builds its biome manager from it.
     */
    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
            Holder<DimensionType> dimensionType, Supplier<ProfilerFiller> profiler, boolean isClientSide,
            boolean isDebug, long biomeZoomSeed, int maxChainedNeighborUpdates) {
        this.f_46442_ = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.profiler = profiler;
        this.f_46443_ = isClientSide;
        this.isDebug = isDebug;
        this.maxChainedNeighborUpdates = maxChainedNeighborUpdates > 0 ? maxChainedNeighborUpdates : 512;
        this.f_46441_ = RandomSource.m_216327_();
    }

    /** A plain overworld-sized level; isClientSide picks the side its hooks run for. */
    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(new WritableLevelData() { }, dimension, RegistryAccess.EMPTY, Holder.m_205709_(DimensionType.OVERWORLD),
                () -> InactiveProfiler.f_18554_, isClientSide, false, 0L, 512);
    }

    // ---- identity and time ----

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** dimensionTypeRegistration. */
    public Holder<DimensionType> m_204156_() {
        return dimensionType;
    }

    /** dimensionType. */
    public DimensionType m_6042_() {
        return dimensionType.m_203334_();
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    /** isDebug. */
    public boolean m_46659_() {
        return isDebug;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime. */
    public long m_46468_() {
        return dayTime;
    }

    /** setGameTime (stand-in helper: vanilla keeps it in the level data). */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** getRandom. */
    public RandomSource m_213780_() {
        return f_46441_;
    }

    /** getProfiler. */
    public ProfilerFiller m_46473_() {
        return profiler.get();
    }

    /** getLevelData. */
    public WritableLevelData m_6106_() {
        return f_46442_;
    }

    @Nullable
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getRecipeManager: the server's when there is one, else the level's own. */
    public RecipeManager m_7465_() {
        MinecraftServer server = m_7654_();
        if (server != null) {
            return server.m_129894_();
        }
        if (recipeManager == null) {
            recipeManager = new RecipeManager();
        }
        return recipeManager;
    }

    /** getScoreboard. */
    public Scoreboard m_6188_() {
        return scoreboard;
    }

    /** enabledFeatures. */
    public FeatureFlagSet m_246046_() {
        return FeatureFlags.f_244280_.m_247355_();
    }

    /** getCurrentDifficultyAt. */
    public DifficultyInstance m_6436_(BlockPos pos) {
        // Inhabited time and moon brightness are fixed at zero, so only difficulty and game time
        // count; the game reads both from the chunk and the moon phase.
        return new DifficultyInstance(f_46442_.m_5472_(), gameTime, 0L, 0.0F);
    }

    /** getDifficulty. */
    public Difficulty m_46791_() {
        return f_46442_.m_5472_();
    }

    /** getWorldBorder. */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    // ---- bounds ----

    /** getMinBuildHeight. */
    public int m_141937_() {
        return m_6042_().minY();
    }

    /** getMaxBuildHeight. */
    public int m_151558_() {
        return m_6042_().minY() + m_6042_().height();
    }

    /** getHeight. */
    public int m_141928_() {
        return m_6042_().height();
    }

    /** isOutsideBuildHeight. */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** isInWorldBounds. */
    public boolean m_46739_(BlockPos pos) {
        // The abs test rejects an x or z of exactly -30000000, which the game accepts because its
        // lower bound is inclusive.
        return !m_151570_(pos) && Math.abs(pos.m_123341_()) < 30000000 && Math.abs(pos.m_123343_()) < 30000000;
    }

    /** isLoaded: every in-bounds position is loaded here. */
    public boolean m_46749_(BlockPos pos) {
        return m_46739_(pos);
    }

    @Override
    public boolean m_46805_(BlockPos pos) {
        return m_46739_(pos);
    }

    /** mayInteract. */
    public boolean m_7966_(Player player, BlockPos pos) {
        // Only the world border decides here; the game's Level always allows it.
        return worldBorder.m_61937_(pos);
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = states.get(pos);
        // Unset positions give plain air, even outside the build height, where the game's Level
        // gives void air.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** setBlockAndUpdate. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /**
     * setBlock. Server side: the old state's onRemove, then the new state's onPlace; the block entity
     * of an EntityBlock is created (or kept with the new state); flag 2 sends the update, flag 1
     * notifies the six neighbours.
     */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // recursionLeft is never read: no neighbour shape updates, light or POI changes follow
        // here, unlike in the game's setBlock.
        if (m_151570_(pos) || !f_46443_ && isDebug) {
            return false;
        }
        pos = pos.m_7949_();
        BlockState old = m_8055_(pos);
        if (old == state) {
            return false;
        }
        Block block = state.m_60734_();
        boolean moved = (flags & 64) != 0;
        putState(pos, state);
        if (!f_46443_) {
            old.m_60753_(this, pos, state, moved);
        } else if (!old.m_60713_(block) && old.m_155947_()) {
            m_46747_(pos);
        }
        if (!m_8055_(pos).m_60713_(block)) {
            return false;
        }
        if (!f_46443_) {
            state.m_60696_(this, pos, old, moved);
        }
        if (state.m_155947_() && m_8055_(pos) == state) {
            BlockEntity entity = blockEntities.get(pos);
            if (entity == null) {
                entity = ((EntityBlock) block).m_142194_(pos, state);
                if (entity != null) {
                    m_151523_(entity);
                }
            } else {
                entity.m_155250_(state);
            }
        }
        changed.add(pos);
        BlockState now = m_8055_(pos);
        if (now == state) {
            if ((flags & 2) != 0 && (!f_46443_ || (flags & 4) == 0)) {
                m_7260_(pos, old, state, flags);
            }
            if ((flags & 1) != 0) {
                m_46672_(pos, old.m_60734_());
                if (!f_46443_ && state.m_60807_()) {
                    m_46717_(pos, block);
                }
            }
        }
        return true;
    }

    private void putState(BlockPos pos, BlockState state) {
        if (state.m_60795_() && state.m_60713_(Blocks.f_50016_)) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean movedByPiston) {
        // Always leaves air; the game places the block form of the fluid state at pos, so a
        // waterlogged block leaves water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (movedByPiston ? 64 : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity entity = state.m_155947_() ? m_7702_(pos) : null;
            Block.m_49881_(state, this, pos, entity, breaker, ItemStack.f_41583_);
        }
        // Air again instead of the fluid's block, and no break-effect level event or destroy game
        // event is raised, as the game does.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    /** sendBlockUpdated: the server would send the change to watching clients; recorded here (see sentUpdates). */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        sentUpdates.add(pos.m_7949_());
    }

    /** updateNeighborsAt: neighborChanged on the six neighbours. */
    public void m_46672_(BlockPos pos, Block block) {
        for (Direction d : UPDATE_ORDER) {
            m_46586_(pos.m_121945_(d), block, pos);
        }
    }

    /** updateNeighborsAtExceptFromFacing. */
    public void m_46590_(BlockPos pos, Block block, Direction skip) {
        for (Direction d : UPDATE_ORDER) {
            if (d != skip) {
                m_46586_(pos.m_121945_(d), block, pos);
            }
        }
    }

    /** neighborChanged: tells the block at pos that the block at fromPos changed (server side). */
    public void m_46586_(BlockPos pos, Block neighborBlock, BlockPos fromPos) {
        // Client levels skip this, and a nested update runs at once with the limit counting
        // nesting depth; the game's Level runs it on clients too, queues nested updates to run in
        // turn and counts every update in the chain.
        if (f_46443_ || neighborDepth >= maxChainedNeighborUpdates) {
            return;
        }
        neighborDepth++;
        try {
            m_8055_(pos).m_60690_(this, pos, neighborBlock, fromPos, false);
        } finally {
            neighborDepth--;
        }
    }

    /** updateNeighbourForOutputSignal: comparators would re-read here; there are none in this level. */
    public void m_46717_(BlockPos pos, Block block) {
    }

    /** blockEvent. */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
    }

    /** destroyBlockProgress. */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    /** Positions whose block or block entity changed since the last clearChanges, in order. */
    public Set<BlockPos> changedPositions() {
        return java.util.Collections.unmodifiableSet(changed);
    }

    /** Positions sent to clients through m_7260_ since the last clearChanges, in order. */
    public List<BlockPos> sentUpdates() {
        return java.util.Collections.unmodifiableList(sentUpdates);
    }

    public void clearChanges() {
        changed.clear();
        sentUpdates.clear();
    }

    // ---- block entities ----

    /** getBlockEntity: creates the entity a state calls for if it is missing. */
    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity == null && !m_151570_(pos)) {
            BlockState state = m_8055_(pos);
            if (state.m_155947_()) {
                entity = ((EntityBlock) state.m_60734_()).m_142194_(pos.m_7949_(), state);
                if (entity != null) {
                    m_151523_(entity);
                }
            }
        }
        return entity;
    }

    /** The block entity at pos without creating one (stand-in helper for chunk views). */
    @Nullable
    public BlockEntity existingBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities in one chunk (stand-in helper for LevelChunk). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(net.minecraft.world.level.ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((pos, entity) -> {
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) {
                out.put(pos, entity);
            }
        });
        return out;
    }

    /** Every block entity in the level (stand-in helper). */
    public Collection<BlockEntity> blockEntities() {
        return java.util.Collections.unmodifiableCollection(blockEntities.values());
    }

    /** setBlockEntity: puts the entity at its position if the state there has one; the entity it replaces is removed. */
    public void m_151523_(BlockEntity entity) {
        BlockPos pos = entity.m_58899_();
        if (!m_8055_(pos).m_155947_()) {
            return;
        }
        entity.m_142339_(this);
        entity.m_6339_();
        BlockEntity previous = blockEntities.put(pos, entity);
        if (previous != null && previous != entity) {
            tickers.remove(previous);
            previous.m_7651_();
        }
        changed.add(pos);
        entity.onLoad();
    }

    /** removeBlockEntity. */
    public void m_46747_(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        if (entity != null) {
            tickers.remove(entity);
            entity.m_7651_();
            changed.add(pos.m_7949_());
        }
    }

    /** blockEntityChanged: the entity's data changed (marks its chunk for saving). */
    public void m_151543_(BlockPos pos) {
        changed.add(pos.m_7949_());
    }

    /** addBlockEntityTicker. */
    public void m_151525_(TickingBlockEntity ticker) {
        extraTickers.add(ticker);
    }

    /** Forge: block entities that arrived with a chunk. */
    public void addFreshBlockEntities(Collection<BlockEntity> entities) {
        for (BlockEntity entity : entities) {
            entity.onLoad();
        }
    }

    // ---- ticking ----

    /**
     * tick (as ServerLevel.tick): advances game time, runs due scheduled block ticks, ticks
     * entities, then every block entity ticker. Client levels tick the same way.
     */
    public void m_8793_(BooleanSupplier hasTimeLeft) {
        gameTime++;
        // Day time advances every tick; the game's ServerLevel advances it only while the
        // doDaylightCycle rule is on.
        dayTime++;
        runScheduledTicks();
        tickEntities();
        m_46463_();
    }

    private void runScheduledTicks() {
        for (ScheduledTick<Block> tick : blockTicks.drainDue(gameTime)) {
            BlockState state = m_8055_(tick.pos());
            if (state.m_60713_(tick.type()) && this instanceof ServerLevel server) {
                state.m_222963_(server, tick.pos(), f_46441_);
            }
        }
        // Due fluid ticks are dropped without running, where the game calls the fluid state's tick
        // for each.
        fluidTicks.drainDue(gameTime);
    }

    private void tickEntities() {
        // Every live entity, passengers included, gets its own tick here; the game ticks only
        // entities without a vehicle this way and ticks passengers through their vehicle.
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
        entities.removeIf(Entity::m_213877_);
    }

    /** tickBlockEntities: runs each block entity's ticker (EntityBlock.getTicker for this side), then added tickers. */
    public void m_46463_() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            BlockPos pos = entity.m_58899_();
            if (entity.m_58901_() || blockEntities.get(pos) != entity) {
                continue;
            }
            BlockState state = m_8055_(pos);
            BlockEntityTicker<BlockEntity> ticker = tickerFor(entity, state);
            if (ticker != null && entity.m_58903_().m_155262_(state)) {
                ticker.m_155252_(this, pos, state, entity);
            }
        }
        extraTickers.removeIf(TickingBlockEntity::m_142220_);
        for (TickingBlockEntity ticker : List.copyOf(extraTickers)) {
            if (!ticker.m_142220_()) {
                ticker.m_142224_();
            }
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private BlockEntityTicker<BlockEntity> tickerFor(BlockEntity entity, BlockState state) {
        Binding binding = tickers.get(entity);
        if (binding == null || binding.state() != state) {
            BlockEntityTicker<BlockEntity> ticker = state.m_60734_() instanceof EntityBlock block
                    ? block.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) entity.m_58903_())
                    : null;
            binding = new Binding(state, ticker);
            tickers.put(entity, binding);
        }
        return binding.ticker();
    }

    @Override
    public LevelTickAccess<Block> m_183326_() {
        return blockTicks;
    }

    @Override
    public LevelTickAccess<Fluid> m_183324_() {
        return fluidTicks;
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        blockTicks.m_183393_(new ScheduledTick<>(block, pos.m_7949_(), gameTime + delay, tickOrder++));
    }

    // ---- entities ----

    /** addFreshEntity. */
    public boolean m_7967_(Entity entity) {
        // Always true: an entity already listed (by equals) is not added again; the game's
        // ServerLevel returns false for a removed entity or one whose UUID is already loaded.
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    /** Takes an entity out of the level at once, as removePlayerImmediately does (stand-in helper). */
    public void removeEntityNow(Entity entity) {
        entities.remove(entity);
    }

    /** All entities in the level (stand-in helper). */
    public List<Entity> entities() {
        return java.util.Collections.unmodifiableList(entities);
    }

    /** getEntities: the entity lookup (empty here; see entities()). */
    protected LevelEntityGetter<Entity> m_142646_() {
        // A new empty lookup per call, so nothing is ever found or kept through it.
        return new LevelEntityGetterAdapter<>(new EntityLookup<>(), new EntitySectionStorage<>(Entity.class, chunk -> Visibility.TRACKED));
    }

    /** getEntity(id). */
    @Nullable
    public Entity m_6815_(int id) {
        // Removed entities stay in the list until the next tick, so they are still found here and
        // in players(); the game drops them from its lookup when they are removed.
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    /** players. */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** getPlayerByUUID. */
    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (uuid.equals(player.m_20148_())) {
                return player;
            }
        }
        return null;
    }

    /** getEntitiesOfClass. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** getEntitiesOfClass with a filter: entities whose position lies in the box. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            // Only the entity's position is tested; the game picks entities whose bounding box
            // meets the box, so a large one reaching in from outside is missed here.
            if (type.isInstance(entity) && !entity.m_213877_() && box.m_82390_(entity.m_20182_())) {
                T t = type.cast(entity);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    // ---- chunks ----

    @Override
    public ChunkSource m_7726_() {
        if (chunkSource == null) {
            chunkSource = new ChunkSource() {
                private final Map<Long, LevelChunk> views = new HashMap<>();
                private final LevelLightEngine light = new LevelLightEngine(this, true, true);

                @Override
                public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create) {
                    // status and create are ignored: any x and z get a view that is kept, so the
                    // loaded count grows with every chunk asked for.
                    return views.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> new LevelChunk(Level.this, new ChunkPos(x, z)));
                }

                @Override
                public void m_201698_(BooleanSupplier hasTimeLeft, boolean tickChunks) {
                }

                @Override
                public String m_6754_() {
                    return "in-memory, " + blockEntities.size() + " block entities";
                }

                @Override
                public int m_8482_() {
                    return views.size();
                }

                @Override
                public LevelLightEngine m_7827_() {
                    return light;
                }

                @Override
                public BlockGetter m_7653_() {
                    return Level.this;
                }
            };
        }
        return chunkSource;
    }

    /** getChunk(x, z). */
    public LevelChunk m_6325_(int x, int z) {
        return (LevelChunk) m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, true);
    }

    /** getChunkAt(pos). */
    public LevelChunk m_46745_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** gatherChunkSourceStats. */
    public String m_46464_() {
        return m_7726_().m_6754_();
    }

    /** getNoiseBiome: every position has the same plain biome. */
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return PLAIN_BIOME;
    }

    private static final Holder<Biome> PLAIN_BIOME = Holder.m_205709_(new Biome());

    // ---- light ----

    @Override
    public float m_7717_(Direction direction, boolean shade) {
        // Always 1, also on client levels, where the game darkens faces by direction when shade is
        // true.
        return 1.0F;
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Full light for both layers at every position; the game reads its light engine.
        return 15;
    }

    @Override
    public int m_45524_(BlockPos pos, int darkening) {
        return Math.max(0, 15 - darkening);
    }

    // ---- sounds, events, maps: nothing to hear or draw here ----

    /** playSound. */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSeededSound at a position. */
    public void m_262808_(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
    }

    /** playSeededSound at an entity. */
    public void m_213890_(@Nullable Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
    }

    /** levelEvent. */
    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /** gameEvent. */
    public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) {
    }

    /** getMapData. */
    @Nullable
    public MapItemSavedData m_7489_(String id) {
        return maps.get(id);
    }

    /** setMapData. */
    public void m_142325_(String id, MapItemSavedData data) {
        maps.put(id, data);
    }

    /** getFreeMapId. */
    public int m_7354_() {
        return nextMapId++;
    }

    /** Unloads the level: every block entity hears onChunkUnloaded. */
    @Override
    public void close() {
        // Nothing else is closed or saved; the game's Level.close closes its chunk source.
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            entity.onChunkUnloaded();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + (f_46443_ ? ", client" : ", server") + "]";
    }
}
