/* Stand-in for KubeJS's RecipeKey: a named value of a recipe, with the component that converts it. */
package dev.latvian.mods.kubejs.recipe;

import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;

public final class RecipeKey<T> {
    public final RecipeComponent<T> component;
    public final String name;

    public RecipeKey(RecipeComponent<T> component, String name) {
        this.component = component;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
