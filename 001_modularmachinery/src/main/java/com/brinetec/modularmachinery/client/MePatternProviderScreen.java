/*
 * Client screen for a pattern provider that shows either a 36-slot pattern grid or a scrollable
 * list of buffered contents. Beside the grid are controls for the group number, returning
 * contents, the manual fluid, page switching and the work mode. Everything it shows comes from the
 * menu's client summary tag, client patterns and client work mode, and refreshControls re-reads
 * these on every tick and every frame. User actions never change that state here: they go out as
 * packets keyed by the provider's block position, and the screen waits for the summary to reflect
 * them. Only the view toggle, scroll position, drag flag and group draft are local.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.compat.ae2.MePatternProviderBlockEntity;
import com.brinetec.modularmachinery.menu.MePatternProviderMenu;
import com.brinetec.modularmachinery.menu.ProviderScreenLayout;
import com.brinetec.modularmachinery.network.MePatternPacket;
import com.brinetec.modularmachinery.network.MePatternProviderActionPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import org.lwjgl.glfw.GLFW;

public final class MePatternProviderScreen extends AbstractContainerScreen<MePatternProviderMenu> {
    private static final ResourceLocation PANEL = new ResourceLocation("modular_machinery_reborn", "textures/gui/mepatternprovider.png");
    private static final String KEY = "gui.modular_machinery_reborn.mepatternprovider.";
    // Texture U offsets of the mode icons, indexed by work mode ordinal
    private static final int[] MODE_U = {140, 176, 122, 158, 104};
    private EditBox groupBox;
    private Button applyButton;
    private Button returnButton;
    private Button viewButton;
    private Button fluidButton;
    private Button previousButton;
    private Button nextButton;
    private ModeButton modeButton;
    /**
     * Chooses between the pattern grid and the buffer list, and is copied into the menu through
     * setClientBufferView whenever it changes or the widgets are rebuilt.
     */
    private boolean bufferView;
    /**
     * Set once the user has typed in the group box since the text was last written from the server
     * value. While the box is also focused, this keeps a draft from being overwritten by server
     * updates.
     */
    private boolean groupDirty;
    /**
     * Raised only while code writes into the group box, so the responder does not mistake that
     * write for a user edit.
     */
    private boolean settingGroup;
    private boolean draggingScroll;
    /**
     * Index of the first visible buffer row; refreshControls clamps it to
     * ProviderScreenLayout.maxScroll whenever the row count shrinks.
     */
    private int scroll;
    /**
     * Group value seen on the previous refresh; the box text is only resynced when the server
     * value differs from it.
     */
    private int lastServerGroup;
    /**
     * Starts empty so background drawing has a value, then is reloaded from the summary's
     * manual_fluid tag on each refresh.
     */
    private FluidStack manualFluid = FluidStack.EMPTY;

    public MePatternProviderScreen(MePatternProviderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel is 256 by 196, and f_97731_ is the y at which f_169604_ is drawn in m_280003_.
        f_97726_ = ProviderScreenLayout.WIDTH;
        f_97727_ = ProviderScreenLayout.HEIGHT;
        f_97731_ = 104;
    }

    /**
     * Every screen string is a translatable component under KEY, with args filled into the
     * translation.
     */
    private static MutableComponent text(String key, Object... args) {
        return Component.m_237110_(KEY + key, args);
    }

    /**
     * Clamps the ordinal into the enum's range, so -1 names the first mode and any ordinal past
     * the end names the last. An out-of-range pending_mode from the summary therefore still gets a
     * name.
     */
    private static Component modeName(int ordinal) {
        var modes = MePatternProviderBlockEntity.WorkMode.values();
        return text("mode." + modes[Math.max(0, Math.min(modes.length - 1, ordinal))].name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected void m_7856_() {
        // Captured before the box is replaced, so an unapplied edit and its focus survive
        // rebuilding the widgets.
        boolean preserveGroup = groupBox != null && groupDirty;
        String draft = preserveGroup ? groupBox.m_94155_() : null;
        boolean focused = groupBox != null && groupBox.m_93696_();
        super.m_7856_();
        groupBox = new EditBox(f_96547_, f_97735_ + 179, f_97736_ + 66, 45, 14, text("group"));
        groupBox.m_94199_(6);
        // Allows an optional minus sign and up to five digits, so six characters fit "-12345".
        // Whether the text is a usable group is decided separately by
        // ProviderScreenLayout.parseGroup.
        groupBox.m_94153_(value -> value.matches("-?[0-9]{0,5}"));
        groupBox.m_94151_(value -> {
            if (!settingGroup) {
                groupDirty = true;
            }
        });
        if (preserveGroup) {
            groupBox.m_94144_(draft);
        } else {
            // Without the settingGroup guard, the responder would flag this server value as a user
            // draft.
            settingGroup = true;
            groupBox.m_94144_(Integer.toString(serverGroup()));
            settingGroup = false;
            groupDirty = false;
        }
        m_142416_(groupBox);
        if (focused) {
            m_7522_(groupBox);
        }
        // Recorded here so the next refreshControls does not treat the current value as a change.
        lastServerGroup = serverGroup();
        // Offsets are relative to the panel's top-left corner; addButton adds f_97735_ and
        // f_97736_.
        applyButton = addButton("apply", 227, 65, 21, 16, () -> applyGroup());
        returnButton = addButton("return", 179, 85, 68, 17, () -> action(1, 0));
        // Scroll and drag are reset because the two views have different row counts, and the menu
        // is told which view is shown.
        viewButton = addButton("buffer", 179, 107, 68, 17, () -> {
            bufferView = !bufferView;
            f_97732_.setClientBufferView(bufferView);
            scroll = 0;
            draggingScroll = false;
        });
        fluidButton = addButton("fluid", 179, 128, 68, 17, () -> action(3, 0));
        previousButton = m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> changePage(-1))
                .m_252987_(f_97735_ + 179, f_97736_ + 149, 31, 16).m_253136_());
        // Placed 37 pixels right of the previous-page button, leaving a gap between the two
        // 31-pixel buttons.
        nextButton = m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> changePage(1))
                .m_252987_(f_97735_ + 179 + 37, f_97736_ + 149, 31, 16).m_253136_());
        modeButton = m_142416_(new ModeButton());
        f_97732_.setClientBufferView(bufferView);
        // Runs once right away so enabled states, labels and tooltips are correct before the first
        // tick.
        refreshControls();
    }

    private Button addButton(String key, int x, int y, int w, int h, Runnable action) {
        return m_142416_(Button.m_253074_(text(key), button -> action.run())
                .m_252987_(f_97735_ + x, f_97736_ + y, w, h).m_253136_());
    }

    /**
     * Returns -1 when the summary has no group entry.
     */
    private int serverGroup() {
        return f_97732_.clientSummary().m_128441_("group") ? f_97732_.clientSummary().m_128451_("group") : -1;
    }

    /**
     * Sends type 1 from the return button, 2 from applying a group, 3 from the fluid button and 4
     * for a page change. The value carries the group or the page and is 0 where unused.
     */
    private void action(int type, int value) {
        MePatternProviderActionPacket.sendAction(f_97732_.provider().m_58899_(), type, value);
    }

    /**
     * Writes a server-side value into the box without marking it as a user draft.
     */
    private void setGroupText(int value) {
        settingGroup = true;
        groupBox.m_94144_(Integer.toString(value));
        settingGroup = false;
        groupDirty = false;
    }

    /**
     * The applyButton check makes the Enter key follow the same rules as the button: nothing is
     * sent while editing is blocked, the text is invalid or the group is unchanged. After sending,
     * the draft flag and focus are cleared so the confirmed server value replaces the text on a
     * later refresh.
     */
    private void applyGroup() {
        Integer group = ProviderScreenLayout.parseGroup(groupBox.m_94155_());
        if (!applyButton.f_93623_ || group == null) {
            return;
        }
        action(2, group);
        groupDirty = false;
        groupBox.m_93692_(false);
        m_7522_(null);
    }

    /**
     * Clamps the target page to 0 through pages-1, treating a missing page count as one page. For
     * example, on page 0 with delta -1 the target stays 0 and nothing is sent. A real change
     * resets scroll to the top.
     */
    private void changePage(int delta) {
        int current = f_97732_.clientSummary().m_128451_("page");
        int pages = Math.max(1, f_97732_.clientSummary().m_128451_("pages"));
        int page = Math.max(0, Math.min(pages - 1, current + delta));
        if (page != current) {
            action(4, page);
            scroll = 0;
        }
    }

    /**
     * Starts from pending_mode when present, so repeated clicks before the server applies a mode
     * keep advancing instead of resending the same step. floorMod wraps both ways: from ordinal 0
     * with delta -1 it gives the last mode.
     */
    private void changeMode(int delta) {
        CompoundTag summary = f_97732_.clientSummary();
        int current = summary.m_128441_("pending_mode")
                ? summary.m_128451_("pending_mode") : f_97732_.clientWorkMode().ordinal();
        MePatternProviderActionPacket.sendSetMode(f_97732_.provider().m_58899_(),
                Math.floorMod(current + delta, MePatternProviderBlockEntity.WorkMode.values().length));
    }

    /**
     * Runs every tick: lets the group box update, then resyncs controls with the latest summary.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        groupBox.m_94120_();
        refreshControls();
    }

    private void refreshControls() {
        // Returns early while no widgets exist yet, because every later line touches them.
        if (groupBox == null) {
            return;
        }
        CompoundTag summary = f_97732_.clientSummary();
        int serverGroup = serverGroup();
        // On a server change the text is replaced unless the box is both focused and holding a
        // draft. An unfocused draft is discarded.
        if (serverGroup != lastServerGroup) {
            lastServerGroup = serverGroup;
            if (!groupBox.m_93696_() || !groupDirty) {
                setGroupText(serverGroup);
            }
        }
        boolean pending = summary.m_128471_("pending");
        boolean autoGroup = f_97732_.clientWorkMode() == MePatternProviderBlockEntity.WorkMode.ISOLATION_INPUT;
        // Editing is blocked while an operation is pending and in ISOLATION_INPUT mode, where the
        // tooltip reports the group as automatic.
        boolean groupEditable = !pending && !autoGroup;
        Integer candidate = ProviderScreenLayout.parseGroup(groupBox.m_94155_());
        groupBox.m_94186_(groupEditable);
        // Red marks unparsable text even when editing is blocked; otherwise the text is white when
        // editable and grey when not.
        groupBox.m_94202_(candidate == null ? 0xFF7777 : groupEditable ? 0xFFFFFF : 0xA0A0A0);
        // The first line gives the first matching reason in the order automatic, pending, invalid,
        // then the plain hint; the second line always shows the current server group.
        Component groupHint = text(autoGroup ? "group.automatic"
                : pending ? "pending.hint" : candidate == null ? "group.invalid" : "group.hint")
                .m_130946_("\n").m_7220_(text("group.current", serverGroup));
        groupBox.m_257544_(Tooltip.m_257550_(groupHint));
        // Apply is offered only for a valid value that differs from the server's group.
        applyButton.f_93623_ = groupEditable && candidate != null && candidate != serverGroup;
        applyButton.m_257544_(Tooltip.m_257550_(groupHint));
        // Disabled once return_all is set; otherwise enabled when the buffer holds anything or the
        // provider is locked.
        returnButton.f_93623_ = !summary.m_128471_("return_all")
                && (summary.m_128451_("total") > 0 || summary.m_128471_("locked"));
        returnButton.m_93666_(text(pending ? "returning" : "return"));
        returnButton.m_257544_(Tooltip.m_257550_(text(pending ? "pending.hint" : "return.hint")));
        viewButton.m_93666_(text(bufferView ? "patterns" : "buffer"));
        viewButton.m_257544_(Tooltip.m_257550_(text(bufferView ? "patterns.hint" : "buffer.hint")));
        // Enabled when nothing is pending and the stack from f_97732_.m_142621_() exposes a fluid
        // handler.
        fluidButton.f_93623_ = !pending
                && FluidUtil.getFluidHandler(f_97732_.m_142621_()).isPresent();
        fluidButton.m_257544_(Tooltip.m_257550_(text(pending ? "pending.hint" : "fluid.hint")));
        int page = summary.m_128451_("page");
        int pages = Math.max(1, summary.m_128451_("pages"));
        // Page buttons are shown only in buffer view, and each is disabled at its end of the
        // range.
        previousButton.f_93624_ = nextButton.f_93624_ = bufferView;
        previousButton.f_93623_ = page > 0;
        nextButton.f_93623_ = page + 1 < pages;
        previousButton.m_257544_(Tooltip.m_257550_(text("previous")));
        nextButton.m_257544_(Tooltip.m_257550_(text("next")));
        manualFluid = FluidStack.loadFluidStackFromNBT(summary.m_128469_("manual_fluid"));
        // Keeps scroll in range after the row list shrinks, so drawing and hit-testing never start
        // past the last row.
        scroll = Math.min(scroll, ProviderScreenLayout.maxScroll(rows().size()));
        modeButton.m_93666_(modeName(f_97732_.clientWorkMode().ordinal()));
        modeButton.m_257544_(Tooltip.m_257550_(modeTooltip()));
    }

    /**
     * Lists every mode, with the current one in green and marked as current, followed by the
     * current mode's description, any pending mode in gold and a usage hint. Descriptions are
     * indexed by work mode ordinal, so their order must match the enum order.
     */
    private Component modeTooltip() {
        var result = text("work_mode.desc");
        String[] descriptions = new String[] {
                "default.desc", "crafting_lock_mode.desc", "enhanced_blocking_mode.desc",
                "blocking_mode.desc", "isolation_input.desc"
        };
        for (int i = 0; i < descriptions.length; i++) {
            result.m_130946_("\n").m_7220_(modeName(i).m_6881_()
                    .m_130940_(i == f_97732_.clientWorkMode().ordinal() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            if (i == f_97732_.clientWorkMode().ordinal()) {
                result.m_7220_(text("current"));
            }
        }
        result.m_130946_("\n\n").m_7220_(text(descriptions[f_97732_.clientWorkMode().ordinal()])
                .m_130940_(ChatFormatting.GRAY));
        if (f_97732_.clientSummary().m_128441_("pending_mode")) {
            result.m_130946_("\n").m_7220_(text("mode.pending",
                            modeName(f_97732_.clientSummary().m_128451_("pending_mode")))
                    .m_130940_(ChatFormatting.GOLD));
        }
        return result.m_130946_("\n").m_7220_(text("mode.hint"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing every frame as well as every tick keeps labels current between ticks.
        refreshControls();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        List<Component> tooltip = tooltipAt(x, y);
        // The screen's own tooltips take priority; the default hover tooltip shows only when none
        // applies.
        if (!tooltip.isEmpty()) {
            graphics.m_280677_(f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
        } else {
            m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the panel texture, paints the right-hand control area grey, then frames the two
        // item slots and the manual fluid slot.
        graphics.m_280218_(PANEL, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        graphics.m_280509_(f_97735_ + 177, f_97736_ + 25, f_97735_ + 254, f_97736_ + 194, 0xFFC6C6C6);
        drawSlot(graphics, 184, 35);
        drawSlot(graphics, 202, 35);
        drawSlot(graphics, 224, 35);
        // The manual fluid is drawn either as a full 16-pixel column in the third slot or not at
        // all, never scaled to its amount.
        int fluidHeight = manualFluid.isEmpty() ? 0 : 16;
        GuiFluidRenderer.draw(graphics, manualFluid, f_97735_ + 224, f_97736_ + 35 + 16 - fluidHeight, 16, fluidHeight);
        if (bufferView) {
            drawBuffer(graphics);
        } else {
            List<ItemStack> patterns = f_97732_.clientPatterns();
            // Shows at most 36 patterns, nine per row in 18-pixel cells. For example, i = 10 lands
            // in column 1, row 1, at offset 26, 46.
            for (int i = 0; i < Math.min(MePatternProviderMenu.PATTERN_SLOTS, patterns.size()); i++) {
                if (!patterns.get(i).m_41619_()) {
                    int x = f_97735_ + 8 + i % 9 * 18;
                    int y = f_97736_ + 28 + i / 9 * 18;
                    graphics.m_280480_(patterns.get(i), x, y);
                    graphics.m_280370_(f_96547_, patterns.get(i), x, y);
                }
            }
        }
    }

    /**
     * Builds an 18 by 18 frame from overlapping rectangles: a dark top-left edge, a white
     * bottom-right edge and a grey 16 by 16 interior.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(f_97735_ + x - 1, f_97736_ + y - 1, f_97735_ + x + 17, f_97736_ + y + 17, 0xFF373737);
        graphics.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 17, f_97736_ + y + 17, 0xFFFFFFFF);
        graphics.m_280509_(f_97735_ + x, f_97736_ + y, f_97735_ + x + 16, f_97736_ + y + 16, 0xFF8B8B8B);
    }

    private ListTag rows() {
        // 10 is the compound tag type id
        return f_97732_.clientSummary().m_128437_("rows", 10);
    }

    /**
     * The name is stored as JSON text; text that does not parse, or parses to null, falls back to
     * the unknown label.
     */
    private Component rowName(CompoundTag row) {
        try {
            Component parsed = Component.Serializer.m_130701_(row.m_128461_("name"));
            if (parsed != null) {
                return parsed;
            }
        } catch (RuntimeException ignored) {
        }
        return text("unknown");
    }

    /**
     * Trims to fit width with the ellipsis included. The result is rebuilt from plain text, so
     * styling is lost only when trimming happens.
     */
    private Component shortened(Component component, int width) {
        if (f_96547_.m_92852_(component) <= width) {
            return component;
        }
        return Component.m_237113_(f_96547_.m_92834_(component.getString(),
                Math.max(0, width - f_96547_.m_92895_("…"))) + "…");
    }

    /**
     * Shows four 18-pixel rows starting at scroll, with alternating shades. Each row has an icon,
     * or a coloured square chosen by kind, a name capped at 100 pixels and an amount right-aligned
     * to end at x 159.
     */
    private void drawBuffer(GuiGraphics graphics) {
        ListTag rows = rows();
        graphics.m_280509_(f_97735_ + 8 - 1, f_97736_ + 28 - 1,
                f_97735_ + 8 + 162, f_97736_ + 28 + 71 + 1, 0xFF282830);
        if (rows.isEmpty()) {
            graphics.m_280653_(f_96547_, text("buffer.empty"), f_97735_ + 85, f_97736_ + 60, 0xFFAAAAAA);
            return;
        }
        for (int i = 0; i < 4 && i + scroll < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i + scroll);
            int y = f_97736_ + 28 + i * 18;
            graphics.m_280509_(f_97735_ + 8, y, f_97735_ + 162, y + 17,
                    i % 2 == 0 ? 0xFF34343D : 0xFF2D2D35);
            ItemStack icon = row.m_128441_("icon") ? ItemStack.m_41712_(row.m_128469_("icon")) : ItemStack.f_41583_;
            if (!icon.m_41619_()) {
                graphics.m_280480_(icon, f_97735_ + 10, y + 1);
            } else {
                int color = switch (row.m_128461_("kind")) {
                    case "fluid" -> 0xFF68AAFA;
                    case "gas" -> 0xFFB789DA;
                    default -> 0xFFE4B65E;
                };
                graphics.m_280509_(f_97735_ + 12, y + 4, f_97735_ + 22, y + 14, color);
            }
            graphics.m_280614_(f_96547_, shortened(rowName(row), 100), f_97735_ + 29, y + 5,
                    0xFFEEEEEE, false);
            String amount = GuiAmounts.compact(row.m_128454_("amount"));
            graphics.m_280056_(f_96547_, amount, f_97735_ + 159 - f_96547_.m_92895_(amount),
                    y + 5, 0xFFFFDF95, false);
        }
        // The scrollbar track is 72 pixels tall. Its thumb height is 72 × 4 / rows, with a minimum
        // of 10: eight rows give a 36-pixel thumb, while forty rows give 7, raised to 10. The
        // thumb's top moves in proportion to scroll / max.
        int track = f_97736_ + 28;
        graphics.m_280509_(f_97735_ + 164, track, f_97735_ + 164 + 6, track + 72, 0xFF19191E);
        int max = ProviderScreenLayout.maxScroll(rows.size());
        if (max > 0) {
            int thumb = Math.max(10, 288 / rows.size());
            int top = track + (72 - thumb) * scroll / max;
            graphics.m_280509_(f_97735_ + 164 + 1, top, f_97735_ + 164 + 6 - 1, top + thumb, 0xFFB4B4C6);
        }
    }

    /**
     * Coordinates are panel-relative. Regions are tested in order: the manual fluid slot, the
     * status line, then the grid, where the view decides what is shown. 2147483647 is
     * Integer.MAX_VALUE, shown as the capacity.
     */
    private List<Component> tooltipAt(double x, double y) {
        if (x >= 224 && x < 240 && y >= 35 && y < 51) {
            return List.of(manualFluid.isEmpty() ? text("fluid.empty") : manualFluid.getDisplayName(),
                    text("fluid.amount", GuiAmounts.exact(manualFluid.getAmount()),
                            GuiAmounts.exact(Integer.MAX_VALUE)), text("fluid.hint"));
        }
        // Covers the status text that m_280003_ draws at y 184; a pending mode takes priority over
        // the pending, locked or network reason.
        if (x >= 179 && x < 248 && y >= 181 && y < 194) {
            if (f_97732_.clientSummary().m_128441_("pending_mode")) {
                return List.of(text("pending.hint"),
                        text("mode.pending", modeName(f_97732_.clientSummary().m_128451_("pending_mode"))));
            }
            return List.of(text(f_97732_.clientSummary().m_128471_("pending") ? "pending.hint"
                    : f_97732_.clientSummary().m_128471_("locked") ? "locked.hint" : "network.hint"));
        }
        if (!ProviderScreenLayout.inGrid(x, y)) {
            return List.of();
        }
        if (!bufferView) {
            int slot = ProviderScreenLayout.patternSlotAt(x, y);
            if (slot >= 0 && slot < f_97732_.clientPatterns().size()) {
                ItemStack stack = f_97732_.clientPatterns().get(slot);
                return stack.m_41619_() ? List.of(text("pattern.empty"), text("patterns.hint")) : m_280553_(stack);
            }
            return List.of();
        }
        // Hovering the scrollbar column only explains scrolling.
        if (x >= 164) {
            return List.of(text("buffer.scroll"));
        }
        // Maps y to a row by 18-pixel steps from the grid top. For example, y = 65 gives (65 - 28)
        // / 18 = 2, so the row is scroll + 2.
        int index = scroll + (int) ((y - 28) / 18);
        if (index >= rows().size()) {
            return List.of(text("buffer.empty"));
        }
        CompoundTag row = rows().m_128728_(index);
        int slot = row.m_128451_("slot");
        List<Component> lines = new ArrayList<>();
        lines.add(rowName(row));
        // A negative slot is shown as shared; any other slot is shown one-based.
        lines.add(text(slot < 0 ? "buffer.shared" : "buffer.slot", slot + 1));
        String kind = row.m_128461_("kind");
        // Only the four known kinds add a kind line; any other kind string adds none and uses
        // buffer.quantity below.
        if (List.of("item", "fluid", "gas", "unknown").contains(kind)) {
            lines.add(text("buffer.kind." + kind));
        }
        String quantityKey = switch (kind) {
            case "item" -> "buffer.items";
            case "fluid", "gas" -> "buffer.millibuckets";
            case "unknown" -> "buffer.unresolved";
            default -> "buffer.quantity";
        };
        lines.add(text(quantityKey, GuiAmounts.exact(row.m_128454_("amount"))));
        lines.add(text("buffer.scroll").m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is trimmed to 166 pixels. The count line shows either the buffer total or the
        // number of non-empty patterns out of 36.
        graphics.m_280614_(f_96547_, shortened(f_96539_, f_97726_ - 90), 8, 6, 0x404040, false);
        graphics.m_280614_(f_96547_, bufferView
                        ? text("buffer.count", f_97732_.clientSummary().m_128451_("total"))
                        : text("patterns.count",
                        f_97732_.clientPatterns().stream().filter(stack -> !stack.m_41619_()).count(),
                        MePatternProviderMenu.PATTERN_SLOTS),
                8, 17, 0x606060, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
        graphics.m_280614_(f_96547_, text("manual"), 179, 25, 0x404040, false);
        graphics.m_280614_(f_96547_, text("group"), 179, 55, 0x404040, false);
        CompoundTag summary = f_97732_.clientSummary();
        if (bufferView) {
            graphics.m_280056_(f_96547_, summary.m_128451_("page") + 1 + "/"
                    + Math.max(1, summary.m_128451_("pages")), 179, 14, 0x404040, false);
        }
        graphics.m_280056_(f_96547_, GuiAmounts.compact(manualFluid.getAmount()) + " mB", 179, 170, 0x404040, false);
        boolean pending = summary.m_128471_("pending");
        boolean locked = summary.m_128471_("locked");
        // The label is chosen in order: pending, locked, unknown when online is absent, then
        // online or offline. Amber marks pending or locked, green marks online, and red covers
        // everything else, including unknown.
        String state = pending ? "returning" : locked ? "locked"
                : !summary.m_128441_("online") ? "network.unknown"
                : summary.m_128471_("online") ? "network.online" : "network.offline";
        graphics.m_280614_(f_96547_, text(state), 179, 184,
                pending || locked ? 0x996000 : summary.m_128471_("online") ? 0x307030 : 0x904040, false);
    }

    /**
     * Maps the cursor so the thumb's centre follows it. For example, with eight rows the thumb is
     * 36, and localY = 64 gives (64 - 28 - 18) / 36 = 0.5, so scroll becomes half of max, rounded.
     */
    private void setScroll(double localY) {
        int max = ProviderScreenLayout.maxScroll(rows().size());
        if (max == 0) {
            scroll = 0;
            return;
        }
        int thumb = Math.max(10, 288 / rows().size());
        double fraction = (localY - 28 - thumb / 2.0) / (72 - thumb);
        scroll = Math.max(0, Math.min(max, (int) Math.round(fraction * max)));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        // Any click in the grid clears group focus and is consumed, even when it triggers nothing.
        if (ProviderScreenLayout.inGrid(x, y)) {
            groupBox.m_93692_(false);
            m_7522_(null);
            if (bufferView) {
                // A left click in the scrollbar column starts dragging only when there is
                // something to scroll.
                if (button == 0 && x >= 164 && ProviderScreenLayout.maxScroll(rows().size()) > 0) {
                    draggingScroll = true;
                    setScroll(y);
                }
                return true;
            }
            int slot = ProviderScreenLayout.patternSlotAt(x, y);
            if (slot >= 0 && (button == 0 || button == 1)) {
                // A left click with a carried stack sets that slot's pattern, and a right click
                // with an empty hand clears it. Other combinations send nothing.
                if (button == 0 && !f_97732_.m_142621_().m_41619_()) {
                    MePatternPacket.sendSet(f_97732_.provider().m_58899_(), slot, f_97732_.m_142621_());
                } else if (button == 1 && f_97732_.m_142621_().m_41619_()) {
                    MePatternPacket.sendClear(f_97732_.provider().m_58899_(), slot);
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Ends a scrollbar drag started in m_6375_ and keeps the release from reaching other
        // widgets.
        if (draggingScroll && button == 0) {
            draggingScroll = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScroll && button == 0) {
            // Converts to panel-relative y, matching the coordinates setScroll expects.
            setScroll(mouseY - f_97736_);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (bufferView && ProviderScreenLayout.inGrid(mouseX - f_97735_, mouseY - f_97736_)) {
            // Moves one row per wheel event whatever the delta's size; wheeling up lowers scroll,
            // and the result stays within 0 through maxScroll.
            scroll = Math.max(0, Math.min(ProviderScreenLayout.maxScroll(rows().size()),
                    scroll - (int) Math.signum(scrollDelta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDelta);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // While the group box has focus, Tab passes through, Escape restores the server value and
        // drops focus without reaching super, and Enter applies the group. All other keys go to
        // the box, and groupBox.m_94204_() decides whether the key counts as handled.
        if (groupBox.m_93696_()) {
            if (key == GLFW.GLFW_KEY_TAB) {
                return super.m_7933_(key, scanCode, modifiers);
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                setGroupText(serverGroup());
                groupBox.m_93692_(false);
                m_7522_(null);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                applyGroup();
                return true;
            }
            return groupBox.m_7933_(key, scanCode, modifiers) || groupBox.m_94204_();
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    /**
     * A 16-pixel button at the panel's top right that steps the work mode forward on a left click.
     * It is drawn from layered PANEL regions: a base, the icon picked by MODE_U for the current
     * ordinal, and a hover overlay.
     */
    private final class ModeButton extends Button {
        ModeButton() {
            super(f_97735_ + 233, f_97736_ + 7, 16, 16, modeName(f_97732_.clientWorkMode().ordinal()),
                    button -> changeMode(1), f_252438_);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.m_280218_(PANEL, m_252754_(), m_252907_(), 194, 196, 16, 16);
            graphics.m_280218_(PANEL, m_252754_(), m_252907_(),
                    MODE_U[f_97732_.clientWorkMode().ordinal()], 196, 16, 16);
            if (m_198029_()) {
                graphics.m_280218_(PANEL, m_252754_(), m_252907_(), 212, 196, 16, 16);
            }
        }

        // Right click cycles the mode backwards
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            // Super is skipped on this path, so the active, visible and bounds checks are done
            // here before calling m_7435_ and stepping the mode by -1.
            if (button == 1 && f_93623_ && f_93624_ && m_5953_(mouseX, mouseY)) {
                m_7435_(f_96541_.m_91106_());
                changeMode(-1);
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }
    }
}
