/* Stand-in for Minecraft's Rect2i: an integer rectangle. */
package net.minecraft.client.renderer;

public class Rect2i {
    private int xPos;
    private int yPos;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

    /** getX. */
    public int m_110085_() { return xPos; }

    /** getY. */
    public int m_110086_() { return yPos; }

    /** getWidth. */
    public int m_110090_() { return width; }

    /** getHeight. */
    public int m_110091_() { return height; }

    /** contains. */
    public boolean m_110087_(int x, int y) {
        return x >= xPos && x <= xPos + width && y >= yPos && y <= yPos + height;
    }
}
