/* Stand-in for JEI's IJeiHelpers: access to JEI's helpers. */
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.runtime.IIngredientManager;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();

    IIngredientManager getIngredientManager();
}
