/* Stand-in for JEI's IRecipesGui: JEI's recipe screen. */
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);

    void showTypes(List<RecipeType<?>> recipeTypes);
}
