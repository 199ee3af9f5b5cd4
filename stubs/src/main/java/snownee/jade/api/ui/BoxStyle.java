/* Stand-in for Jade's BoxStyle: the frame drawn around a box or progress bar. */
package snownee.jade.api.ui;

public class BoxStyle {
    public static final BoxStyle DEFAULT = new BoxStyle(0xFF000000, 1);

    public final int borderColor;
    public final float borderWidth;

    public BoxStyle(int borderColor, float borderWidth) {
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }
}
