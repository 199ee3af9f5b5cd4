/* Stand-in for Jade's IElementHelper: makes tooltip elements. */
package snownee.jade.api.ui;

import net.minecraft.network.chat.Component;
import snownee.jade.api.fluid.JadeFluidObject;
import snownee.jade.impl.ui.ElementHelper;

/**
 * Offers only five element kinds; Jade's own helper also makes item elements, among others.
 */
public interface IElementHelper {
    static IElementHelper get() {
        return ElementHelper.INSTANCE;
    }

    IElement text(Component component);

    IElement progress(float progress, Component text, IProgressStyle style, BoxStyle boxStyle, boolean canDecrease);

    IProgressStyle progressStyle();

    IElement fluid(JadeFluidObject fluid);

    IElement spacer(int width, int height);
}
