/* Stand-in for JEI's IRecipeSlotsView: all slots of a shown recipe. */
package mezz.jei.api.gui.ingredient;

import java.util.List;
import java.util.Optional;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();

    default Optional<IRecipeSlotView> findSlotByName(String name) {
        return getSlotViews().stream().filter(slot -> slot.getSlotName().map(name::equals).orElse(false)).findFirst();
    }
}
