/*
 * The factory controller's screen. At the top it shows the machine, the status (with the failure
 * key or cause while nothing crafts) and how many threads work; below, one row per recipe thread:
 * its number, the core thread's name, and its recipe and progress, or its status while it runs
 * nothing. The rows scroll with the mouse wheel. Progress values come from the menu's synced data,
 * names and recipe ids from the controller block entity. Other mods add lines after the header by
 * handling ControllerGuiInfoEvent. Beside the blueprint slot sits the recipe-lock button.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.factory.FactoryThread;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.menu.FactoryControllerMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class FactoryControllerScreen extends AbstractControllerScreen<FactoryControllerMenu> {
    private static final String FACTORY_KEY = "gui.modular_machinery_reborn.factory.";
    /** Lines of the text area (header lines, then thread rows) above the inventory label. */
    private static final int MAX_LINES = 11;
    /** Header lines always shown; the rest of the area scrolls through the threads. */
    private static final int MAX_HEADER_LINES = 4;
    private static final int TEXT_WIDTH = 140;

    private List<Component> header = List.of();
    private List<Component> rows = List.of();
    private int scroll;

    public FactoryControllerScreen(FactoryControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        rebuildLines();
    }

    /** Rebuilds the header and the thread rows. */
    private void rebuildLines() {
        List<Component> top = new ArrayList<>();
        MachineControllerBlockEntity controller = controller();
        addMachineAndStatus(top, controller);
        ControllerStatus status = f_97732_.status();
        if (f_97732_.isFormed()) {
            top.add(Component.m_237110_(FACTORY_KEY + "threads", f_97732_.workingThreads(), f_97732_.shownThreads()));
        }
        if (controller != null && status != ControllerStatus.CRAFTING) {
            Component failure = failureText(controller.failureCauseText(), controller.startFailureKey());
            if (failure != null) top.add(failure);
        }
        if (controller != null) addOtherModsLines(top, controller);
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

    private int rowSpace() {
        return Math.max(1, MAX_LINES - header.size());
    }

    private int maxScroll() {
        return Math.max(0, rows.size() - rowSpace());
    }

    /** The thread rows in view now. */
    public List<Component> visibleThreadRows() {
        int from = Math.min(scroll, rows.size());
        return rows.subList(from, Math.min(rows.size(), from + rowSpace()));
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
        rebuildLines();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawPanel(graphics);
        int x = f_97735_;
        int y = f_97736_;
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
        drawLabels(graphics);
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
