/* Stand-in for Jade's IElement: one piece of a tooltip row, with an alignment and an optional tag. */
package snownee.jade.api.ui;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public interface IElement {
    IElement align(Align align);

    Align getAlignment();

    IElement tag(ResourceLocation tag);

    @Nullable
    ResourceLocation getTag();

    IElement message(@Nullable String message);

    @Nullable
    String getMessage();

    void render(GuiGraphics guiGraphics, float x, float y, float maxX, float maxY);

    enum Align {
        LEFT,
        RIGHT
    }
}
