package com.brinetec.modularmachinery.client.preview;

import com.brinetec.modularmachinery.machine.StructurePreview;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/** Minimal level implementation whose block reads come from the preview scene. */
public final class PreviewLevel extends Level {
    /**
     * Keyed by position; any position absent from this map reads as the default state of
     * Blocks.f_50016_.
     */
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    /**
     * Holds only entities added through addPreviewEntity, and setScene empties it.
     */
    private final Map<BlockPos, BlockEntity> tiles = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipes = new RecipeManager();
    /** Empty entity storage; every section reports as hidden. */
    private final LevelEntityGetter<Entity> entities = new LevelEntityGetterAdapter<>(
            new EntityLookup<>(),
            new EntitySectionStorage<>(Entity.class, ignored -> Visibility.HIDDEN));
    /**
     * Built in the constructor because the anonymous source and its chunk views need
     * PreviewLevel.this.
     */
    private final ChunkSource chunks;

    /**
     * Copies the registries, the dimension type holder and the dimension key from an existing
     * level, so lookups resolve against the same registries.
     */
    public PreviewLevel(Level context) {
        this(context.m_9598_(), context.m_204156_(), context.m_46472_());
    }

    public PreviewLevel(RegistryAccess registries, Holder<DimensionType> type, ResourceKey<Level> dimension) {
        // Level data is fixed to peaceful, and the profiler supplier always returns the inactive
        // profiler.
        super(new ClientLevel.ClientLevelData(Difficulty.PEACEFUL, false, false), dimension, registries, type, () -> InactiveProfiler.f_18554_, true, false, 0L, 0);
        chunks = new ChunkSource() {
            // Returned by m_7827_, but the level's own light overrides below report 15 no matter
            // what this engine holds.
            private final LevelLightEngine light = new LevelLightEngine(this, false, false);
            // The map is access-ordered, so iteration starts with the least recently used view,
            // which the size check below evicts.
            private final Map<Long, LevelChunk> views = new LinkedHashMap<>(16, 0.75f, true);

            @Override
            public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean create) {
                // Views are cached under one long key that ChunkPos.m_45589_ builds from x and z.
                long key = ChunkPos.m_45589_(x, z);
                LevelChunk cached = views.get(key);
                // Views keep no block data of their own, so a cached view stays correct after
                // setScene changes the maps. The status and create arguments are ignored.
                if (cached != null) return cached;
                // Chunk view that forwards block, fluid and block entity reads to the preview scene.
                EmptyLevelChunk view = new EmptyLevelChunk(PreviewLevel.this, new ChunkPos(x, z),
                        registries.m_175515_(Registries.f_256952_).m_203611_().findFirst().orElseThrow()) {
                    @Override
                    public BlockState m_8055_(BlockPos pos) {
                        return PreviewLevel.this.m_8055_(pos);
                    }

                    @Override
                    public FluidState m_6425_(BlockPos pos) {
                        return PreviewLevel.this.m_6425_(pos);
                    }

                    @Override
                    public BlockEntity m_5685_(BlockPos pos, LevelChunk.EntityCreationType mode) {
                        // The creation mode is ignored: only entities already in the tiles map are
                        // returned, and none are ever created here.
                        return PreviewLevel.this.m_7702_(pos);
                    }
                };
                views.put(key, view);
                // Caps the cache at 32 views. Because of access order, inserting a 33rd view drops
                // the one read least recently; for example, after 33 distinct chunks are visited
                // once each, the first chunk visited is the one rebuilt on its next access.
                if (views.size() > 32) views.remove(views.keySet().iterator().next());
                return view;
            }
            @Override
            public void m_201698_(BooleanSupplier budget, boolean tickChunks) {}
            @Override
            public String m_6754_() { return "preview"; }
            @Override
            public int m_8482_() { return 0; }
            @Override
            public LevelLightEngine m_7827_() { return light; }
            // Sends block reads made through the source back to the level itself, which uses the
            // same maps as the chunk views.
            @Override
            public BlockGetter m_7653_() { return PreviewLevel.this; }
        };
    }

    /**
     * Replaces the whole scene. Both maps are cleared first, so block entities from the previous
     * scene are dropped and must be added again through addPreviewEntity. Each block stores its
     * state for the given variant, and a later block at the same position overwrites an earlier
     * one.
     */
    void setScene(List<StructurePreview.Block> blocks, int variant) {
        tiles.clear();
        states.clear();
        for (StructurePreview.Block block : blocks) {
            states.put(block.pos(), block.variantState(variant));
        }
    }

    void addPreviewEntity(BlockEntity entity) {
        // Keyed by the entity's own position from m_58899_, so adding a second entity at the same
        // position replaces the first.
        tiles.put(entity.m_58899_(), entity);
    }

    void discardPreviewEntity(BlockPos pos) {
        tiles.remove(pos);
    }

    /**
     * Unset positions fall back to the default state of Blocks.f_50016_ rather than returning
     * null.
     */
    @Override public BlockState m_8055_(BlockPos pos) { return states.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }
    /**
     * The fluid is derived from the stored block state, so it always follows whatever setScene
     * stored.
     */
    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    @Nullable @Override public BlockEntity m_7702_(BlockPos pos) { return tiles.get(pos); }
    /**
     * Block writes, removals and destroys return false and change nothing; only setScene alters
     * the states map.
     */
    @Override public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursion) { return false; }
    @Override public boolean m_7471_(BlockPos pos, boolean moving) { return false; }
    @Override public boolean m_7740_(BlockPos pos, boolean drops, Entity breaker, int recursion) { return false; }
    /**
     * Registration, removal and ticking hooks for block entities are ignored. The tiles map
     * changes only through addPreviewEntity, discardPreviewEntity and setScene.
     */
    @Override public void m_151523_(BlockEntity entity) {}
    public void m_46747_(BlockPos pos) {}
    public void m_151543_(BlockPos pos) {}
    public void m_151525_(TickingBlockEntity ticker) {}
    public void addFreshBlockEntities(Collection<BlockEntity> entities) {}
    @Override public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    @Override public void m_46672_(BlockPos pos, Block block) {}
    public void m_46590_(BlockPos pos, Block block, Direction direction) {}
    public void m_46586_(BlockPos pos, Block block, BlockPos from) {}
    /**
     * Sounds, level events and game events are dropped.
     */
    @Override public void m_262808_(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    @Override public void m_213890_(Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {}
    @Override public void m_5898_(@Nullable Player player, int event, BlockPos pos, int data) {}
    @Override public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) {}
    @Override public void m_7696_(BlockPos pos, Block block, int event, int data) {}
    @Override public String m_46464_() { return "preview"; }
    /**
     * Scheduled block and fluid ticks go to BlackholeTickAccess and never run.
     */
    @Override public LevelTickAccess<Block> m_183326_() { return BlackholeTickAccess.m_193145_(); }
    @Override public LevelTickAccess<Fluid> m_183324_() { return BlackholeTickAccess.m_193145_(); }
    @Override public ChunkSource m_7726_() { return chunks; }
    /**
     * Every position gets a peaceful DifficultyInstance built from zero values.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(Difficulty.PEACEFUL, 0L, 0L, 0.0F); }
    /**
     * There are no players, and entity lookups use empty storage in which every section is hidden.
     */
    @Override public List<? extends Player> m_6907_() { return List.of(); }
    @Nullable @Override public Entity m_6815_(int id) { return null; }
    @Override protected LevelEntityGetter<Entity> m_142646_() { return entities; }
    @Nullable @Override public MapItemSavedData m_7489_(String id) { return null; }
    @Override public void m_142325_(String id, MapItemSavedData data) {}
    @Override public int m_7354_() { return 0; }
    @Override public void m_6801_(int id, BlockPos pos, int progress) {}
    @Override public Scoreboard m_6188_() { return scoreboard; }
    @Override public RecipeManager m_7465_() { return recipes; }
    /**
     * Every light layer reports 15 at every position, and shading returns 1.0, so previewed blocks
     * are lit the same regardless of what surrounds them.
     */
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { return 15; }
    @Override public int m_45524_(BlockPos pos, int darken) { return 15; }
    @Override public float m_7717_(Direction face, boolean shade) { return 1.0F; }
    @Override public FeatureFlagSet m_246046_() { return FeatureFlags.f_244280_.m_247355_(); }
    /**
     * Uses the same biome choice as the chunk views: the first holder in the registry under
     * Registries.f_256952_, which throws if there is none.
     */
    @Override public Holder<Biome> m_203675_(int x, int y, int z) { return m_9598_().m_175515_(Registries.f_256952_).m_203611_().findFirst().orElseThrow(); }
}
