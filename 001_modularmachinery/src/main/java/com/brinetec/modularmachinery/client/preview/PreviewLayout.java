/*
 * Fixed geometry of the structure preview panel, in panel-local pixels (origin at the panel's top
 * left), shared by the blueprint screen and the JEI structure category so JEI's slots land on the
 * panel's own cells. From the top: a header line (title, layer text and the two layer buttons),
 * the 3-D scene with the selected block's alternatives in a row along its top edge, a paging line,
 * and a 9 x 2 grid of component cells.
 */
package com.brinetec.modularmachinery.client.preview;

public final class PreviewLayout {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 176;
    /** Pixel size of one item cell. */
    public static final int CELL = 18;

    public static final int HEADER_HEIGHT = 12;
    /** Layer buttons, 10 x 10, at the right of the header: down then up. */
    public static final int BUTTON_SIZE = 10;
    public static final int LAYER_DOWN_X = WIDTH - 2 * (BUTTON_SIZE + 2);
    public static final int LAYER_UP_X = WIDTH - (BUTTON_SIZE + 2);
    public static final int BUTTON_Y = 1;

    public static final int GRID_COLUMNS = 9;
    public static final int GRID_ROWS = 2;
    public static final int COMPONENTS_PER_PAGE = GRID_COLUMNS * GRID_ROWS;
    public static final int GRID_X = (WIDTH - GRID_COLUMNS * CELL) / 2;
    public static final int GRID_Y = HEIGHT - GRID_ROWS * CELL - 2;

    /** Paging line right above the grid: previous at the left, next at the right. */
    public static final int PAGE_Y = GRID_Y - BUTTON_SIZE - 2;
    public static final int PAGE_PREVIOUS_X = GRID_X;
    public static final int PAGE_NEXT_X = GRID_X + GRID_COLUMNS * CELL - BUTTON_SIZE;

    /** The 3-D scene: between the header and the paging line. */
    public static final int SCENE_X = 0;
    public static final int SCENE_Y = HEADER_HEIGHT;
    public static final int SCENE_WIDTH = WIDTH;
    public static final int SCENE_HEIGHT = PAGE_Y - 2 - SCENE_Y;

    /** At most this many alternatives of the selected block are listed. */
    public static final int MAX_SELECTED = 7;

    private PreviewLayout() {
    }

    /** Left edge of component cell {@code index} (0-17, row by row); the item sits 1 px in. */
    public static int componentItemX(int index) {
        return GRID_X + Math.floorMod(index, GRID_COLUMNS) * CELL + 1;
    }

    public static int componentItemY(int index) {
        return GRID_Y + Math.floorMod(index, COMPONENTS_PER_PAGE) / GRID_COLUMNS * CELL + 1;
    }

    public static int selectedItemX(int index) {
        return SCENE_X + 2 + index * CELL + 1;
    }

    public static int selectedItemY(int index) {
        return SCENE_Y + 2 + 1;
    }

    /** The component cell under a panel-local point, or -1. */
    public static int componentAt(double x, double y) {
        if (x < GRID_X || y < GRID_Y) return -1;
        int column = (int) ((x - GRID_X) / CELL);
        int row = (int) ((y - GRID_Y) / CELL);
        return column < GRID_COLUMNS && row < GRID_ROWS ? row * GRID_COLUMNS + column : -1;
    }

    /** The selected-alternative cell under a panel-local point, or -1. */
    public static int selectedAt(double x, double y, int count) {
        for (int i = 0; i < Math.min(count, MAX_SELECTED); i++) {
            if (inside(x, y, selectedItemX(i) - 1, selectedItemY(i) - 1, CELL, CELL)) return i;
        }
        return -1;
    }

    public static boolean inScene(double x, double y) {
        return inside(x, y, SCENE_X, SCENE_Y, SCENE_WIDTH, SCENE_HEIGHT);
    }

    public static boolean inside(double x, double y, int left, int top, int width, int height) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }
}
