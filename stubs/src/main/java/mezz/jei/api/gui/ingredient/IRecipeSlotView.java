/* Stand-in for JEI's IRecipeSlotView: read access to one slot of a shown recipe. */
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Optional<ItemStack> getDisplayedItemStack();

    Optional<String> getSlotName();

    RecipeIngredientRole getRole();
}
