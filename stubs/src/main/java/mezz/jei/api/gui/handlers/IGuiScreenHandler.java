/* Stand-in for JEI's IGuiScreenHandler: gives the GUI properties of a screen that is not a container screen. */
package mezz.jei.api.gui.handlers;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface IGuiScreenHandler<T extends Screen> {
    @Nullable
    IGuiProperties apply(T guiScreen);
}
