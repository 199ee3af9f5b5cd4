/* Stand-in for KubeJS's RecipeSchema: a recipe class, its factory and its keys; creates recipes from JSON. */
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.List;
import java.util.function.Supplier;

import com.google.gson.JsonObject;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.RecipeKey;
import net.minecraft.resources.ResourceLocation;

public class RecipeSchema {
    public final Class<? extends RecipeJS> recipeType;
    public final Supplier<? extends RecipeJS> factory;
    public final RecipeKey<?>[] keys;

    public RecipeSchema(Class<? extends RecipeJS> recipeType, Supplier<? extends RecipeJS> factory, RecipeKey<?>... keys) {
        this.recipeType = recipeType;
        this.factory = factory;
        this.keys = keys;
    }

    public List<RecipeKey<?>> keys() {
        return List.of(keys);
    }

    /** Builds a recipe from its JSON, as KubeJS does for data-pack recipes of this schema. */
    public RecipeJS deserialize(ResourceLocation id, JsonObject json) {
        RecipeJS recipe = factory.get();
        recipe.schema = this;
        recipe.id = id;
        recipe.json = json;
        recipe.deserialize(false);
        return recipe;
    }
}
