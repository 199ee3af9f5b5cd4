/* Stand-in for JEI's IJeiKeyMappings: JEI's key bindings. */
package mezz.jei.api.runtime;

public interface IJeiKeyMappings {
    IJeiKeyMapping getShowRecipe();

    IJeiKeyMapping getShowUses();
}
