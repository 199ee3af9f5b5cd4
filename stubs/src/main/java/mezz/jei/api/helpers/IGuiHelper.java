/* Stand-in for JEI's IGuiHelper: makes drawables. */
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    IDrawable createDrawable(ResourceLocation resourceLocation, int u, int v, int width, int height);

    IDrawable createBlankDrawable(int width, int height);

    IDrawable createDrawableItemStack(ItemStack ingredient);
}
