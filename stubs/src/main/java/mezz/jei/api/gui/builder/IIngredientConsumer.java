/* Stand-in for JEI's IIngredientConsumer: something ingredients can be added to. */
package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public interface IIngredientConsumer {
    IIngredientConsumer addItemStack(ItemStack itemStack);

    default IIngredientConsumer addItemStacks(List<ItemStack> itemStacks) {
        itemStacks.forEach(this::addItemStack);
        return this;
    }

    <I> IIngredientConsumer addIngredient(IIngredientType<I> ingredientType, I ingredient);
}
