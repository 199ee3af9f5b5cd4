/*
 * Draws a gas gauge from a texture name and an ARGB tint by looking the texture up in the block
 * atlas and drawing that one sprite tinted. The first overload uses the client's block atlas; the
 * second takes any lookup. Both return whether anything was drawn.
 */
package com.brinetec.modularmachinery.client;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Draws a tinted gas sprite from the block atlas. Returns false when nothing is drawn, so callers
 * can hide a gauge whose texture is missing.
 */
public final class GuiGasRenderer {
    private GuiGasRenderer() {}

    public static boolean draw(GuiGraphics graphics, ResourceLocation texture, int tintARGB, int x, int y,
            int width, int height) {
        // Checks before touching the client, so a null texture never needs an atlas lookup.
        if (texture == null || width <= 0 || height <= 0) return false;
        return draw(graphics, texture, tintARGB, x, y, width, height,
                Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_));
    }

    /** Overload taking the sprite lookup to use. */
    public static boolean draw(GuiGraphics graphics, ResourceLocation texture, int tintARGB, int x, int y,
            int width, int height, Function<ResourceLocation, TextureAtlasSprite> atlasSprites) {
        if (texture == null || width <= 0 || height <= 0) return false;
        TextureAtlasSprite sprite = atlasSprites.apply(texture);
        // Missing-texture sprites are not drawn.
        if (sprite == null || sprite.m_245424_().m_246162_().equals(
                MissingTextureAtlasSprite.m_118071_())) return false;
        // One draw call over the whole rectangle with the tint split into channel floats; nothing
        // is tiled, unlike the fluid renderer.
        graphics.m_280565_(x, y, 0, width, height, sprite,
                ((tintARGB >>> 16) & 0xff) / 255f, ((tintARGB >>> 8) & 0xff) / 255f,
                (tintARGB & 0xff) / 255f, ((tintARGB >>> 24) & 0xff) / 255f);
        return true;
    }
}
