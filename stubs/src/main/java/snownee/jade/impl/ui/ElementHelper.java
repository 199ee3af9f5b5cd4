/* Stand-in for Jade's ElementHelper: makes plain text, progress, fluid and spacer elements. */
package snownee.jade.impl.ui;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.Element;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;
import snownee.jade.api.ui.IProgressStyle;

public final class ElementHelper implements IElementHelper {
    public static final ElementHelper INSTANCE = new ElementHelper();

    private ElementHelper() {
    }

    @Override
    public IElement text(Component component) {
        return new TextElement(component);
    }

    @Override
    public IElement progress(float progress, Component text, IProgressStyle style, BoxStyle boxStyle, boolean canDecrease) {
        // canDecrease is dropped in this stub, unlike Jade, which passes it on to its progress
        // element.
        return new ProgressElement(progress, text, style, boxStyle);
    }

    @Override
    public IProgressStyle progressStyle() {
        return new ProgressStyle();
    }

    @Override
    public IElement fluid(JadeFluidObject fluid) {
        return new FluidElement(fluid);
    }

    @Override
    public IElement spacer(int width, int height) {
        return new SpacerElement(width, height);
    }

    public static final class TextElement extends Element {
        public final Component text;

        TextElement(Component text) {
            this.text = text;
        }

        @Override
        public String getMessage() {
            return message != null ? message : text.getString();
        }
    }

    public static final class ProgressElement extends Element {
        public final float progress;
        public final Component text;
        public final IProgressStyle style;
        public final BoxStyle boxStyle;

        ProgressElement(float progress, Component text, IProgressStyle style, BoxStyle boxStyle) {
            this.progress = progress;
            this.text = text;
            this.style = style;
            this.boxStyle = boxStyle;
        }

        @Override
        public String getMessage() {
            return message != null ? message : text.getString();
        }
    }

    public static final class FluidElement extends Element {
        public final JadeFluidObject fluid;

        FluidElement(JadeFluidObject fluid) {
            this.fluid = fluid;
        }
    }

    public static final class SpacerElement extends Element {
        public final int width;
        public final int height;

        SpacerElement(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class ProgressStyle implements IProgressStyle {
        public int color = 0xFFFFFFFF;
        public int color2 = 0xFFFFFFFF;
        @Nullable
        private IElement overlay;

        @Override
        public IProgressStyle color(int color, int color2) {
            this.color = color;
            this.color2 = color2;
            return this;
        }

        @Override
        public IProgressStyle overlay(IElement overlay) {
            this.overlay = overlay;
            return this;
        }

        @Nullable
        @Override
        public IElement getOverlay() {
            return overlay;
        }
    }
}
