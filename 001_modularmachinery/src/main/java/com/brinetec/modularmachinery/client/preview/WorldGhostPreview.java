/*
 * Shows a client-side guide for building a multiblock pattern. It draws translucent ghost blocks
 * at the unmatched positions of the lowest pattern layer that is not yet complete. All state is
 * static and shared by the handlers. startFromRaw must run first: it stores the pattern and
 * anchor, collects the sorted layer y values and picks a layer. onClientTick then moves
 * renderedLayer as layers get filled, or calls clear when the world changes, the player moves away
 * or the whole pattern matches. onRenderLevelStage only reads that state to draw.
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
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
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

/**
 * 在世界里以半透明"残影"方块渲染当前多方块结构中最低一个未摆齐的层，用来在建造多方块机械时作指引。
 *
 * <h2>行为</h2>
 * <ul>
 *   <li>{@link #startFromRaw}：传入锚点位置和 {@link MachinePattern}；找出当前
 *       还未摆齐的"最低层"并开始渲染</li>
 *   <li>{@link #clear}：清空残影</li>
 *   <li>{@link #onLoggingOut}：退出世界时一并清除残影</li>
 *   <li>{@link #onClientTick}：每 tick 检查是否摆完、越距或换了维度，必要时切换到下一层；
 *       摆完、越距或换维度则 {@link #clear}</li>
 *   <li>{@link #onRenderLevelStage}：在 {@code AFTER_TRANSLUCENT_BLOCKS} 阶段对当前层未满足
 *       的位置绘制半透明残影</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class WorldGhostPreview {

    /**
     * 32.0 * 32.0 = 1024.0. onClientTick clears the preview once the value of m_123331_ against
     * the anchor reaches this.
     */
    private static final double RANGE_SQUARED = 32.0 * 32.0;
    /**
     * The preview counts as active only while both pattern and attached are non-null, and every
     * handler checks both.
     */
    private static MachinePattern pattern;
    private static BlockPos attached;

    /**
     * This one sentinel means both "no layer picked yet" and "every layer is already complete".
     */
    private static final int NO_LAYER = Integer.MIN_VALUE;
    private static int renderedLayer = NO_LAYER;

    /**
     * Recorded at start. A tick in any other dimension clears the preview.
     */
    private static ResourceKey<Level> dimension;

    /**
     * Aliases the nested constant, which is built when GhostShards is first initialized.
     */
    private static final RenderType GHOST_TYPE = GhostShards.GHOST_TYPE;

    /**
     * 继承 RenderStateShard 以便访问其受保护的 shard 常量，并组装残影用的自定义 RenderType。
     */
    private static final class GhostShards extends RenderStateShard {
        /**
         * 残影用的 blend：{@code ONE_MINUS_DST_COLOR + DST_COLOR}。
         */
        static final RenderStateShard.TransparencyStateShard GHOST_REVERSE_BLEND = new RenderStateShard.TransparencyStateShard(
                "modular_machinery_reborn_ghost_reverse_blend",
                () -> {
                    // Runs when the ghost type is set up for drawing, replacing the blend factors
                    // with the inverse-destination pair.
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(
                            GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                            GlStateManager.DestFactor.DST_COLOR
                    );
                },
                () -> {
                    // Restores the default blend function before disabling blend, so later draws
                    // are not left with the ghost factors.
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.disableBlend();
                }
        );

        /**
         * 半透明残影 RenderType：QUADS + 262144 buffer。
         */
        static final RenderType GHOST_TYPE = RenderType.m_173215_(
                "modular_machinery_reborn_ghost",
                DefaultVertexFormat.f_85811_,
                VertexFormat.Mode.QUADS,
                262_144,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(GhostShards.f_173108_)
                        .m_173290_(GhostShards.f_110146_)
                        .m_110685_(GhostShards.GHOST_REVERSE_BLEND)
                        .m_110663_(GhostShards.f_110111_)
                        .m_110671_(GhostShards.f_110152_)
                        .m_110687_(GhostShards.f_110115_)
                        .m_110691_(false)
        );

        /**
         * Never instantiated. The no-op lambdas only satisfy the superclass constructor.
         */
        private GhostShards() {
            super("modular_machinery_reborn_ghost_shards", () -> {}, () -> {});
        }
    }

    /**
     * No instances; all state is static.
     */
    private WorldGhostPreview() {}

    /** 判断给定位置是否为当前活跃残影的锚点。 */
    public static boolean isActiveAt(BlockPos pos) {
        // Returns false after clear, because pattern and attached are nulled together.
        return pattern != null && attached != null && attached.equals(pos);
    }

    /**
     * 开始为此锚点显示一次"残影预览"：找出最低一个还未摆齐的层并开始渲染。
     *
     * @param attachedPos  锚点位置，转为不可变后保存
     * @param structure    要预览的结构模式
     * @return 世界未加载、参数为 null 或结构为空时返回 false
     */
    public static boolean startFromRaw(BlockPos attachedPos, MachinePattern structure) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // An empty pattern returns false without calling clear, so any earlier preview keeps
        // running.
        if (level == null || attachedPos == null || structure == null || structure.positions().isEmpty()) {
            return false;
        }
        // pattern must be assigned before rebuildStructuredLayers reads it, and attached before
        // updateLayers, which returns early when it is null.
        pattern = structure;
        rebuildStructuredLayers();
        attached = attachedPos.m_7949_();
        renderedLayer = NO_LAYER;
        dimension = level.m_46472_();
        updateLayers(level);
        return true;
    }

    /** 清空残影渲染状态。重复调用安全。 */
    public static void clear() {
        // An empty layer list makes lowestIncompleteLayer return NO_LAYER if it is called before
        // the next start.
        pattern = null;
        structuredLayers = List.of();
        attached = null;
        renderedLayer = NO_LAYER;
        dimension = null;
    }

    /** 玩家登出当前世界时清除残影。 */
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * 每客户端 tick:
     * <ul>
     *   <li>世界/玩家缺失、换了维度或越距 → 清除</li>
     *   <li>没有正在渲染的层，或所有层都已摆齐 → 检查整个结构是否匹配；
     *       若匹配 → 清除；否则重新扫描层</li>
     *   <li>否则只在最低未摆齐层变化时刷新</li>
     * </ul>
     */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the END phase limits the work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (pattern == null || attached == null) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null || !level.m_46472_().equals(dimension)) {
            clear();
            return;
        }

        // Example: with the player 40 blocks straight above the anchor, 40² = 1600 ≥ 1024, so the
        // preview ends.
        if (mc.f_91074_.m_20183_().m_123331_(attached) >= RANGE_SQUARED) {
            clear();
            return;
        }

        // NO_LAYER here means the last scan found every layer complete. If pattern.matches still
        // fails, the layers are rescanned. While renderedLayer stays NO_LAYER, nothing is drawn.
        if (renderedLayer == NO_LAYER) {
            if (pattern.matches(level, attached)) {
                clear();
            } else {
                updateLayers(level);
            }
            return;
        }

        // Example: layers [0, 1, 2] with layer 0 full and one block missing on layer 1 give 1. If
        // renderedLayer was 0, updateLayers moves it to 1. Breaking a block on layer 0 later sends
        // it back down to 0.
        int lowest = lowestIncompleteLayer(level);

        if (lowest == NO_LAYER) {
            // 所有层都已摆齐：整个结构匹配则结束预览
            if (pattern.matches(level, attached)) {
                clear();
            } else {
                updateLayers(level);
            }
        } else if (lowest != renderedLayer) {
            updateLayers(level);
        }
    }

    /**
     * 在 {@code AFTER_TRANSLUCENT_BLOCKS} 阶段渲染当前层未满足位置的残影。
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Other stages return at once, so each frame draws the ghosts a single time.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (pattern == null || attached == null || renderedLayer == NO_LAYER) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Block positions are offset by the camera position below, because the pose is drawn
        // relative to the camera.
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        var dispatcher = mc.m_91289_();

        for (var entry : pattern.positions().entrySet()) {
            BlockPos relativePos = entry.getKey();
            // Only positions on the chosen layer are drawn, even if higher layers are also
            // incomplete.
            if (relativePos.m_123342_() != renderedLayer) continue;
            List<BlockMatcher> matchers = entry.getValue();
            // Empty matcher lists are skipped here, just as layerMatches treats them as satisfied.
            if (matchers.isEmpty()) continue;

            BlockPos worldPos = attached.m_121955_(relativePos);
            if (matchesAny(matchers, level.m_8055_(worldPos))) continue;

            // Only the first matcher's representative state is shown. States that are null or
            // report true for m_60795_ draw nothing.
            BlockState ghost = matchers.get(0).representativeState();
            if (ghost == null || ghost.m_60795_()) continue;

            // Paired with m_85849_ after the draw, so each block's transform starts from the same
            // camera-relative pose.
            pose.m_85836_();
            pose.m_85837_(
                    worldPos.m_123341_() - camera.f_82479_,
                    worldPos.m_123342_() - camera.f_82480_,
                    worldPos.m_123343_() - camera.f_82481_
            );
            // 缩小到 0.75 倍，并平移 0.125 使残影居中于方块格内
            pose.m_85837_(0.125, 0.125, 0.125);
            // Translating before scaling keeps the offset in whole-block units: 0.125 + 0.75 +
            // 0.125 = 1, leaving an equal margin on each side.
            pose.m_85841_(0.75f, 0.75f, 0.75f);

            // Light is sampled at the target cell, so a ghost in a dark spot is drawn dark.
            int light = LevelRenderer.m_109541_(level, worldPos);

            // Passing GHOST_TYPE sends every quad of the model through the custom blend, whatever
            // its usual type.
            dispatcher.renderSingleBlock(
                    ghost, pose, buffers, light, OverlayTexture.f_118083_,
                    ModelData.EMPTY, GHOST_TYPE
            );

            pose.m_85849_();
        }
        // Flushed once after the loop, so all ghosts in the frame go out in one batch.
        buffers.m_109912_(GHOST_TYPE);
    }

    /**
     * Holds distinct y values in ascending order. It is rebuilt only by startFromRaw and emptied
     * by clear.
     */
    private static List<Integer> structuredLayers = List.of();

    /** 在 {@link #startFromRaw} 中调用一次：收集结构中所有位置的层号（升序）。 */
    private static void rebuildStructuredLayers() {
        if (pattern == null) {
            structuredLayers = List.of();
            return;
        }
        // TreeSet sorts and removes duplicates. For example, positions at y 2, 0, 0 and 1 give [0,
        // 1, 2].
        TreeSet<Integer> ys = new TreeSet<>();
        for (BlockPos rel : pattern.positions().keySet()) ys.add(rel.m_123342_());
        structuredLayers = List.copyOf(ys);
    }

    /** 最低一个还没摆齐的"结构层"。{@link #NO_LAYER} 表示所有层都已摆齐。 */
    private static int lowestIncompleteLayer(ClientLevel level) {
        // The ascending order makes the first incomplete layer found the lowest one.
        for (int y : structuredLayers) {
            if (!layerMatches(level, y)) return y;
        }
        return NO_LAYER;
    }

    private static void updateLayers(ClientLevel level) {
        // Resetting first means the early return below leaves no layer selected.
        renderedLayer = NO_LAYER;
        if (pattern == null || attached == null) return;
        renderedLayer = lowestIncompleteLayer(level);
    }

    /** 给定层上的所有结构方块是否都已经摆齐。 */
    private static boolean layerMatches(ClientLevel level, int layer) {
        if (pattern == null || attached == null) return false;
        for (var entry : pattern.positions().entrySet()) {
            if (entry.getKey().m_123342_() != layer) continue;
            List<BlockMatcher> matchers = entry.getValue();
            if (matchers.isEmpty()) continue;
            BlockPos worldPos = attached.m_121955_(entry.getKey());
            // 未加载的位置视为未摆齐
            if (!level.m_46749_(worldPos)) return false;
            // The first unloaded or mismatched position ends the check for the whole layer.
            if (!matchesAny(matchers, level.m_8055_(worldPos))) return false;
        }
        // A layer with no positions, or only empty matcher lists, counts as complete.
        return true;
    }

    /** {@link BlockMatcher#matches(BlockState)} 的命中只要够一个就算匹配——同位置可能有多个候选。 */
    private static boolean matchesAny(List<BlockMatcher> matchers, BlockState state) {
        // An empty list returns false, but both callers skip empty lists before calling this.
        for (BlockMatcher m : matchers) if (m.matches(state)) return true;
        return false;
    }
}
