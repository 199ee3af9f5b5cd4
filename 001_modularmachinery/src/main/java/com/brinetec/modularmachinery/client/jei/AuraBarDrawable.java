/*
 * Draws and hit-tests a vertical 6×80 bar for aura-family magic requirements in JEI recipe views,
 * and builds the matching tooltip. The constructor fixes the requirement's total once, and every
 * draw turns it into a filled height against FULL_SCALE. The same total decides whether a "+"
 * marker and an overflow tooltip line appear, so bar and tooltip always agree.
 */
package com.brinetec.modularmachinery.client.jei;

import com.mojang.blaze3d.systems.RenderSystem;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicRequirement;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import java.util.Locale;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class AuraBarDrawable implements IDrawable {

    static final int WIDTH = 6;
    static final int HEIGHT = 80;
    static final int PADDING_Y = 10;
    static final int PART_HEIGHT = 100;
    static final int GAP_X = 8;
    static final int GAP_Y = 4;

    static final int FULL_SCALE = 166666;
    static final int COLOR = 0x53A008;
    static final int TEXTURE_WIDTH = 256;
    static final int TEXTURE_HEIGHT = 257;
    static final ResourceLocation TEXTURE = new ResourceLocation("modular_machinery_reborn", "textures/gui/gugu_recipes_ui.png");

    private final long total;

    AuraBarDrawable(MagicRequirement requirement, int recipeTime) {
        this.total = totalAmount(requirement, recipeTime);
    }

    static boolean supports(MachineRequirement requirement) {
        return requirement instanceof MagicRequirement magic && magic.family == MagicFamily.AURA;
    }

    /**
     * Per-tick amounts are multiplied by the recipe time, raised to at least 1, in long arithmetic
     * so large products don't overflow int; for example, 5 per tick over 200 ticks gives 1000, and
     * over 0 ticks gives 5.
     */
    static long totalAmount(MagicRequirement requirement, int recipeTime) {
        return (long) requirement.amount * (requirement.perTick() ? Math.max(1, recipeTime) : 1L);
    }

    // Bar height in pixels, rounded up so any positive amount shows at least one pixel
    static int filledHeight(long amount) {
        if (amount <= 0) return 0;
        if (amount >= FULL_SCALE) return HEIGHT;
        // Ceiling division, for example: 1 gives 1 pixel, and 83333 gives (6666640 + 166665) /
        // 166666 = 40.
        return (int) ((amount * HEIGHT + FULL_SCALE - 1L) / FULL_SCALE);
    }

    static boolean contains(MachineRecipeLayout.Cell cell, double x, double y) {
        // Half-open ranges, shifted down by PADDING_Y, so the hit area is exactly the bar's pixels
        // below the cell's top edge.
        return x >= cell.x() && x < cell.x() + WIDTH && y >= cell.y() + PADDING_Y && y < cell.y() + PADDING_Y + HEIGHT;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    public void draw(GuiGraphics graphics, int x, int y) {
        draw(graphics, Minecraft.m_91087_().f_91062_, x, y);
    }

    void draw(GuiGraphics graphics, Font font, int x, int y) {
        int filled = filledHeight(total);
        int empty = HEIGHT - filled;
        // The current values are cloned so the finally block can pass them back to m_280246_ even
        // if a blit throws.
        float[] previous = RenderSystem.getShaderColor().clone();
        try {
            // These floats are COLOR's red, green and blue channels divided by 255, at 75% alpha.
            graphics.m_280246_(0.3254902f, 0.627451f, 0.03137255f, 0.75f);
            if (empty > 0) {
                graphics.m_280163_(TEXTURE, x, y, 0.0f, 104.0f, WIDTH, empty, TEXTURE_WIDTH, TEXTURE_HEIGHT);
            }
            if (filled > 0) {
                // The filled part starts below the empty part, and its texture row is offset by
                // empty, so the fill grows from the bottom.
                graphics.m_280163_(TEXTURE, x, y + empty, 6.0f, 104.0f + empty, WIDTH, filled, TEXTURE_WIDTH, TEXTURE_HEIGHT);
            }
        } finally {
            graphics.m_280246_(previous[0], previous[1], previous[2], previous[3]);
        }
        // The bar is capped at HEIGHT, so a "+" marks totals beyond the scale.
        if (total > FULL_SCALE) {
            graphics.m_280056_(font, "+", x + 4, y - 1, COLOR, true);
        }
    }

    static void addTooltip(ITooltipBuilder tooltip, MagicRequirement requirement, int recipeTime) {
        tooltip.add(Component.m_237113_(requirement.describe()));
        long total = totalAmount(requirement, recipeTime);
        // A total line is shown only for per-tick amounts, since otherwise it equals the described
        // amount.
        if (requirement.perTick()) {
            tooltip.add(Component.m_237110_("tooltip.modular_machinery_reborn.aura.total", format(total)));
        }
        tooltip.add(Component.m_237110_("tooltip.modular_machinery_reborn.aura.scale", format(FULL_SCALE)));
        if (total > FULL_SCALE) {
            tooltip.add(Component.m_237115_("tooltip.modular_machinery_reborn.aura.overflow"));
        }
        MachineRecipeText.addScriptTooltip(tooltip, requirement);
    }

    private static String format(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }
}
