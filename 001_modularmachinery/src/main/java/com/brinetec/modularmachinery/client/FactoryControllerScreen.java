/*
 * The factory controller's screen. At the top it shows the machine, the status (with the failure
 * key or cause while nothing crafts) and how many threads work; below, one row per recipe thread:
 * its number, the core thread's name, and its recipe and progress, or its status while it runs
 * nothing. The rows scroll with the mouse wheel. Progress values come from the menu's synced data,
 * names and recipe ids from the controller block entity. Other mods add lines after the header by
 * handling ControllerGuiInfoEvent. Beside the blueprint slot sits the recipe-lock button.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.api.ControllerGuiInfoEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.factory.FactoryThread;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.menu.FactoryControllerMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.common.MinecraftForge;

public final class FactoryControllerScreen extends AbstractContainerScreen<FactoryControllerMenu> {
    private static final String KEY = "gui.modular_machinery_reborn.controller.";
    private static final String FACTORY_KEY = "gui.modular_machinery_reborn.factory.";
    private static final int LABEL_COLOR = 0x404040;
    private static final int TEXT_X = 8;
    private static final int TEXT_Y = 18;
    private static final int LINE_HEIGHT = 10;
    /** Lines of the text area (header lines, then thread rows) above the inventory label. */
    private static final int MAX_LINES = 11;
    /** Header lines always shown; the rest of the area scrolls through the threads. */
    private static final int MAX_HEADER_LINES = 4;
    private static final int TEXT_WIDTH = 140;
    private static final int LOCK_X = 150;
    private static final int LOCK_Y = 40;

    @Nullable
    private RecipeLockButton lockButton;
    private List<Component> header = List.of();
    private List<Component> rows = List.of();
    private int scroll;

    public FactoryControllerScreen(FactoryControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 222;
        f_97731_ = FactoryControllerMenu.PLAYER_INVENTORY_Y - 11;
    }

    @Nullable
    private MachineControllerBlockEntity controller() {
        return f_97732_.machine();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        MachineControllerBlockEntity controller = controller();
        lockButton = null;
        if (controller != null) {
            lockButton = m_142416_(new RecipeLockButton(this, f_97732_, controller,
                    f_97735_ + LOCK_X, f_97736_ + LOCK_Y));
        }
        rebuildLines();
    }

    /** Rebuilds the header and the thread rows. */
    private void rebuildLines() {
        List<Component> top = new ArrayList<>();
        MachineControllerBlockEntity controller = controller();
        ResourceLocation machineId = controller == null ? null : controller.machineId();
        MachineDefinition definition = machineId == null ? null : MachineRegistry.clientById(machineId).orElse(null);
        if (definition != null) {
            top.add(Component.m_237110_(KEY + "machine", definition.displayName()));
        } else if (machineId != null) {
            top.add(Component.m_237110_(KEY + "machine", machineId.toString()));
        } else {
            top.add(Component.m_237115_(KEY + "no_machine"));
        }
        ControllerStatus status = f_97732_.status();
        top.add(Component.m_237110_(KEY + "status", Component.m_237115_(status.translationKey())));
        if (f_97732_.isFormed()) {
            top.add(Component.m_237110_(FACTORY_KEY + "threads", f_97732_.workingThreads(), f_97732_.shownThreads()));
        }
        if (controller != null && status != ControllerStatus.CRAFTING) {
            Component failure = failureText(controller.failureCauseText(), controller.startFailureKey());
            if (failure != null) top.add(failure);
        }
        if (controller != null) {
            ControllerGuiInfoEvent event = new ControllerGuiInfoEvent(controller);
            MinecraftForge.EVENT_BUS.post(event);
            top.addAll(event.extraInfo());
        }
        header = top.size() > MAX_HEADER_LINES ? List.copyOf(top.subList(0, MAX_HEADER_LINES)) : List.copyOf(top);

        List<FactoryThread> threads = controller == null ? List.of() : controller.factoryEngine().threads();
        List<Component> out = new ArrayList<>();
        for (int i = 0; i < f_97732_.shownThreads(); i++) {
            FactoryThread thread = i < threads.size() ? threads.get(i) : null;
            out.add(threadRow(i, thread));
        }
        rows = List.copyOf(out);
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** One thread's row: "#n [name] recipe 45%" while it works, else its status. */
    private Component threadRow(int index, @Nullable FactoryThread thread) {
        MutableComponent row = Component.m_237113_("#" + (index + 1) + " ");
        if (thread != null && thread.threadName() != null) row.m_130946_("[" + thread.threadName() + "] ");
        if (f_97732_.threadWorking(index)) {
            ResourceLocation recipe = thread == null ? null : thread.recipeId();
            row.m_7220_(Component.m_237110_(FACTORY_KEY + "thread.working",
                    recipe == null ? "?" : recipe.toString(), f_97732_.threadPercent(index)));
            if (f_97732_.threadParallelism(index) > 1) row.m_130946_(" x" + f_97732_.threadParallelism(index));
            ControllerStatus status = f_97732_.threadStatus(index);
            if (status != ControllerStatus.CRAFTING) {
                row.m_130946_(" ").m_7220_(Component.m_237115_(status.translationKey()));
            }
            return row;
        }
        ControllerStatus status = f_97732_.threadStatus(index);
        Component failure = thread == null ? null : failureText(thread.failureCause(), thread.failureKey());
        row.m_7220_(failure != null ? failure : Component.m_237115_(status.translationKey()));
        return row;
    }

    @Nullable
    private static Component failureText(@Nullable String cause, @Nullable String failure) {
        // Free cause text wins over the failure key, as on the controller screen.
        if (cause != null && !cause.isBlank()) return Component.m_237113_(cause);
        return failure != null ? Component.m_237115_(failure) : null;
    }

    private int rowSpace() {
        return Math.max(1, MAX_LINES - header.size());
    }

    private int maxScroll() {
        return Math.max(0, rows.size() - rowSpace());
    }

    /** The header lines shown now: machine, status, working threads, failure, other mods' lines. */
    public List<Component> headerLines() {
        return header;
    }

    /** Every thread row, in thread order (not only the rows scrolled into view). */
    public List<Component> threadRows() {
        return rows;
    }

    /** The thread rows in view now. */
    public List<Component> visibleThreadRows() {
        int from = Math.min(scroll, rows.size());
        return rows.subList(from, Math.min(rows.size(), from + rowSpace()));
    }

    public int scrollOffset() {
        return scroll;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll() > 0 && delta != 0) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (lockButton != null) lockButton.refresh();
        rebuildLines();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, 0xFFC6C6C6);
        graphics.m_280509_(x, y, x + f_97726_, y + 2, 0xFFFFFFFF);
        graphics.m_280509_(x, y, x + 2, y + f_97727_, 0xFFFFFFFF);
        graphics.m_280509_(x + f_97726_ - 2, y, x + f_97726_, y + f_97727_, 0xFF555555);
        graphics.m_280509_(x, y + f_97727_ - 2, x + f_97726_, y + f_97727_, 0xFF555555);
        for (Slot slot : f_97732_.f_38839_) {
            graphics.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, 0xFF555555);
            graphics.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, 0xFFFFFFFF);
            graphics.m_280509_(x + slot.f_40220_, y + slot.f_40221_, x + slot.f_40220_ + 16, y + slot.f_40221_ + 16, 0xFF8B8B8B);
        }
        // A thin progress bar under each working thread's row.
        int first = TEXT_Y + header.size() * LINE_HEIGHT;
        List<Component> visible = visibleThreadRows();
        for (int i = 0; i < visible.size(); i++) {
            int thread = scroll + i;
            if (!f_97732_.threadWorking(thread)) continue;
            int barY = y + first + i * LINE_HEIGHT + 8;
            int width = TEXT_WIDTH * f_97732_.threadPercent(thread) / 100;
            graphics.m_280509_(x + TEXT_X, barY, x + TEXT_X + TEXT_WIDTH, barY + 1, 0xFF444444);
            graphics.m_280509_(x + TEXT_X, barY, x + TEXT_X + width, barY + 1, 0xFF4CAF50);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, LABEL_COLOR, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, LABEL_COLOR, false);
        int line = 0;
        for (Component text : header) {
            graphics.m_280614_(f_96547_, text, TEXT_X, TEXT_Y + line++ * LINE_HEIGHT, LABEL_COLOR, false);
        }
        for (Component text : visibleThreadRows()) {
            graphics.m_280614_(f_96547_, text, TEXT_X, TEXT_Y + line++ * LINE_HEIGHT, LABEL_COLOR, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }
}
