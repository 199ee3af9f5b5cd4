/*
 * Draws a mana requirement as a vertical gauge in JEI and writes its tooltip. The constructor
 * fixes the total once. `draw` turns that total into a pixel height and paints the outline, the
 * empty interior and the tinted fill. It saves the render shader colour first and puts it back
 * afterwards. The static helpers let the recipe layout test whether a requirement belongs here and
 * whether the pointer is over a placed bar.
 */
package com.brinetec.modularmachinery.client.jei;

import com.mojang.blaze3d.systems.RenderSystem;
import com.brinetec.modularmachinery.magic.MagicFamily;
import com.brinetec.modularmachinery.magic.MagicRequirement;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import java.awt.Color;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** JEI bar for mana requirements: an animated blue fill inside an outlined vessel. */
final class ManaBarDrawable implements IDrawable {
    static final int WIDTH = 5;
    static final int HEIGHT = 63;
    static final int GAP = 4;

    /**
     * Interior height, one pixel in from the outline at top and bottom, matching the +1 offsets
     * and WIDTH - 2 used in `draw`.
     */
    private static final int FILL_HEIGHT = HEIGHT - 2;
    /**
     * Amount that fills the whole interior. Larger totals are clamped to it, so any total of
     * 10,000 or more shows a full bar.
     */
    private static final int FULL_SCALE = 10_000;
    private static final ResourceLocation TEXTURE = new ResourceLocation(
            "modular_machinery_reborn", "textures/gui/mana_widgets.png");

    /**
     * Mana over the whole recipe, computed once at construction so `draw` does no requirement
     * lookups each frame.
     */
    private final long total;

    ManaBarDrawable(MagicRequirement requirement, int recipeTime) {
        total = totalAmount(requirement, recipeTime);
    }

    /**
     * True only for magic requirements of the MANA family. Other magic families and non-magic
     * requirements are rejected.
     */
    static boolean supports(MachineRequirement requirement) {
        return requirement instanceof MagicRequirement magic && magic.family == MagicFamily.MANA;
    }

    private static long totalAmount(MagicRequirement requirement, int recipeTime) {
        // Per-tick amounts are multiplied by the recipe time, otherwise the amount is used as is.
        // Casting to long first keeps the product from overflowing int, e.g. 50,000 per tick over
        // 100,000 ticks gives 5,000,000,000.
        return (long) requirement.amount * (requirement.perTick() ? recipeTime : 1L);
    }

    /**
     * Half-open hit test against a bar whose top-left corner is the cell position. A point on the
     * right or bottom edge counts as outside.
     */
    static boolean contains(MachineRecipeLayout.Cell cell, double x, double y) {
        return x >= cell.x()
                && x < cell.x() + WIDTH
                && y >= cell.y()
                && y < cell.y() + HEIGHT;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
        // Scales the total to the 61-pixel interior. For example, 5,000 gives 5,000 * 61 / 10,000
        // = 30 pixels. A total of 3 rounds down to 0 but is raised to 1, so any non-zero
        // requirement stays visible, while zero draws no fill.
        int fill = total == 0L
                ? 0
                : Math.max(1, (int) (Math.min(total, FULL_SCALE) * FILL_HEIGHT / FULL_SCALE));
        // Cloned because the returned array may be the live colour state, which the tint calls
        // below would overwrite before the finally block restores it.
        float[] shader = RenderSystem.getShaderColor().clone();
        try {
            // Opaque white so the outline and empty interior are drawn untinted, whatever colour
            // an earlier draw left set.
            graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.m_280163_(TEXTURE, xOffset, yOffset, 0.0F, 0.0F, WIDTH, HEIGHT, 256, 256);
            graphics.m_280163_(TEXTURE, xOffset + 1, yOffset + 1, WIDTH, 0.0F, WIDTH - 2, FILL_HEIGHT, 256, 256);
            if (fill > 0) {
                // The sine term swings between 0.5 and 1.5 and is capped at 1, so saturation
                // pulses between 0.5 and 1 over time and sits at 1 for half of each cycle.
                float saturation = (float) Math.min(1.0, Math.sin(Util.m_137550_() / 200.0) * 0.5 + 1.0);
                int color = Color.HSBtoRGB(0.55F, saturation, 1.0F);
                // Splits the packed RGB int from HSBtoRGB into red, green and blue bytes and
                // scales each to 0–1 for the tint.
                graphics.m_280246_(
                        ((color >> 16) & 255) / 255.0F,
                        ((color >> 8) & 255) / 255.0F,
                        (color & 255) / 255.0F,
                        1.0F);
                // Rows left empty at the top. The fill is drawn from `hidden` down, with a
                // matching texture offset, so it rises from the bottom: a 30-pixel fill leaves 31
                // rows uncovered.
                int hidden = FILL_HEIGHT - fill;
                graphics.m_280163_(
                        TEXTURE,
                        xOffset + 1,
                        yOffset + 1 + hidden,
                        WIDTH,
                        hidden,
                        WIDTH - 2,
                        fill,
                        256,
                        256);
            }
        } finally {
            // Runs even if a draw call throws, so later GUI rendering never inherits the mana
            // tint.
            graphics.m_280246_(shader[0], shader[1], shader[2], shader[3]);
        }
    }

    /**
     * Adds lines in a fixed order: the requirement's own description, then a base-total line only
     * for per-tick requirements, then the full-scale note, then any script tooltip lines.
     */
    static void addTooltip(
            ITooltipBuilder tooltip, MagicRequirement requirement, int recipeTime) {
        tooltip.add(Component.m_237113_(requirement.describe()));
        if (requirement.perTick()) {
            tooltip.add(Component.m_237110_(
                    "jei.modular_machinery_reborn.resource.base_total",
                    Long.toString(totalAmount(requirement, recipeTime)),
                    recipeTime));
        }
        tooltip.add(Component.m_237110_(
                "tooltip.modular_machinery_reborn.mana.scale",
                Integer.toString(FULL_SCALE)));
        MachineRecipeText.addScriptTooltip(tooltip, requirement);
    }
}
