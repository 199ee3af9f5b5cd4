/*
 * Draws a translucent ghost of a machine pattern's unbuilt blocks in the world, one horizontal
 * layer at a time, anchored at a block position. startFromRaw stores the pattern, anchor and
 * dimension in static state and picks the lowest incomplete layer. onClientTick rechecks that
 * state each tick: it clears it on a dimension change, when the player moves out of range or when
 * the whole pattern matches, and otherwise moves to another layer as layers are finished or
 * broken. onRenderLevelStage then draws ghost blocks only at the unmatched positions of the chosen
 * layer. Pattern keys are offsets added to the anchor, so a layer is a relative y value.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.brinetec.modularmachinery.machine.BlockMatcher;
import com.brinetec.modularmachinery.machine.MachinePattern;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;

@OnlyIn(Dist.CLIENT)
public final class WorldGhostPreview {

    /**
     * The range is 32 blocks, kept squared so it can be compared with a squared distance without a
     * square root.
     */
    private static final double RANGE_SQUARED = 32.0 * 32.0;

    private static MachinePattern pattern;
    private static BlockPos attached;
    /**
     * Sentinel meaning that no layer is selected; while it is set, nothing is rendered.
     */
    private static final int NO_LAYER = Integer.MIN_VALUE;
    private static int renderedLayer = NO_LAYER;
    private static ResourceKey<Level> dimension;

    private WorldGhostPreview() {
    }

    public static boolean isActiveAt(BlockPos pos) {
        return pattern != null && attached != null && attached.equals(pos);
    }

    /**
     * Returns false and leaves any earlier preview untouched when there is no client level, an
     * argument is null or the pattern has no positions. If every layer already matches,
     * updateLayers leaves NO_LAYER, and the next tick clears the preview once pattern.matches
     * agrees.
     */
    public static boolean startFromRaw(BlockPos attachedPos, MachinePattern structure) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || attachedPos == null || structure == null || structure.positions().isEmpty()) {
            return false;
        }
        pattern = structure;
        attached = attachedPos.m_7949_();
        renderedLayer = NO_LAYER;
        dimension = level.m_46472_();
        updateLayers(level);
        return true;
    }

    public static void clear() {
        pattern = null;
        attached = null;
        renderedLayer = NO_LAYER;
        dimension = null;
    }

    /**
     * Clears the static state on logout so a preview does not carry over into the next session.
     */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Rechecks only once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (pattern == null || attached == null) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null || !level.m_46472_().equals(dimension)) {
            clear();
            return;
        }

        // The player's squared distance to the anchor is tested against 1024, so a player exactly
        // 32 blocks away gives 1024, which is not below the limit, and the preview is cleared.
        if (minecraft.f_91074_.m_20183_().m_123331_(attached) >= RANGE_SQUARED) {
            clear();
            return;
        }

        // No layer is selected because every layer passed layerMatches. The preview finishes only
        // if the full pattern check also passes; otherwise the layers are scanned again.
        if (renderedLayer == NO_LAYER) {
            if (pattern.matches(level, attached)) {
                clear();
            } else {
                updateLayers(level);
            }
            return;
        }

        // A broken lower layer takes precedence over the one currently shown.
        if (hasLowerLayer() && !layerMatches(level, renderedLayer - 1)) {
            // updateLayers rescans from the bottom, so it settles on the lowest failing layer even
            // if that lies more than one layer down.
            updateLayers(level);
            return;
        }
        // The shown layer is done. With layers 0..2 and layer 0 now complete, the rescan selects
        // layer 1 unless the whole pattern matches.
        if (layerMatches(level, renderedLayer)) {
            if (pattern.matches(level, attached)) {
                clear();
            } else {
                updateLayers(level);
            }
        }
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws once per frame, after translucent blocks, so the ghosts blend over what is already
        // drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (pattern == null || attached == null || renderedLayer == NO_LAYER) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        BlockRenderDispatcher dispatcher = minecraft.m_91289_();

        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : pattern.positions().entrySet()) {
            BlockPos rel = entry.getKey();
            // Pattern keys are relative, so their y is compared directly with the relative layer
            // index.
            if (rel.m_123342_() != renderedLayer) {
                continue;
            }
            List<BlockMatcher> matchers = entry.getValue();
            if (matchers.isEmpty()) {
                continue;
            }
            BlockPos worldPos = attached.m_121955_(rel);
            // Positions already holding an accepted block get no ghost.
            if (matchesAny(matchers, level.m_8055_(worldPos))) {
                continue;
            }
            // The first matcher's representative state is the block drawn; when it is null or
            // fails the state check, the cell is left empty.
            BlockState ghost = matchers.get(0).representativeState();
            if (ghost == null || ghost.m_60795_()) {
                continue;
            }
            pose.m_85836_();
            // The pose stack is camera-relative here, so the world position is offset by the
            // camera position.
            pose.m_85837_(
                    worldPos.m_123341_() - camera.f_82479_,
                    worldPos.m_123342_() - camera.f_82480_,
                    worldPos.m_123343_() - camera.f_82481_);
            // Shrink the ghost block to three quarters, centred in its cell.
            pose.m_85837_(0.125, 0.125, 0.125);
            // The 0.125 offset plus 0.75 scale keeps a 0.125 margin on each side: a cell spanning
            // x to x+1 gets a ghost spanning x+0.125 to x+0.875.
            pose.m_85841_(0.75F, 0.75F, 0.75F);
            // Light is sampled at the ghost's world position so it is lit like its surroundings.
            int light = LevelRenderer.m_109541_(level, worldPos);
            dispatcher.renderSingleBlock(
                    ghost,
                    pose,
                    buffers,
                    light,
                    OverlayTexture.f_118083_,
                    ModelData.EMPTY,
                    GHOST_TYPE);
            // Pairs with the push above; an unmatched push would leave this transform on later
            // draws.
            pose.m_85849_();
        }
        // Ends the ghost batch once, after the loop, so all ghost blocks go out in one draw.
        buffers.m_109912_(GHOST_TYPE);
    }

    private static boolean hasLowerLayer() {
        // True when the layer below the shown one is still within the pattern's lowest y.
        return pattern != null && pattern.min().m_123342_() <= renderedLayer - 1;
    }

    // Selects the lowest layer that is not yet fully built.
    private static void updateLayers(ClientLevel level) {
        // Reset first so that, if no layer fails, the selection stays at NO_LAYER.
        renderedLayer = NO_LAYER;
        if (pattern == null || attached == null) {
            return;
        }
        // Example: with y from 0 to 3, where layers 0 and 1 pass and layer 2 fails, layer 2 is
        // chosen.
        for (int y = pattern.min().m_123342_(); y <= pattern.max().m_123342_(); y++) {
            if (!layerMatches(level, y)) {
                renderedLayer = y;
                return;
            }
        }
    }

    /**
     * A layer with no positions, or with only empty matcher lists, counts as matching. A position
     * fails when the level check on it fails or when no matcher accepts its block state.
     */
    private static boolean layerMatches(ClientLevel level, int layer) {
        if (pattern == null || attached == null) {
            return false;
        }
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : pattern.positions().entrySet()) {
            if (entry.getKey().m_123342_() != layer) {
                continue;
            }
            List<BlockMatcher> matchers = entry.getValue();
            if (matchers.isEmpty()) {
                continue;
            }
            BlockPos worldPos = attached.m_121955_(entry.getKey());
            if (!level.m_46749_(worldPos) || !matchesAny(matchers, level.m_8055_(worldPos))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty list gives false, which is why both callers skip empty lists beforehand.
     */
    private static boolean matchesAny(List<BlockMatcher> matchers, BlockState state) {
        for (BlockMatcher matcher : matchers) {
            if (matcher.matches(state)) {
                return true;
            }
        }
        return false;
    }

    private static final RenderType GHOST_TYPE = GhostShards.GHOST_TYPE;

    /**
     * Subclassing RenderStateShard gives access to its protected static shard constants, which
     * GHOST_TYPE's composite state uses; the constructor's setup and clear actions do nothing.
     */
    private static final class GhostShards extends RenderStateShard {
        private GhostShards() {
            super("modular_machinery_reborn_ghost_shards", () -> {
            }, () -> {
            });
        }

        /**
         * Blends as out = src·(1−dst) + dst·dst. For example, src 1 over dst 0.5 gives 0.5 + 0.25
         * = 0.75, so the ghost's look depends on what lies behind it. The clear action restores
         * the default blend function and turns blending off.
         */
        static final RenderStateShard.TransparencyStateShard GHOST_REVERSE_BLEND = new RenderStateShard.TransparencyStateShard(
                "modular_machinery_reborn_ghost_reverse_blend",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                            GlStateManager.DestFactor.DST_COLOR);
                },
                () -> {
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableBlend();
                });

        /**
         * Uses a 262144-byte buffer, does not take part in block-breaking overlays and sorts quads
         * on upload. The transparency shard is GHOST_REVERSE_BLEND in place of a stock one.
         */
        static final RenderType GHOST_TYPE = RenderType.m_173215_(
                "modular_machinery_reborn_ghost",
                DefaultVertexFormat.f_85811_,
                VertexFormat.Mode.QUADS,
                262144,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173108_)
                        .m_173290_(f_110146_)
                        .m_110685_(GHOST_REVERSE_BLEND)
                        .m_110663_(f_110111_)
                        .m_110671_(f_110152_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));
    }
}
