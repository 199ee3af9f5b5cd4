/*
 * Where each part of one machine recipe sits in its JEI view (recipe-local pixels). Inputs are at
 * the left of a progress arrow and outputs at its right. Each side has a grid of 18x18 cells, three
 * to a row (items first, then fluids, then gas and magic tanks), and beside it the mana and aura
 * bars, outermost (left of the input grid, right of the output grid). Requirements without a widget
 * (energy, interface numbers, kinds added by compat modules) and the recipe's own tooltips become
 * text lines under the content, after the recipe time.
 *
 * All recipes of a category share one Frame (the widest input side, the widest output side, the
 * tallest content and the most text lines), so the arrow stands in the same place on every page.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.recipe.CatalystRequirement;
import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.FluidRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.IngredientArrayRequirement;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

final class MachineRecipeLayout {
    static final int PADDING = 4;
    static final int CELL = 18;
    static final int GRID_COLUMNS = 3;
    /** Between a side's bars and its grid, between the grids and the arrow, above the text lines. */
    static final int GAP = 4;
    static final int ARROW_WIDTH = 22;
    static final int ARROW_HEIGHT = 15;
    static final int LINE_HEIGHT = 10;
    static final int MIN_WIDTH = 150;

    /** The top left corner of a placed widget. */
    record Cell(int x, int y) {
    }

    enum Widget {
        ITEM, FLUID, TANK, MANA, AURA;

        int width() {
            return switch (this) {
                case MANA -> ManaBarDrawable.WIDTH;
                case AURA -> AuraBarDrawable.WIDTH;
                default -> CELL;
            };
        }

        int height() {
            return switch (this) {
                case MANA -> ManaBarDrawable.HEIGHT;
                case AURA -> AuraBarDrawable.PART_HEIGHT;
                default -> CELL;
            };
        }
    }

    /** A requirement (index into the recipe's list) and the widget drawn for it. */
    record Placed(int index, MachineRequirement requirement, Widget widget, Cell cell) {
        /** Whether a recipe-local point is over the drawn widget. */
        boolean contains(double x, double y) {
            return switch (widget) {
                case MANA -> ManaBarDrawable.contains(cell, x, y);
                case AURA -> AuraBarDrawable.contains(cell, x, y);
                default -> x >= cell.x() && x < cell.x() + CELL && y >= cell.y() && y < cell.y() + CELL;
            };
        }
    }

    /** A text line and the y of its top. */
    record Line(Component text, int y) {
    }

    /** The geometry every recipe of a category shares. */
    record Frame(int inputWidth, int outputWidth, int contentHeight, int lineCount) {
        /** The width the content needs, before widening to MIN_WIDTH. */
        private int naturalWidth() {
            return PADDING + inputWidth + GAP + ARROW_WIDTH + GAP + outputWidth + PADDING;
        }

        /** Content narrower than MIN_WIDTH is centred. */
        int arrowX() {
            return Math.max(0, MIN_WIDTH - naturalWidth()) / 2 + PADDING + inputWidth + GAP;
        }

        int outputX() {
            return arrowX() + ARROW_WIDTH + GAP;
        }

        int width() {
            return Math.max(MIN_WIDTH, naturalWidth());
        }

        int linesTop() {
            return PADDING + contentHeight + GAP;
        }

        int height() {
            return linesTop() + lineCount * LINE_HEIGHT + PADDING;
        }
    }

    private record Entry(int index, MachineRequirement requirement, Widget widget) {
    }

    /** One side's widgets, measured but not yet placed. */
    private record Side(List<Entry> grid, List<Entry> bars) {
        int columns() {
            return Math.min(GRID_COLUMNS, grid.size());
        }

        int rows() {
            return grid.isEmpty() ? 0 : (grid.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
        }

        int gridWidth() {
            return columns() * CELL;
        }

        int barsWidth() {
            int width = 0;
            for (int i = 0; i < bars.size(); i++) {
                Widget widget = bars.get(i).widget();
                width += widget.width();
                if (i < bars.size() - 1) {
                    width += widget == Widget.MANA ? ManaBarDrawable.GAP : AuraBarDrawable.GAP_X;
                }
            }
            return width;
        }

        int barsHeight() {
            return bars.stream().mapToInt(entry -> entry.widget().height()).max().orElse(0);
        }

        int width() {
            int grid = gridWidth();
            int bars = barsWidth();
            return grid > 0 && bars > 0 ? grid + GAP + bars : grid + bars;
        }

        int height() {
            return Math.max(rows() * CELL, barsHeight());
        }
    }

    private final MachineRecipe recipe;
    private final Frame frame;
    private final List<Placed> placed;
    private final List<Line> lines;

    private MachineRecipeLayout(MachineRecipe recipe, Frame frame, List<Placed> placed, List<Line> lines) {
        this.recipe = recipe;
        this.frame = frame;
        this.placed = List.copyOf(placed);
        this.lines = List.copyOf(lines);
    }

    /** The frame that fits every one of the recipes (and an empty recipe when there are none). */
    static Frame frame(Collection<MachineRecipe> recipes) {
        int inputWidth = 0;
        int outputWidth = 0;
        int contentHeight = ARROW_HEIGHT;
        int lineCount = 1;
        for (MachineRecipe recipe : recipes) {
            Side inputs = side(recipe, IOType.INPUT);
            Side outputs = side(recipe, IOType.OUTPUT);
            inputWidth = Math.max(inputWidth, inputs.width());
            outputWidth = Math.max(outputWidth, outputs.width());
            contentHeight = Math.max(contentHeight, Math.max(inputs.height(), outputs.height()));
            lineCount = Math.max(lineCount, texts(recipe).size());
        }
        return new Frame(inputWidth, outputWidth, contentHeight, lineCount);
    }

    /** Places the recipe in a frame that fits it (see frame). */
    static MachineRecipeLayout of(MachineRecipe recipe, Frame frame) {
        List<Placed> placed = new ArrayList<>();
        Side inputs = side(recipe, IOType.INPUT);
        Side outputs = side(recipe, IOType.OUTPUT);
        // The input side hugs the arrow from the left, the output side from the right.
        int inputLeft = frame.arrowX() - GAP - inputs.width();
        place(inputs, true, inputLeft, frame, placed);
        place(outputs, false, frame.outputX(), frame, placed);
        List<Line> lines = new ArrayList<>();
        int y = frame.linesTop();
        for (Component text : texts(recipe)) {
            lines.add(new Line(text, y));
            y += LINE_HEIGHT;
        }
        return new MachineRecipeLayout(recipe, frame, placed, lines);
    }

    private static void place(Side side, boolean input, int left, Frame frame, List<Placed> out) {
        int barsLeft = input ? left : left + side.width() - side.barsWidth();
        int gridLeft = input ? left + side.width() - side.gridWidth() : left;
        int gridTop = PADDING + (frame.contentHeight() - side.rows() * CELL) / 2;
        for (int i = 0; i < side.grid().size(); i++) {
            Entry entry = side.grid().get(i);
            Cell cell = new Cell(gridLeft + i % GRID_COLUMNS * CELL, gridTop + i / GRID_COLUMNS * CELL);
            out.add(new Placed(entry.index(), entry.requirement(), entry.widget(), cell));
        }
        int x = barsLeft;
        for (Entry entry : side.bars()) {
            int top = PADDING + (frame.contentHeight() - entry.widget().height()) / 2;
            out.add(new Placed(entry.index(), entry.requirement(), entry.widget(), new Cell(x, top)));
            x += entry.widget().width() + (entry.widget() == Widget.MANA ? ManaBarDrawable.GAP : AuraBarDrawable.GAP_X);
        }
    }

    private static Side side(MachineRecipe recipe, IOType io) {
        List<Entry> items = new ArrayList<>();
        List<Entry> fluids = new ArrayList<>();
        List<Entry> tanks = new ArrayList<>();
        List<Entry> bars = new ArrayList<>();
        List<MachineRequirement> requirements = recipe.requirements();
        for (int i = 0; i < requirements.size(); i++) {
            MachineRequirement requirement = requirements.get(i);
            if (requirement.ioType() != io) continue;
            Widget widget = widget(requirement);
            if (widget == null) continue;
            Entry entry = new Entry(i, requirement, widget);
            switch (widget) {
                case ITEM -> items.add(entry);
                case FLUID -> fluids.add(entry);
                case TANK -> tanks.add(entry);
                default -> bars.add(entry);
            }
        }
        List<Entry> grid = new ArrayList<>(items);
        grid.addAll(fluids);
        grid.addAll(tanks);
        return new Side(grid, bars);
    }

    /** The widget a requirement is drawn as, or null when it becomes a text line. */
    static Widget widget(MachineRequirement requirement) {
        if (ManaBarDrawable.supports(requirement)) return Widget.MANA;
        if (AuraBarDrawable.supports(requirement)) return Widget.AURA;
        if (requirement instanceof ItemRequirement || requirement instanceof IngredientArrayRequirement
                || requirement instanceof CatalystRequirement) {
            return Widget.ITEM;
        }
        if (requirement instanceof FluidRequirement) return Widget.FLUID;
        return switch (requirement.tankKind()) {
            case GAS, MAGIC -> Widget.TANK;
            default -> null;
        };
    }

    /** The text lines: recipe time, then energy, other widgetless requirements, catalyst and recipe tooltips. */
    private static List<Component> texts(MachineRecipe recipe) {
        List<Component> texts = new ArrayList<>();
        texts.add(MachineRecipeText.recipeTime(recipe.recipeTime()));
        for (MachineRequirement requirement : recipe.requirements()) {
            if (requirement instanceof EnergyRequirement energy) {
                texts.add(MachineRecipeText.energy(energy, recipe.recipeTime()));
            }
        }
        for (MachineRequirement requirement : recipe.requirements()) {
            if (!(requirement instanceof EnergyRequirement) && widget(requirement) == null) {
                texts.add(MachineRecipeText.described(requirement));
            }
        }
        for (MachineRequirement requirement : recipe.requirements()) {
            if (requirement instanceof CatalystRequirement catalyst) {
                catalyst.tooltips().forEach(line -> texts.add(Component.m_237113_(line)));
            }
        }
        recipe.tooltips().forEach(line -> texts.add(Component.m_237113_(line)));
        return texts;
    }

    MachineRecipe recipe() {
        return recipe;
    }

    Frame frame() {
        return frame;
    }

    /** Every widget, inputs first, each side in grid then bar order. */
    List<Placed> placed() {
        return placed;
    }

    List<Line> lines() {
        return lines;
    }

    Cell arrow() {
        return new Cell(frame.arrowX(), PADDING + (frame.contentHeight() - ARROW_HEIGHT) / 2);
    }

    boolean overArrow(double x, double y) {
        Cell arrow = arrow();
        return x >= arrow.x() && x < arrow.x() + ARROW_WIDTH && y >= arrow.y() && y < arrow.y() + ARROW_HEIGHT;
    }

    /** The text line under a point, or null. */
    Line lineAt(double x, double y) {
        if (x < PADDING || x >= frame.width() - PADDING) return null;
        for (Line line : lines) {
            if (y >= line.y() && y < line.y() + LINE_HEIGHT) return line;
        }
        return null;
    }
}
