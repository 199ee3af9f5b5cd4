/* Stand-in for KubeJS's RecipeNamespace: the schemas of one namespace, by recipe type path (scripts write event.recipes.<namespace>.<path>). */
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.LinkedHashMap;

import net.minecraft.resources.ResourceLocation;

public class RecipeNamespace extends LinkedHashMap<String, RecipeSchemaType> {
    public final String name;

    public RecipeNamespace(String name) {
        this.name = name;
    }

    public RecipeNamespace register(String id, RecipeSchema schema) {
        put(id, new RecipeSchemaType(this, new ResourceLocation(name, id), schema));
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
