/*
 * Read-only screen showing a machine's structure preview, opened by using a bound blueprint
 * (ClientPreview.openBlueprint). It centres one PreviewPanel, ticks its variant cycle, passes mouse
 * and key input to it in panel-local coordinates and draws the hovered stack's or block's tooltip.
 * It does not pause the game.
 */
package com.brinetec.modularmachinery.client.preview;

import com.brinetec.modularmachinery.machine.MachineDefinition;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class BlueprintPreviewScreen extends Screen {
    private final PreviewPanel panel;
    private int left;
    private int top;
    /** The last mouse position seen (moves and frames), for the JEI keys. */
    private double lastMouseX = -1;
    private double lastMouseY = -1;

    public BlueprintPreviewScreen(MachineDefinition definition) {
        super(definition.displayName());
        this.panel = new PreviewPanel(definition);
    }

    public PreviewPanel panel() {
        return panel;
    }

    public int panelLeft() {
        return left;
    }

    public int panelTop() {
        return top;
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - PreviewLayout.WIDTH) / 2;
        top = (f_96544_ - PreviewLayout.HEIGHT) / 2;
    }

    @Override
    public void m_86600_() {
        panel.tick();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        m_280273_(graphics);
        graphics.m_280509_(left - 4, top - 4, left + PreviewLayout.WIDTH + 4, top + PreviewLayout.HEIGHT + 4, 0xFFC6C6C6);
        panel.render(graphics, left, top, mouseX - left, mouseY - top);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        ItemStack hovered = panel.stackAt(mouseX - left, mouseY - top);
        List<Component> lines = panel.tooltip(mouseX - left, mouseY - top);
        if (!lines.isEmpty()) {
            graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
        } else if (!hovered.m_41619_()) {
            graphics.m_280153_(f_96547_, hovered, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return panel.mouseClicked(mouseX - left, mouseY - top, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return panel.mouseDragged(mouseX - left, mouseY - top, button, dragX, dragY)
                || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return panel.mouseScrolled(mouseX - left, mouseY - top, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    /** Keys first go to the screen (Esc closes it), then JEI's keys act on the hovered stack. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return panel.keyPressed(keyCode, scanCode, lastMouseX - left, lastMouseY - top);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
