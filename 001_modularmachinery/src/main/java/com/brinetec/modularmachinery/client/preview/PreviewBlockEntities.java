/*
 * Builds and caches preview scenes of block entities inside a PreviewLevel, then serves their
 * model data and block-entity rendering with failures isolated per position. prepare looks up a
 * scene by StructurePreview and rebuilds it when the context level, block list, machine id, formed
 * flag or any variant state differs. Construction creates entities for EntityBlock states, then
 * loads each block's preview NBT and, for the origin controller, machine binding. Any exception
 * from model data or rendering marks the position in failedRenders, so later frames skip it and
 * fall back to the block model. The cache is emptied on logout and on client resource reload.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.StructurePreview;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class PreviewBlockEntities {
    private static final int MAX_SCENES = 8;
    /**
     * Access-ordered (third argument true), so get and put move an entry to the end and the first
     * key in iteration is the least recently used scene.
     */
    private static final Map<StructurePreview, PreviewBlockEntities> CACHE =
            new LinkedHashMap<>(MAX_SCENES, 0.75F, true);

    /**
     * Held weakly so a cached scene does not keep a world alive; prepare compares what it returns
     * by identity, so a collected or different level forces a rebuild.
     */
    private final WeakReference<Level> context;
    private final PreviewLevel level;
    private final List<StructurePreview.Block> blocks;
    /**
     * Variant state for each block at the same index, kept so prepare can tell whether a different
     * variant changes any state.
     */
    private final List<BlockState> states;
    private final ResourceLocation machineId;
    private final boolean formed;
    /**
     * Positions whose block entity threw while giving model data or rendering; they are checked
     * before every attempt, so a broken entity is tried once and then left to the block model.
     */
    private final Set<BlockPos> failedRenders = new HashSet<>();
    private final Set<BlockPos> failedModels = new HashSet<>();

    boolean modelFailed(BlockPos pos) { return failedModels.contains(pos); }

    boolean rendererFailed(BlockPos pos) { return failedRenders.contains(pos); }

    void failModel(BlockPos pos, Throwable cause) {
        // Set.add returns false for a position already present, so each position is logged at most
        // once.
        if (failedModels.add(pos.m_7949_())) report("render model", pos, cause);
    }

    /**
     * Public constructors pass no context level and are not put in the cache; this one also passes
     * a null machineId, so no controller gets bound.
     */
    public PreviewBlockEntities(PreviewLevel level, List<StructurePreview.Block> blocks, int variant) {
        this(level, null, blocks, variant, null, false);
    }

    public PreviewBlockEntities(PreviewLevel level, List<StructurePreview.Block> blocks, int variant,
                                ResourceLocation machineId, boolean formed) {
        this(level, null, blocks, variant, machineId, formed);
    }

    private PreviewBlockEntities(PreviewLevel level, @Nullable Level context, List<StructurePreview.Block> blocks,
                                 int variant, ResourceLocation machineId, boolean formed) {
        this.level = level;
        this.machineId = machineId;
        this.formed = formed;
        this.context = new WeakReference<>(context);
        // Copied so the list prepare compares against cannot change under the cache.
        this.blocks = List.copyOf(blocks);
        this.states = blocks.stream().map(block -> block.variantState(variant)).toList();
        // Every block is placed in the level first; the second loop reads entities back from the
        // level by position rather than keeping them here.
        level.setScene(blocks, variant);
        for (int i = 0; i < blocks.size(); i++) {
            BlockState state = states.get(i);
            // Only EntityBlock states can produce a block entity; other blocks stay plain models.
            if (!(state.m_60734_() instanceof EntityBlock factory)) continue;
            try {
                var tile = factory.m_142194_(blocks.get(i).pos(), state);
                // An entity is added only when its own type check against this state passes;
                // otherwise it is dropped.
                if (tile != null && tile.m_58903_().m_155262_(state))
                {
                    tile.m_142339_(level);
                    level.addPreviewEntity(tile);
                }
            } catch (RuntimeException | LinkageError exception) {
                report("create", blocks.get(i).pos(), exception);
            }
        }
        for (StructurePreview.Block block : blocks) {
            var tile = level.m_7702_(block.pos());
            CompoundTag nbt = block.previewNbt();
            // Binding applies only to a MachineControllerBlockEntity at BlockPos.f_121853_, and
            // only when a machine id was given.
            boolean controller = tile instanceof MachineControllerBlockEntity
                    && block.pos().equals(BlockPos.f_121853_) && machineId != null;
            if (tile == null || (nbt == null && !controller)) continue;
            try {
                // The entity's saved data is the base, so keys missing from the preview NBT keep
                // their values; the id read before the merge is written back afterwards, and x, y
                // and z are reset to the block's position.
                CompoundTag data = tile.m_187480_();
                String id = data.m_128461_("id");
                if (nbt != null) data.m_128391_(nbt);
                if (controller) bindController(data, machineId, formed);
                data.m_128359_("id", id);
                data.m_128405_("x", block.pos().m_123341_());
                data.m_128405_("y", block.pos().m_123342_());
                data.m_128405_("z", block.pos().m_123343_());
                tile.m_142466_(data);
            } catch (RuntimeException | LinkageError exception) {
                // A half-loaded entity is removed so the renderer falls back to the block model
                // for this position.
                level.discardPreviewEntity(block.pos());
                report("load NBT", block.pos(), exception);
            }
        }
    }

    public PreviewLevel level() { return level; }

    @Nullable
    public BlockEntity entity(BlockPos pos) {
        return level.m_7702_(pos);
    }

    public static PreviewBlockEntities prepare(StructurePreview preview, List<StructurePreview.Block> blocks,
                                               int variant, Level context)
    { return prepare(preview, blocks, variant, context, null, false); }

    /**
     * The scene is reused only if everything matches; otherwise a new one replaces the entry under
     * the same preview.
     */
    public static PreviewBlockEntities prepare(StructurePreview preview, List<StructurePreview.Block> blocks,
                                               int variant, Level context,
                                               ResourceLocation machineId,
                                               boolean formed) {
        PreviewBlockEntities scene = CACHE.get(preview);
        boolean matches = scene != null && scene.context.get() == context
                && scene.blocks.equals(blocks)
                && Objects.equals(scene.machineId, machineId)
                && scene.formed == formed;
        if (matches) {
            // blocks.equals already proved equal size, so states.get(i) stays in range. Example: a
            // scene cached for variant 0, asked for variant 1 where only block 3 changes state,
            // breaks at i = 3 and is rebuilt; a variant giving identical states reuses it.
            for (int i = 0; i < blocks.size(); i++) {
                if (!scene.states.get(i).equals(blocks.get(i).variantState(variant))) {
                    matches = false;
                    break;
                }
            }
        }
        if (!matches) {
            scene = new PreviewBlockEntities(new PreviewLevel(context), context, blocks, variant, machineId, formed);
            CACHE.put(preview, scene);
            // Putting a ninth distinct preview makes the size 9, which is over 8, so the first
            // key, the least recently accessed scene, is evicted.
            if (CACHE.size() > MAX_SCENES) CACHE.remove(CACHE.keySet().iterator().next());
        }
        return scene;
    }

    /**
     * Called after the preview NBT merge, so the machine id string, the formed flag and IDLE's
     * ordinal as status override whatever that NBT carried.
     */
    static void bindController(CompoundTag data, ResourceLocation machineId, boolean formed) {
        data.m_128359_("machine", machineId.toString());
        data.m_128379_("formed", formed);
        data.m_128405_("status", ControllerStatus.IDLE.ordinal());
        data.m_128473_("activeRecipe");
    }

    public ModelData modelData(BlockPos pos) {
        var entity = entity(pos);
        // failedModels is not consulted here; only a render or model-data failure recorded in
        // failedRenders short-circuits to EMPTY.
        if (entity == null || failedRenders.contains(pos)) return ModelData.EMPTY;
        try {
            return entity.getModelData();
        } catch (RuntimeException | LinkageError exception) {
            failRender(pos, exception);
            return ModelData.EMPTY;
        }
    }

    public boolean hasRenderer(BlockPos pos, BlockEntityRenderDispatcher dispatcher) {
        var entity = entity(pos);
        return entity != null && !failedRenders.contains(pos)
                && dispatcher.m_112265_(entity) != null;
    }

    public void render(BlockPos pos, PoseStack pose, MultiBufferSource buffers, int light,
                       BlockEntityRenderDispatcher dispatcher) {
        // The success flag from renderSafely is discarded; failures are still recorded.
        renderSafely(pos, pose, buffers, light, dispatcher);
    }

    boolean renderSafely(BlockPos pos, PoseStack pose, MultiBufferSource buffers, int light,
                         BlockEntityRenderDispatcher dispatcher) {
        // Nothing to draw counts as success, so callers only see false for a renderer that
        // actually threw.
        if (!hasRenderer(pos, dispatcher)) return true;
        // A fresh stack seeded with both matrices of the caller's top entry keeps whatever the
        // renderer pushes or leaves unpopped, even when it throws, off the caller's stack.
        var renderStack = new PoseStack();
        renderStack.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
        renderStack.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
        try {
            dispatcher.m_112272_(entity(pos), renderStack, buffers, light, OverlayTexture.f_118083_);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            failRender(pos, exception);
            return false;
        }
    }

    private void failRender(BlockPos pos, Throwable cause) {
        if (failedRenders.add(pos.m_7949_())) report("render", pos, cause);
    }

    /**
     * Shared by creation, NBT loading, model and render failures; the action fills the first
     * placeholder.
     */
    private static void report(String action, BlockPos pos, Throwable cause) {
        ModularMachineryReborn.LOGGER.warn(
                "Preview could not {} block entity at {}; using block-model fallback", action, pos, cause);
    }

    public static void clear() { CACHE.clear(); }

    /**
     * Scenes hold levels of the world being left, so all of them are dropped.
     */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Registered on the client mod bus; clearing on every resource reload makes each preview
     * rebuild its scene on next use.
     */
    @Mod.EventBusSubscriber(modid = "modular_machinery_reborn",
                            bus = Mod.EventBusSubscriber.Bus.MOD,
                            value = Dist.CLIENT)
    public static final class ReloadListener {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener(
                    (ResourceManagerReloadListener)
                            manager -> clear());
        }
    }
}
