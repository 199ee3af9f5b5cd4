/* Stand-in for JEI's IJeiRuntime: JEI's parts available once it is running. */
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();

    IJeiHelpers getJeiHelpers();

    IJeiKeyMappings getKeyMappings();

    IRecipesGui getRecipesGui();
}
