/*
 * Fills a rectangle with a fluid's still texture, tinted with the fluid's colour, by tiling
 * 16-pixel sprites from the block atlas; a fluid without a still texture gets a solid rectangle in
 * its tint colour instead.
 */
package com.brinetec.modularmachinery.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;

/** Stateless atlas-backed fluid fill renderer. */
public final class GuiFluidRenderer {
    private GuiFluidRenderer() {}

    /** Draws a tinted still texture clipped to x,y,width,height. */
    public static void draw(GuiGraphics graphics, FluidStack fluid, int x, int y, int width, int height) {
        // Empty fluids and zero or negative sizes draw nothing.
        if (fluid.isEmpty() || width <= 0 || height <= 0) return;
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        int tint = extensions.getTintColor(fluid);
        ResourceLocation texture = extensions.getStillTexture(fluid);
        if (texture == null) {
            graphics.m_280509_(x, y, x + width, y + height, tint);
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(texture);
        // The area given to m_280588_ clips tiles that reach past the rectangle; width 20 starts
        // tiles at 0 and 16.
        graphics.m_280588_(x, y, x + width, y + height);
        try {
            // Unpacks the ARGB tint into RGBA floats.
            graphics.m_280246_(((tint >>> 16) & 0xff) / 255f, ((tint >>> 8) & 0xff) / 255f,
                    (tint & 0xff) / 255f, ((tint >>> 24) & 0xff) / 255f);
            for (int tx = 0; tx < width; tx += 16) for (int ty = 0; ty < height; ty += 16) {
                graphics.m_280159_(x + tx, y + ty, 0, 16, 16, sprite);
            }
        } finally {
            // Runs even if drawing throws, so later drawing is not left tinted or clipped.
            graphics.m_280246_(1f, 1f, 1f, 1f);
            graphics.m_280618_();
        }
    }
}
