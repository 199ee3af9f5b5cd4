/* Stand-in for Jade's IProgressStyle: colours and overlay of a progress bar. */
package snownee.jade.api.ui;

import javax.annotation.Nullable;

public interface IProgressStyle {
    IProgressStyle color(int color, int color2);

    IProgressStyle overlay(IElement overlay);

    @Nullable
    IElement getOverlay();
}
