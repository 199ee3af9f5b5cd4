/* Stand-in for Minecraft's TextureAtlasSprite: a sprite of an atlas (a 16x16 cell here). */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    /** contents. */
    public SpriteContents m_245424_() {
        return contents;
    }

    /** atlasLocation. */
    public ResourceLocation m_247685_() {
        return atlasLocation;
    }

    /** getU0. */
    public float m_118409_() { return 0f; }

    /** getU1. */
    public float m_118410_() { return 1f; }

    /** getV0. */
    public float m_118411_() { return 0f; }

    /** getV1. */
    public float m_118412_() { return 1f; }
}
