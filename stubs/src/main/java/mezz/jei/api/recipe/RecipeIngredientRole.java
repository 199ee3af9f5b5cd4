/* Stand-in for JEI's RecipeIngredientRole: how an ingredient takes part in a recipe. */
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST,
    RENDER_ONLY
}
