/* Stand-in for Minecraft's PostChain: a post-processing chain read from its JSON file (the targets it declares, passes
   between them); processing draws nothing. */
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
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

    /** Reads the chain's file: throws when it is missing, or a pass names a target the file doesn't declare. */
    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation name)
            throws IOException, JsonSyntaxException {
        this.screenTarget = screenTarget;
        this.name = name;
        this.width = screenTarget.f_83915_;
        this.height = screenTarget.f_83916_;
        JsonObject json;
        try (Reader reader = resources.m_215597_(name)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement target : json.getAsJsonArray("targets")) {
            String id = target.isJsonObject() ? target.getAsJsonObject().get("name").getAsString() : target.getAsString();
            targets.put(id, new RenderTarget(width, height, true));
        }
        for (JsonElement pass : json.getAsJsonArray("passes")) {
            for (String end : new String[] {"intarget", "outtarget"}) {
                String id = pass.getAsJsonObject().get(end).getAsString();
                if (!id.equals("minecraft:main") && !targets.containsKey(id)) {
                    throw new JsonSyntaxException("Target " + id + " of " + name + " does not exist");
                }
            }
        }
    }

    /** resize. */
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
        targets.values().forEach(target -> target.m_83941_(width, height, false));
    }

    /** getTempTarget: the named target the file declares, or null. */
    public RenderTarget m_110036_(String target) {
        return targets.get(target);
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
