/* Stand-in for KubeJS's RegisterRecipeSchemasEvent: plugins add recipe schemas by namespace. */
package dev.latvian.mods.kubejs.recipe.schema;

import java.util.Map;

public record RegisterRecipeSchemasEvent(Map<String, RecipeNamespace> namespaces) {
    public RecipeNamespace namespace(String namespace) {
        return namespaces.computeIfAbsent(namespace, RecipeNamespace::new);
    }
}
