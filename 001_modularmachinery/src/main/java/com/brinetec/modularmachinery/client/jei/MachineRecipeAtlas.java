/*
 * The sprites of the machine recipe category, all cut from one 256x256 GUI texture: the 18x18 slot
 * cell, the shell drawn over a gas or magic tank, and the progress arrow (empty and filled). They
 * are plain drawables, so they need no JEI helper and can be static.
 */
package com.brinetec.modularmachinery.client.jei;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class MachineRecipeAtlas {
    static final ResourceLocation TEXTURE =
            new ResourceLocation("modular_machinery_reborn", "textures/gui/jei/machine_recipe.png");
    static final int TEXTURE_SIZE = 256;

    static final Sprite CELL = new Sprite(0, 0, 18, 18);
    static final Sprite GAS_SHELL = new Sprite(18, 0, 18, 18);
    static final Sprite ARROW = new Sprite(0, 18, 22, 15);
    static final Sprite ARROW_FILLED = new Sprite(22, 18, 22, 15);

    private MachineRecipeAtlas() {
    }

    /** One region of the texture. */
    record Sprite(int u, int v, int width, int height) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            drawLeftPart(graphics, x, y, width);
        }

        /** Draws only the leftmost visibleWidth pixels (clamped to 0..width). */
        void drawLeftPart(GuiGraphics graphics, int x, int y, int visibleWidth) {
            int shown = Math.max(0, Math.min(width, visibleWidth));
            if (shown > 0) {
                graphics.m_280163_(TEXTURE, x, y, u, v, shown, height, TEXTURE_SIZE, TEXTURE_SIZE);
            }
        }
    }
}
