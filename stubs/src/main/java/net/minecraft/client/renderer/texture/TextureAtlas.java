/* Stand-in for Minecraft's TextureAtlas: sprites by name; the client fills the block atlas from its resources' textures. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    /** LOCATION_BLOCKS. */
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Set<ResourceLocation> known = ConcurrentHashMap.newKeySet();
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** location. */
    public ResourceLocation m_118330_() {
        return location;
    }

    /** Stand-in hook: makes a sprite name resolve to a sprite of its own. */
    public void addSprite(ResourceLocation name) {
        known.add(name);
    }

    /** getSprite: the named sprite, or the missing sprite when the atlas doesn't hold it. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        ResourceLocation key = name != null && known.contains(name) ? name : MissingTextureAtlasSprite.m_118071_();
        return sprites.computeIfAbsent(key, k -> new TextureAtlasSprite(location, new SpriteContents(k, 16, 16)));
    }
}
