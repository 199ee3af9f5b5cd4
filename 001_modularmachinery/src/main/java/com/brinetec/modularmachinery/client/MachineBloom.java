/*
 * Collects emissive overlay geometry during the frame and replays it once per frame, after the
 * level stage, into the mask target of a post chain before running that chain. The first capture
 * in a frame snapshots the projection, model-view and sorting, so the replay uses the camera the
 * geometry was recorded with. The render handler saves the global render state, draws, runs the
 * chain, and then restores each piece independently, keeping the first failure and attaching later
 * ones as suppressed. The failed flag makes capture return null until reset, which also runs on
 * logout, closes the chain on the render thread and clears the flag.
 */
package com.brinetec.modularmachinery.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.client.geo.BoneRenderStyle;
import com.brinetec.modularmachinery.client.geo.MachineModelRenderTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Collects emissive machine model overlays in one buffer per texture and renders them into a mask
 * that is processed by a single post chain after the level has been drawn. After a failure bloom
 * stays disabled until {@link #reset()} runs.
 */
public final class MachineBloom {
    private static final ResourceLocation CHAIN =
            new ResourceLocation("modular_machinery_reborn", "shaders/post/machine_bloom.json");
    /**
     * Insertion order is kept, so textures are replayed in the order they were first captured in
     * the frame.
     */
    private static final Map<ResourceLocation, MultiBufferSource.BufferSource> BUFFERS = new LinkedHashMap<>();
    /**
     * Builders persist across frames; the n-th texture captured in a frame always uses the n-th
     * builder.
     */
    private static final List<BufferBuilder> POOL = new ArrayList<>();
    private static PostChain chain;
    private static RenderTarget main;
    private static int width;
    private static int height;
    /**
     * Set by the first capture in a frame and cleared in the render handler's finally block,
     * whether or not drawing succeeded.
     */
    private static boolean pending;
    private static boolean failed;
    private static Matrix4f projection;
    private static Matrix4f modelView;
    private static VertexSorting sorting;

    private MachineBloom() {
    }

    public static VertexConsumer capture(ResourceLocation texture) {
        // Null is returned when bloom is disabled, or when a new texture would exceed 64 distinct
        // textures in one frame; a texture already present is still served.
        if (failed || !BUFFERS.containsKey(texture) && BUFFERS.size() >= 64) return null;
        if (!pending) {
            projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
            sorting = RenderSystem.getVertexSorting();
            pending = true;
        }
        MultiBufferSource.BufferSource buffers = BUFFERS.computeIfAbsent(texture, ignored -> {
            // The map size before insertion is the new entry's index, so the pool grows by at most
            // one builder per call and reuses any existing builder.
            int index = BUFFERS.size();
            if (POOL.size() <= index) POOL.add(new BufferBuilder(256));
            return MultiBufferSource.m_109898_(POOL.get(index));
        });
        return buffers.m_6299_(MachineModelRenderTypes.get(texture, new BoneRenderStyle(true, true)));
    }

    private static Throwable accumulate(Throwable primary, Throwable next) {
        if (primary == null) return next;
        // The identity check is needed because a throwable cannot suppress itself.
        if (primary != next) primary.addSuppressed(next);
        return primary;
    }

    private static Throwable attempt(Throwable primary, Runnable step) {
        try {
            step.run();
            return primary;
        } catch (Exception | LinkageError error) {
            return accumulate(primary, error);
        }
    }

    private static void rethrow(Throwable primary) {
        if (primary instanceof RuntimeException runtime) throw runtime;
        if (primary instanceof Error error) throw error;
        // Checked throwables are wrapped so callers only ever see unchecked ones.
        throw new IllegalStateException("Machine bloom cleanup failed", primary);
    }

    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only the after-level stage of a frame that captured something does any work.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !pending) return;
        Minecraft minecraft = Minecraft.m_91087_();
        RenderTarget target = minecraft.m_91385_();
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        PoseStack stack = RenderSystem.getModelViewStack();
        RenderTarget mask = null;
        boolean depthCopied = false;
        boolean pushed = false;
        Throwable primary = null;
        boolean bodyDegraded = false;
        try {
            try {
                stack.m_85836_();
                pushed = true;
                // The chain is rebuilt when the main target object changes; zeroing the size
                // forces the resize below to run for the new chain.
                if (chain == null || main != target) {
                    if (chain != null) {
                        PostChain previous = chain;
                        chain = null;
                        previous.close();
                    }
                    chain = new PostChain(
                            minecraft.m_91097_(), minecraft.m_91098_(), target, CHAIN);
                    main = target;
                    width = height = 0;
                }
                if (width != target.f_83915_ || height != target.f_83916_) {
                    chain.m_110025_(target.f_83915_, target.f_83916_);
                    width = target.f_83915_;
                    height = target.f_83916_;
                }
                mask = chain.m_110036_("mask");
                // The mask is cleared to transparent and then given the main target's depth, so
                // overlays hidden behind level geometry stay out of the mask.
                mask.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                mask.m_83954_(Minecraft.f_91002_);
                mask.m_83945_(target);
                // Recorded so that cleanup performs the reverse copy only if this copy completed.
                depthCopied = true;
                mask.m_83947_(true);
                // The matrices snapshotted by the first capture replace the current ones for the
                // replay.
                RenderSystem.setProjectionMatrix(projection, sorting);
                stack.m_85850_().m_252922_().set(modelView);
                RenderSystem.applyModelViewMatrix();
                BUFFERS.values().forEach(MultiBufferSource.BufferSource::m_109911_);
                chain.m_110023_(event.getPartialTick());
            } catch (Exception | LinkageError error) {
                primary = error;
                // A failure after the push disables bloom and is only logged; a failure before it
                // is handled in the finally block and rethrown.
                if (pushed) {
                    failed = true;
                    bodyDegraded = true;
                    ModularMachineryReborn.LOGGER.warn(
                            "Machine bloom disabled until resource reload; emissive lighting remains available", error);
                }
            }
        } finally {
            // Copies into effectively final locals so the cleanup lambdas can read them.
            RenderTarget cleanupMask = mask;
            boolean cleanupDepthCopied = depthCopied;
            boolean cleanupPushed = pushed;
            PoseStack cleanupStack = stack;
            // Cleared before cleanup so that a cleanup failure does not make the next frame replay
            // the same buffers.
            pending = false;
            primary = attempt(primary, () -> {
                if (cleanupDepthCopied && cleanupMask != null) target.m_83945_(cleanupMask);
            });
            primary = attempt(primary, () -> target.m_83947_(true));
            primary = attempt(primary, () -> RenderSystem.setProjectionMatrix(oldProjection, oldSorting));
            primary = attempt(primary, () -> {
                if (cleanupPushed) cleanupStack.m_85849_();
            });
            primary = attempt(primary, RenderSystem::applyModelViewMatrix);
            // Releases unfinished builders and empties the texture map even if an earlier restore
            // step threw.
            primary = attempt(primary, MachineBloom::discard);
            // Any failure, including one in cleanup, disables bloom and drops the chain so that
            // reset or a target change must rebuild it.
            if (primary != null) {
                failed = true;
                PostChain toClose = chain;
                chain = null;
                main = null;
                if (toClose != null) primary = attempt(primary, toClose::close);
                ModularMachineryReborn.LOGGER.warn(
                        "Machine bloom cleanup completed with a retained first failure", primary);
                // Failures already logged as degraded body errors are not rethrown; all others
                // propagate after cleanup.
                if (!bodyDegraded) rethrow(primary);
            }
        }
    }

    private static void discard() {
        Throwable primary = null;
        // Every builder is processed even when one throws, and the first error is rethrown only
        // after the map is cleared.
        for (BufferBuilder builder : POOL) {
            try {
                if (builder.m_85732_()) builder.m_231175_().m_231200_();
            } catch (Exception | LinkageError error) {
                primary = accumulate(primary, error);
            }
        }
        BUFFERS.clear();
        if (primary != null) rethrow(primary);
    }

    public static void reset() {
        // Deferred to the render thread, since it closes the chain and touches the shared
        // builders.
        RenderSystem.recordRenderCall(() -> {
            PostChain toClose = chain;
            chain = null;
            main = null;
            Throwable primary = null;
            if (toClose != null) primary = attempt(primary, toClose::close);
            primary = attempt(primary, MachineBloom::discard);
            pending = false;
            // Clearing failed lets the next capture enable bloom again, with the chain rebuilt on
            // first use.
            failed = false;
            if (primary != null) {
                ModularMachineryReborn.LOGGER.warn("Machine bloom reset completed with a retained first failure", primary);
                rethrow(primary);
            }
        });
    }

    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }
}
