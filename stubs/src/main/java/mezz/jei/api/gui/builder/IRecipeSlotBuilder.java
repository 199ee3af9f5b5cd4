/* Stand-in for JEI's IRecipeSlotBuilder: configures one slot of a recipe layout. */
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.drawable.IDrawable;

public interface IRecipeSlotBuilder extends IIngredientConsumer {
    IRecipeSlotBuilder setSlotName(String slotName);

    IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset);
}
