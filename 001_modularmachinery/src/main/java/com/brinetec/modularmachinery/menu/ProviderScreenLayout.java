/*
 * Static geometry and input checks for the pattern provider screen: hit-testing the 9×4 grid of
 * 18-pixel cells, parsing group text, and limiting scrolling.
 */
package com.brinetec.modularmachinery.menu;

/** Pure layout and input decisions for the provider screen. */
public final class ProviderScreenLayout {
    public static final int WIDTH = 256, HEIGHT = 196;
    public static final int GRID_X = 8, GRID_Y = 28, GRID_WIDTH = 162, GRID_HEIGHT = 72,
            CELL_SIZE = 18, VISIBLE_ROWS = 4, SCROLL_X = 164, SCROLL_WIDTH = 6, MANUAL_X = 184,
            MANUAL_Y = 35, FLUID_X = 224, CONTROLS_X = 179, CONTROLS_WIDTH = 68;

    private ProviderScreenLayout() {}

    public static boolean inGrid(double x, double y) {
        return x >= GRID_X && x < GRID_X + GRID_WIDTH && y >= GRID_Y && y < GRID_Y + GRID_HEIGHT;
    }

    /** Converts a visual grid position into one of the 36 real slots. */
    public static int patternSlotAt(double x, double y) {
        // Cells are 18 pixels with a 16-pixel item area. For example, (45,50) gives local (37,22),
        // column 2, row 1, slot 11, while a local x of 16 or 17 falls in the gap and returns -1.
        if (!inGrid(x, y)) return -1;
        var localX = x - GRID_X; var localY = y - GRID_Y;
        int column = (int) (localX / CELL_SIZE), row = (int) (localY / CELL_SIZE);
        return localX % CELL_SIZE < 16 && localY % CELL_SIZE < 16 ? column + row * 9 : -1;
    }

    public static Integer parseGroup(String text) {
        // Accepts -1 through 65535; anything else, or non-numeric text, yields null.
        try { int value = Integer.parseInt(text); return value >= -1 && value <= 0xFFFF ? value : null; }
        catch (NumberFormatException invalid) { return null; }
    }

    /**
     * For example, 10 entries allow scrolling 6 rows, and 4 or fewer allow none.
     */
    public static int maxScroll(int entries) { return Math.max(0, entries - VISIBLE_ROWS); }
}
