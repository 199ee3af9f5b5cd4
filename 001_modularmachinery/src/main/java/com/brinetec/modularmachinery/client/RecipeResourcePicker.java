/*
 * Shows a full-screen list of string values filtered by a search box and split into pages of as
 * many rows as fit the screen height. Values are deduplicated and sorted once at construction;
 * every edit to the search text resets to the first page, and refresh rebuilds all row and page
 * widgets from the query. Display labels come from the supplied labeler and are cached per value,
 * and filtering matches against both the raw value and its label text. Pressing a row passes that
 * value to the callback and returns to the parent screen, while Back returns without choosing.
 */
package com.brinetec.modularmachinery.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Searchable, paged list for picking machine and recipe identifiers. */
public final class RecipeResourcePicker extends Screen {
    private final Screen parent;
    private final List<String> values;
    private final Consumer<String> choose;
    private final Function<String, Component> labeler;
    /**
     * Cache of labeler results, filled lazily by both the filter and the row builder, so each
     * value is labelled once for the life of this screen.
     */
    private final Map<String, Component> labels = new HashMap<>();
    /**
     * Current search text, kept outside the edit box so a rebuilt screen puts it back into the new
     * box.
     */
    private String query;
    /**
     * Zero-based page index, clamped to the last page with matches on each refresh.
     */
    private int page;
    private int left;
    private int panel;
    private int rows;
    private EditBox search;
    private List<String> matches = List.of();

    public RecipeResourcePicker(Screen parent, Collection<String> values, String initialQuery,
            Consumer<String> choose) {
        this(parent, values, initialQuery, choose, Component::m_237113_);
    }

    public RecipeResourcePicker(Screen parent, Collection<String> values, String initialQuery,
            Consumer<String> choose, Function<String, Component> labeler) {
        this(RecipeEditorScreen.tr("search"), parent, values, initialQuery, choose, labeler);
    }

    public RecipeResourcePicker(Component title, Screen parent, Collection<String> values,
            String initialQuery, Consumer<String> choose, Function<String, Component> labeler) {
        super(title);
        this.parent = parent;
        this.values = values.stream().distinct().sorted().toList();
        this.query = initialQuery;
        this.choose = choose;
        this.labeler = labeler;
    }

    @Override
    protected void m_7856_() {
        // The panel is the screen width minus 24, capped at 600 and centred. Rows are 22 pixels
        // tall below a 105-pixel allowance, e.g. height 300 gives (300-105)/22 = 8 rows, and never
        // fewer than 1.
        panel = Math.min(600, f_96543_ - 24);
        left = (f_96543_ - panel) / 2;
        rows = Math.max(1, (f_96544_ - 105) / 22);
        search = m_142416_(new EditBox(f_96547_, left, 30, panel, 20,
                f_96539_));
        search.m_94199_(256);
        search.m_94144_(query);
        search.m_94151_(value -> {
            query = value;
            page = 0;
            refresh();
        });
        refresh();
        m_264313_(search);
    }

    private void refresh() {
        // Clears all widgets and adds the search box back so the rows and page buttons can be
        // rebuilt without losing the box or its text.
        m_169413_();
        m_142416_(search);
        // Case-insensitive substring match in the root locale; an empty query matches every value.
        String needle = query.toLowerCase(java.util.Locale.ROOT);
        matches = values.stream().filter(value ->
                value.toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || labels.computeIfAbsent(value, labeler).getString()
                                .toLowerCase(java.util.Locale.ROOT).contains(needle))
                .toList();
        // E.g. 17 matches at 8 rows gives a last page of (17-1)/8 = 2; with no matches the page
        // becomes 0.
        page = Math.min(page, Math.max(0, (matches.size() - 1) / rows));
        for (int row = 0; row < rows && page * rows + row < matches.size(); row++) {
            String value = matches.get(page * rows + row);
            Component label = labels.computeIfAbsent(value, labeler);
            String full = label.getString();
            // Appends the raw value in parentheses when the label text differs from it, except for
            // the empty value.
            if (!value.isEmpty() && !full.equals(value)) {
                full += " (" + value + ")";
            }
            // Text wider than the panel minus an 8-pixel margin is cut short enough to leave room
            // for the ellipsis; the tooltip always keeps the full text.
            String shown = f_96547_.m_92895_(full) <= panel - 8 ? full
                    : f_96547_.m_92834_(full, Math.max(0, panel - 8 - f_96547_.m_92895_("…"))) + "…";
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(shown), press -> {
                choose.accept(value);
                f_96541_.m_91152_(parent);
            }).m_252987_(left, 60 + row * 22, panel, 20).m_253136_());
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(full)));
        }
        Button previous = m_142416_(Button.m_253074_(RecipeEditorScreen.tr("previous"), press -> {
            page = Math.max(0, page - 1);
            refresh();
        }).m_252987_(left, f_96544_ - 28, panel / 3 - 2, 20).m_253136_());
        // Disabled on the first page.
        previous.f_93623_ = page > 0;
        Button next = m_142416_(Button.m_253074_(RecipeEditorScreen.tr("next"), press -> {
            // Stops the index from passing the last page; refresh runs either way.
            if ((page + 1) * rows < matches.size()) {
                page++;
            }
            refresh();
        }).m_252987_(left + panel / 3, f_96544_ - 28, panel / 3 - 2, 20).m_253136_());
        // Enabled only while a later page still holds matches, using the same test as the press
        // handler.
        next.f_93623_ = (page + 1) * rows < matches.size();
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), press -> m_7379_())
                .m_252987_(left + 2 * panel / 3, f_96544_ - 28, panel - 2 * panel / 3, 20).m_253136_());
    }

    @Override
    public void m_86600_() {
        search.m_94120_();
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 10, 0x00FFFFFF);
        // The page count rounds up, e.g. 17 matches at 8 rows gives 3 pages, and is at least 1, so
        // an empty list reads "1 / 1 (0)".
        graphics.m_280056_(f_96547_, (page + 1) + " / " + Math.max(1, (matches.size() + rows - 1) / rows)
                + " (" + matches.size() + ")", left, f_96544_ - 42, 0x00AAAAAA, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
