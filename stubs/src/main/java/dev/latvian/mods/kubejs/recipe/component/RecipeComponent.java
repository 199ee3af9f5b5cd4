/* Stand-in for KubeJS's RecipeComponent: reads a recipe value from script/JSON input and writes it back as JSON. */
package dev.latvian.mods.kubejs.recipe.component;

import com.google.gson.JsonElement;
import dev.latvian.mods.kubejs.recipe.RecipeJS;

public interface RecipeComponent<T> {
    default String componentType() {
        return "unknown";
    }

    Class<?> componentClass();

    T read(RecipeJS recipe, Object from);

    JsonElement write(RecipeJS recipe, T value);
}
