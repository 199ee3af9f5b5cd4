/* Stand-in for Minecraft's TextureManager: the atlases by location. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();

    /** The atlas at a location, made on first use. */
    public TextureAtlas atlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
