/* Stand-in for Minecraft's PostChain: a post-processing chain with named targets; processing draws nothing. */
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    private static final Map<String, Integer> PROCESSED = new ConcurrentHashMap<>();
    private final RenderTarget screenTarget;
    private final ResourceLocation name;
    private final Map<String, RenderTarget> targets = new HashMap<>();
    private int width;
    private int height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name) {
        this.screenTarget = screenTarget;
        this.name = name;
        this.width = screenTarget.f_83915_;
        this.height = screenTarget.f_83916_;
    }

    /** resize. */
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
        targets.values().forEach(target -> target.m_83941_(width, height, false));
    }

    /** getTempTarget: the named target, made at the chain's size on first use. */
    public RenderTarget m_110036_(String target) {
        return targets.computeIfAbsent(target, key -> new RenderTarget(width, height, true));
    }

    /** process. */
    public void m_110023_(float partialTick) {
        PROCESSED.merge(name.toString(), 1, Integer::sum);
    }

    /** Stand-in read-back: how many times chains of this name were processed. */
    public static int processedCount(ResourceLocation name) {
        return PROCESSED.getOrDefault(name.toString(), 0);
    }

    /** getName. */
    public String m_110022_() {
        return name.toString();
    }

    @Override
    public void close() {
        targets.values().forEach(RenderTarget::m_83930_);
        targets.clear();
    }
}
