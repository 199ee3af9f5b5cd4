/* Stand-in for JEI's IRecipeSlotDrawable: a drawn recipe slot that can move and show override ingredients. */
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.IIngredientConsumer;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    void setPosition(int x, int y);

    IIngredientConsumer createDisplayOverrides();

    void clearDisplayOverrides();
}
