/*
 * Shows a parallel controller's parallelism and its tier's limit, and lets the player type a new
 * parallelism. Enter or the apply button commits the typed digits: the value is kept within 1 and
 * the limit the menu reports, and sent to the server in a ParallelControllerUpdatePacket unless it
 * is already in effect. The field follows the menu's value while the player is neither typing,
 * holding an uncommitted edit, nor waiting for a sent value to come back.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.ParallelControllerMenu;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.network.ParallelControllerUpdatePacket;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class ParallelControllerScreen extends AbstractContainerScreen<ParallelControllerMenu> {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "modular_machinery_reborn", "textures/gui/guiparallelcontroller.png");
    public static final String CURRENT_KEY = "gui.modular_machinery_reborn.parallelcontroller.current";
    public static final String MAX_KEY = "gui.modular_machinery_reborn.parallelcontroller.max";
    public static final String VALUE_KEY = "gui.modular_machinery_reborn.parallelcontroller.value";
    public static final String APPLY_KEY = "gui.modular_machinery_reborn.parallelcontroller.apply";
    private static final int WHITE = 0xFFFFFF;
    private static final int TITLE_X = 4;
    private static final int TITLE_Y = 4;
    private static final int CURRENT_Y = 22;
    private static final int MAX_Y = 34;
    private static final int VALUE_LABEL_Y = 52;
    private static final int LABEL_X = 6;
    private static final int FIELD_X = 6;
    private static final int FIELD_Y = 64;
    private static final int FIELD_WIDTH = 95;
    private static final int FIELD_HEIGHT = 12;
    private static final int FIELD_MAX_LENGTH = 10;
    private static final int BUTTON_X = 108;
    private static final int BUTTON_Y = 60;
    private static final int BUTTON_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 20;

    private EditBox valueField;
    private Button applyButton;
    /** Set by the field's responder for the player's edits only; cleared by a commit. */
    private boolean draftDirty;
    /** Raised while the screen writes the field itself, so the responder ignores that write. */
    private boolean updatingValue;
    /** The value sent and not yet seen back from the menu; null when nothing is in flight. */
    private @Nullable Integer pendingValue;
    /** The menu's value when pendingValue was sent: any other value means the server answered. */
    private int sentFrom;

    public ParallelControllerScreen(ParallelControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 90;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        boolean focused = valueField != null && valueField.m_93696_();
        String retained = valueField != null && (focused || draftDirty || pendingValue != null)
                ? valueField.m_94155_() : null;
        valueField = new EditBox(f_96547_, f_97735_ + FIELD_X, f_97736_ + FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT,
                Component.m_237115_(VALUE_KEY));
        valueField.m_94199_(FIELD_MAX_LENGTH);
        valueField.m_94153_(text -> text.chars().allMatch(Character::isDigit));
        valueField.m_94144_(retained != null ? retained : Integer.toString(f_97732_.parallelism()));
        valueField.m_94151_(value -> {
            if (!updatingValue) draftDirty = true;
        });
        m_142416_(valueField);
        applyButton = m_142416_(Button.m_253074_(Component.m_237115_(APPLY_KEY), button -> commitValueField())
                .m_252987_(f_97735_ + BUTTON_X, f_97736_ + BUTTON_Y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_());
        if (focused) m_264313_(valueField);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(TEXTURE, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, TITLE_X, TITLE_Y, WHITE, true);
        graphics.m_280614_(f_96547_, Component.m_237110_(CURRENT_KEY, f_97732_.parallelism()),
                LABEL_X, CURRENT_Y, WHITE, true);
        graphics.m_280614_(f_96547_, Component.m_237110_(MAX_KEY, f_97732_.maxParallelism()),
                LABEL_X, MAX_Y, WHITE, true);
        graphics.m_280614_(f_96547_, Component.m_237115_(VALUE_KEY), LABEL_X, VALUE_LABEL_Y, WHITE, true);
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        valueField.m_94120_();
        int current = f_97732_.parallelism();
        // The server confirmed the sent value, or answered with another (e.g. a lower limit).
        if (pendingValue != null && (current == pendingValue || current != sentFrom)) {
            pendingValue = null;
        }
        if (!valueField.m_93696_() && !draftDirty && pendingValue == null) {
            updateValueField(Integer.toString(current));
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            commitValueField();
            m_7522_(null);
            return true;
        }
        // While the field has focus it takes every key, so typing never closes the screen.
        if (valueField.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            valueField.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** The field's value, or null when it holds no number. */
    @Nullable
    public Integer typedValue() {
        try {
            return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(valueField.m_94155_()));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void commitValueField() {
        Integer typed = typedValue();
        // Empty text leaves the draft as it is.
        if (typed == null) return;
        int max = f_97732_.maxParallelism();
        int value = Math.max(1, max > 0 ? Math.min(typed, max) : typed);
        draftDirty = false;
        updateValueField(Integer.toString(value));
        if (pendingValue != null ? pendingValue == value : f_97732_.parallelism() == value) return;
        pendingValue = value;
        sentFrom = f_97732_.parallelism();
        ModNetwork.CHANNEL.sendToServer(new ParallelControllerUpdatePacket(value));
    }

    private void updateValueField(String value) {
        if (valueField.m_94155_().equals(value)) return;
        updatingValue = true;
        try {
            valueField.m_94144_(value);
        } finally {
            updatingValue = false;
        }
    }
}
