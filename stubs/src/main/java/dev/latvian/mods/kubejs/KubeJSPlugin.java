/* Stand-in for KubeJS's KubeJSPlugin: the base class of a mod's plugin; KubeJS calls these hooks, each a no-op here. */
package dev.latvian.mods.kubejs;

import dev.latvian.mods.kubejs.recipe.schema.RegisterRecipeSchemasEvent;
import dev.latvian.mods.kubejs.script.BindingsEvent;

public class KubeJSPlugin {
    /** Once, when KubeJS starts (both sides). */
    public void init() {
    }

    /** Once, on the client only. */
    public void clientInit() {
    }

    /** Once at start: call EventGroup.register() for the groups the mod adds. */
    public void registerEvents() {
    }

    /** On every load of one script type's scripts, before they run. */
    public void registerBindings(BindingsEvent event) {
    }

    /** Once, when recipe schemas are first looked up. */
    public void registerRecipeSchemas(RegisterRecipeSchemasEvent event) {
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
