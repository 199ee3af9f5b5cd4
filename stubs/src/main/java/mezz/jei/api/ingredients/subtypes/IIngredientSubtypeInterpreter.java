/* Stand-in for JEI's IIngredientSubtypeInterpreter: tells ingredient subtypes apart by a string id. */
package mezz.jei.api.ingredients.subtypes;

@FunctionalInterface
public interface IIngredientSubtypeInterpreter<T> {
    String NONE = "";

    String apply(T ingredient, UidContext context);
}
