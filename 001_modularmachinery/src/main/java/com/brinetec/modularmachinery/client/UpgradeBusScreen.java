/*
 * The upgrade bus screen: the bus's slots above the player inventory, a plain panel drawn behind
 * them, and the installed upgrades listed beside the panel (name and counted items, read from the
 * slots as the machine reads them, refreshed every tick). Hovering an upgrade item adds the upgrades
 * it stands for to its tooltip.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.UpgradeBusMenu;
import com.brinetec.modularmachinery.upgrade.UpgradeEffects;
import com.brinetec.modularmachinery.upgrade.UpgradeRegistry;
import com.brinetec.modularmachinery.upgrade.UpgradeStack;
import com.brinetec.modularmachinery.upgrade.UpgradeTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a snapshot of installed upgrade lines in installed, rebuilt by refresh from the menu's
 * handler, and draws that snapshot at x = f_97726_ + 4, four pixels past the panel's width.
 */
public final class UpgradeBusScreen extends AbstractContainerScreen<UpgradeBusMenu> {
    private static final int PANEL = 0xFFC6C6C6;
    private static final int SLOT_FRAME = 0xFF8B8B8B;
    private static final int LIST_COLOR = 0xFFFFFF;

    /**
     * Starts empty, so any drawing before the first refresh lists nothing; refresh replaces the
     * whole list rather than changing it in place.
     */
    private List<Component> installed = List.of();

    public UpgradeBusScreen(UpgradeBusMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        // Both values follow playerInventoryTop: a top of 84 gives f_97727_ = 167 and f_97731_ =
        // 73, so they shift together if the menu moves the player inventory.
        f_97727_ = menu.playerInventoryTop() + 83;
        f_97731_ = menu.playerInventoryTop() - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        refresh();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Both overrides call refresh after super, so the list is rebuilt on each call and picks
        // up slot changes.
        refresh();
    }

    private void refresh() {
        List<Component> lines = new ArrayList<>();
        for (UpgradeStack stack : UpgradeEffects.read(f_97732_.handler()).stacks()) {
            // One line per stack: the localized name, " x" and the count, so a stack of count 3
            // reads "<name> x3".
            lines.add(Component.m_237113_(stack.type().localizedName() + " x" + stack.count()));
        }
        installed = List.copyOf(lines);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Called after super so whatever it draws is drawn after the screen itself.
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280509_(f_97735_, f_97736_, f_97735_ + f_97726_, f_97736_ + f_97727_, PANEL);
        for (Slot slot : f_97732_.f_38839_) {
            int x = f_97735_ + slot.f_40220_;
            int y = f_97736_ + slot.f_40221_;
            // An 18x18 frame from one pixel before the slot position to 17 past it, leaving a
            // one-pixel border around a 16-pixel slot.
            graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, SLOT_FRAME);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        int y = 6;
        for (Component line : installed) {
            graphics.m_280614_(f_96547_, line, f_97726_ + 4, y, LIST_COLOR, true);
            // Lines start at y 6 and step 10 pixels each.
            y += 10;
        }
    }

    @Override
    protected List<Component> m_280553_(ItemStack stack) {
        // The super list is copied into an ArrayList so lines can be appended; stacks with no
        // targets keep the plain tooltip.
        List<Component> lines = new ArrayList<>(super.m_280553_(stack));
        for (UpgradeTarget target : UpgradeRegistry.targetsFor(stack).targets()) {
            // One gray line per target, with the upgrade's localized name and maxStackSize as
            // translation arguments.
            lines.add(Component.m_237110_("gui.modular_machinery_reborn.upgradebus.upgrade",
                    target.upgrade().localizedName(), target.upgrade().maxStackSize()).m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }
}
