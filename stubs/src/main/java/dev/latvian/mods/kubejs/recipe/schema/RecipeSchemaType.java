/* Stand-in for KubeJS's RecipeSchemaType: a recipe type id joined to the schema that builds its recipes. */
package dev.latvian.mods.kubejs.recipe.schema;

import net.minecraft.resources.ResourceLocation;

public class RecipeSchemaType {
    public final RecipeNamespace namespace;
    public final ResourceLocation id;
    public final RecipeSchema schema;

    public RecipeSchemaType(RecipeNamespace namespace, ResourceLocation id, RecipeSchema schema) {
        this.namespace = namespace;
        this.id = id;
        this.schema = schema;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
