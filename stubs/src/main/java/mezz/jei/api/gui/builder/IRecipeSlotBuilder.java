/* Stand-in for JEI's IRecipeSlotBuilder: configures one slot of a recipe layout. */
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;

public interface IRecipeSlotBuilder extends IIngredientConsumer {
    IRecipeSlotBuilder setSlotName(String slotName);

    IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset);

    /** Adds lines to the tooltip of whatever ingredient the slot shows. */
    IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback);
}
