/* Stand-in for Jade's Element: the common state of tooltip elements (alignment, tag, message). */
package snownee.jade.api.ui;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public abstract class Element implements IElement {
    protected Align align = Align.LEFT;
    @Nullable
    protected ResourceLocation tag;
    @Nullable
    protected String message;

    @Override
    public IElement align(Align align) {
        this.align = align;
        return this;
    }

    @Override
    public Align getAlignment() {
        return align;
    }

    @Override
    public IElement tag(ResourceLocation tag) {
        this.tag = tag;
        return this;
    }

    @Nullable
    @Override
    public ResourceLocation getTag() {
        return tag;
    }

    @Override
    public IElement message(@Nullable String message) {
        this.message = message;
        return this;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * This stub draws nothing, while Jade's own elements render their text, bars or fluids here.
     */
    @Override
    public void render(GuiGraphics guiGraphics, float x, float y, float maxX, float maxY) {
    }
}
