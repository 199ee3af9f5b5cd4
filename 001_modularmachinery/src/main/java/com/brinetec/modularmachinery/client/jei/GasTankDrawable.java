/*
 * Draws an 18×18 JEI slot for a requirement as a gas tank. It always paints the cell background
 * first. If the gas renderer reports that it drew something, a shell is painted over it. Otherwise
 * the requirement's description is written into the cell instead.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.client.GuiGasRenderer;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.client.gui.GuiGraphics;

final class GasTankDrawable implements IDrawable {

    private final MachineRequirement requirement;

    GasTankDrawable(MachineRequirement requirement) {
        this.requirement = requirement;
    }

    @Override
    public int getWidth() {
        return MachineRecipeLayout.CELL;
    }

    @Override
    public int getHeight() {
        return MachineRecipeLayout.CELL;
    }

    public void draw(GuiGraphics graphics, int x, int y) {
        MachineRecipeAtlas.CELL.draw(graphics, x, y);
        // Only a true result from GuiGasRenderer.draw leads to the shell being overlaid.
        if (GuiGasRenderer.draw(graphics, requirement.tankTexture(), requirement.tankTint(), x, y, MachineRecipeLayout.CELL, MachineRecipeLayout.CELL)) {
            MachineRecipeAtlas.GAS_SHELL.draw(graphics, x, y);
        } else {
            String text = requirement.describe();
            // A null or empty description leaves just the bare cell.
            if (text != null && !text.isEmpty()) {
                MachineRecipeCategory.drawTextInCell(graphics, new MachineRecipeLayout.Cell(x, y), text);
            }
        }
    }
}
