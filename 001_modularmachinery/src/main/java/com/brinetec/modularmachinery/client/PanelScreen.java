/*
 * A container screen drawn from filled rectangles: a light grey panel with a raised edge, a sunken
 * frame under each of the menu's slots, and the title and inventory labels in dark grey. The
 * machine hatch and the two controller screens draw themselves this way.
 */
package com.brinetec.modularmachinery.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

abstract class PanelScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    static final int LABEL_COLOR = 0x404040;

    PanelScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** The panel over the screen's area and a frame under every slot. */
    void drawPanel(GuiGraphics graphics) {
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
    }

    /** The title and the player inventory's label. */
    void drawLabels(GuiGraphics graphics) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, LABEL_COLOR, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, LABEL_COLOR, false);
    }
}
