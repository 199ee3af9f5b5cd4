/*
 * Edits a hatch's group id and switches its group input on or off, sending each change to the
 * server and then reconciling with the values the menu reports. Three pieces of state keep local
 * edits from being overwritten: localIntent holds a toggle until the menu echoes it, draftDirty
 * marks typed text that has not been committed, and pendingValue holds a sent id until the menu
 * reports it back. The periodic tick clears these once the menu agrees, and only then refreshes
 * the field from the menu. A commit happens on Enter, or on a left click away from a focused
 * field, and only while group input is on.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.menu.HatchGroupMenu;
import com.brinetec.modularmachinery.network.HatchGroupUpdatePacket;
import com.brinetec.modularmachinery.network.ModNetwork;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class HatchGroupScreen extends AbstractContainerScreen<HatchGroupMenu> {
    public static final ResourceLocation TEXTURE = new ResourceLocation(
            "modular_machinery_reborn", "textures/gui/guismartinterface.png");
    private static final int WHITE = 0xFFFFFF;
    private static final int LABEL_COLOR = 0x404040;
    private static final int TITLE_X = 4;
    private static final int TITLE_Y = 4;
    private static final int TOOLTIP_X = 6;
    private static final int TOOLTIP_Y = 24;
    private static final int VALUE_LABEL_X = 6;
    private static final int VALUE_LABEL_Y = 49;
    private static final int FIELD_OFFSET_X = -15;
    private static final int FIELD_OFFSET_Y = -35;
    private static final int FIELD_WIDTH = 95;
    private static final int FIELD_HEIGHT = 10;
    private static final int FIELD_MAX_LENGTH = 10;
    private static final int BUTTON_OFFSET_X = 31;
    private static final int BUTTON_OFFSET_Y = -23;
    private static final int BUTTON_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Rebuilt on every layout pass; the previous instance is read first so its text and focus can
     * carry over.
     */
    private EditBox valueField;
    private Button enableButton;
    private Button closeButton;
    private boolean groupInput;
    /**
     * True from a button press until the menu reports the same state, so the tick does not revert
     * the toggle to a stale server value in the meantime.
     */
    private boolean localIntent;
    /**
     * Set by the field's responder for user edits only, and cleared by a successful commit.
     */
    private boolean draftDirty;
    /**
     * Raised while the screen writes the field itself, so the responder does not mistake that
     * write for a user edit.
     */
    private boolean updatingValue;
    /**
     * Id sent to the server but not yet reported by the menu; null when nothing is in flight.
     */
    private @Nullable Integer pendingValue;

    public HatchGroupScreen(HatchGroupMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        // The third size field becomes 166 - 94 = 72, which is the y used for the first label in
        // m_280003_.
        f_97727_ = 166;
        f_97731_ = f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int centreX = f_96543_ / 2;
        int centreY = f_96544_ / 2;
        // A toggle the menu has not yet confirmed is kept across the rebuild rather than replaced.
        if (!localIntent) {
            groupInput = f_97732_.groupInput();
        }
        boolean focused = valueField != null && valueField.m_93696_();
        // Text being typed or awaiting confirmation survives the rebuild; otherwise the field
        // shows the menu's current id.
        String retained = valueField != null && (focused || draftDirty || pendingValue != null)
                ? valueField.m_94155_()
                : null;
        // With a screen width of 427, centreX is 213 and the field starts at x 198; both buttons
        // sit at the same spot, centreX + 31.
        valueField = new EditBox(f_96547_, centreX + FIELD_OFFSET_X, centreY + FIELD_OFFSET_Y,
                FIELD_WIDTH, FIELD_HEIGHT, Component.m_237119_());
        valueField.m_94199_(FIELD_MAX_LENGTH);
        valueField.m_94144_(retained != null ? retained : Integer.toString(
                f_97732_.groupId()));
        valueField.m_93692_(focused);
        // Programmatic writes go through updateValueField, which sets updatingValue, so only
        // typing marks the draft dirty.
        valueField.m_94151_(value -> {
            if (!updatingValue) {
                draftDirty = true;
            }
        });
        enableButton = Button.m_253074_(
                Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.enable"),
                button -> setGroupInput(true)).m_252987_(
                centreX + BUTTON_OFFSET_X, centreY + BUTTON_OFFSET_Y,
                BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_();
        closeButton = Button.m_253074_(
                Component.m_237115_("gui.modular_machinery_reborn.groupinputconfig.close"),
                button -> setGroupInput(false)).m_252987_(centreX + BUTTON_OFFSET_X,
                centreY + BUTTON_OFFSET_Y, BUTTON_WIDTH, BUTTON_HEIGHT).m_253136_();
        // Exactly one of the two overlapping buttons is visible, and it matches groupInput.
        enableButton.f_93624_ = !groupInput;
        closeButton.f_93624_ = groupInput;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(TEXTURE, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        valueField.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Hidden buttons are skipped, so only the one matching the current state is drawn and
        // clickable.
        if (enableButton.f_93624_) {
            enableButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        if (closeButton.f_93624_) {
            closeButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_169604_, f_97730_,
                f_97731_, LABEL_COLOR, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_(
                        "gui.modular_machinery_reborn.groupinputconfig.title"),
                TITLE_X, TITLE_Y, WHITE, true);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.modular_machinery_reborn.groupinputconfig.tooltip"),
                TOOLTIP_X, TOOLTIP_Y, WHITE, true);
        graphics.m_280614_(f_96547_, Component.m_237115_(
                "gui.modular_machinery_reborn.groupinputconfig.value"),
                VALUE_LABEL_X, VALUE_LABEL_Y, WHITE, true);
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        valueField.m_94120_();
        // While a local toggle is unconfirmed the menu is only checked for agreement; otherwise
        // any server change is adopted and the buttons are swapped.
        if (localIntent) {
            if (f_97732_.groupInput() == groupInput) {
                localIntent = false;
            }
        } else if (f_97732_.groupInput() != groupInput) {
            groupInput = f_97732_.groupInput();
            enableButton.f_93624_ = !groupInput;
            closeButton.f_93624_ = groupInput;
        }
        // The server has confirmed the sent id, so the field may follow the menu again.
        if (pendingValue != null && f_97732_.groupId() == pendingValue) {
            pendingValue = null;
        }
        // The field is overwritten only when the user is neither typing, holding an uncommitted
        // edit, nor waiting on a sent id.
        if (!valueField.m_93696_() && !draftDirty && pendingValue == null) {
            updateValueField(Integer.toString(f_97732_.groupId()));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Focus is dropped first so that a click inside the field restores it and a click
            // outside leaves it unfocused.
            boolean fieldHadFocus = valueField.m_93696_();
            valueField.m_93692_(false);
            if (valueField.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
            // Leaving a focused field by clicking elsewhere commits the draft, but only while
            // group input is enabled.
            if (fieldHadFocus && groupInput) {
                commitValueField();
            }
            if (enableButton.f_93624_ && enableButton.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
            if (closeButton.f_93624_ && closeButton.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Both Enter keys are always consumed, committing only when group input is on and always
        // dropping focus.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (groupInput) {
                commitValueField();
            }
            valueField.m_93692_(false);
            return true;
        }
        if (valueField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Only digits reach the field; other characters fall through to the parent handler.
        if (Character.isDigit(codePoint) && valueField.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private void commitValueField() {
        int value;
        try {
            // Parsed as a long so that ten digits can exceed the int range: 9999999999 is clamped
            // to 2147483647. Empty or non-numeric text and negative values leave the draft
            // untouched.
            long parsed = Long.parseLong(valueField.m_94155_());
            if (parsed < 0L) {
                return;
            }
            value = (int) Math.min(Integer.MAX_VALUE, parsed);
        } catch (NumberFormatException ignored) {
            return;
        }
        draftDirty = false;
        updateValueField(Integer.toString(value));
        // Re-entering the id that is already in flight sends nothing.
        if (pendingValue != null && pendingValue == value) {
            return;
        }
        // With nothing in flight, an id equal to the menu's current value is not sent.
        if (pendingValue == null && f_97732_.groupId() == value) {
            return;
        }
        pendingValue = value;
        ModNetwork.CHANNEL.sendToServer(HatchGroupUpdatePacket.setGroupId(value));
    }

    private void setGroupInput(boolean enabled) {
        groupInput = enabled;
        // Marks the change as local so the tick will not undo it before the server reports the new
        // state.
        localIntent = true;
        enableButton.f_93624_ = !enabled;
        closeButton.f_93624_ = enabled;
        ModNetwork.CHANNEL.sendToServer(HatchGroupUpdatePacket.setEnabled(enabled));
    }

    private void updateValueField(String value) {
        // Skipping identical text avoids rewriting the field and its cursor on every tick.
        if (valueField.m_94155_().equals(value)) {
            return;
        }
        updatingValue = true;
        try {
            valueField.m_94144_(value);
        } finally {
            updatingValue = false;
        }
    }
}
