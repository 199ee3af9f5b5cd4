/*
 * The machine controller's screen. Its text lines come from the menu's synced values (status,
 * formed flag, progress, recipe time, parallelism) and from the controller block entity (machine,
 * running recipe, failure key and cause); other mods add lines by handling ControllerGuiInfoEvent,
 * which is posted on the game bus each time the lines are rebuilt (on layout and every client
 * tick). Beside the blueprint slot sits the recipe-lock button. When the machine's recipes name
 * smart interface types (interface_number_input), a row below the text picks one type (the button
 * cycles through them) and edits its value: Enter, or a click away from the focused field, sends
 * the typed number to the server in a SmartInterfaceUpdatePacket tied to this menu.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.menu.MachineControllerMenu;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.network.SmartInterfaceUpdatePacket;
import com.brinetec.modularmachinery.recipe.InterfaceNumberInputRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRecipeIndex;
import com.brinetec.modularmachinery.recipe.MachineRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import org.lwjgl.glfw.GLFW;

public final class MachineControllerScreen extends AbstractControllerScreen<MachineControllerMenu> {
    private static final String SMART_KEY = "gui.modular_machinery_reborn.smart_interface.";
    /** Text lines that fit above the progress bar and the smart interface row. */
    private static final int MAX_LINES = 7;
    private static final int BAR_Y = 90;
    private static final int SMART_Y = 98;
    private static final int TYPE_BUTTON_WIDTH = 76;
    private static final int FIELD_X = 88;
    private static final int FIELD_WIDTH = 80;
    private static final int FIELD_MAX_LENGTH = 16;

    @Nullable
    private Button typeButton;
    @Nullable
    private EditBox valueField;
    /** Interface types the machine's recipes read, sorted; empty hides the smart interface row. */
    private List<String> interfaceTypes = List.of();
    private int selectedType;
    /** True while the field holds typed text that was not sent yet. */
    private boolean draftDirty;
    /** Raised while the screen writes the field itself, so the responder ignores that write. */
    private boolean updatingValue;
    private List<Component> lines = List.of();

    public MachineControllerScreen(MachineControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        MachineControllerBlockEntity controller = controller();
        typeButton = null;
        interfaceTypes = interfaceTypes(controller);
        selectedType = interfaceTypes.isEmpty() ? 0 : Math.min(selectedType, interfaceTypes.size() - 1);
        String retained = valueField != null && (valueField.m_93696_() || draftDirty) ? valueField.m_94155_() : null;
        valueField = null;
        if (!interfaceTypes.isEmpty()) {
            typeButton = m_142416_(Button.m_253074_(typeLabel(), button -> cycleType())
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(SMART_KEY + "type")))
                    .m_252987_(f_97735_ + TEXT_X, f_97736_ + SMART_Y - 2, TYPE_BUTTON_WIDTH, 16).m_253136_());
            valueField = new EditBox(f_96547_, f_97735_ + FIELD_X, f_97736_ + SMART_Y, FIELD_WIDTH, 12,
                    Component.m_237115_(SMART_KEY + "value"));
            valueField.m_94199_(FIELD_MAX_LENGTH);
            valueField.m_94153_(MachineControllerScreen::isNumberDraft);
            valueField.m_94144_(retained != null ? retained : currentValueText());
            valueField.m_94151_(value -> {
                if (!updatingValue) draftDirty = true;
            });
            m_142416_(valueField);
        }
        rebuildLines();
    }

    /** The smart interface types named by this machine's recipes, as the client knows them. */
    private List<String> interfaceTypes(@Nullable MachineControllerBlockEntity controller) {
        ResourceLocation machine = controller == null ? null : controller.machineId();
        if (machine == null || f_96541_ == null || f_96541_.f_91073_ == null) return List.of();
        TreeSet<String> types = new TreeSet<>();
        for (MachineRecipe recipe : MachineRecipeIndex.forMachine(f_96541_.f_91073_.m_7465_(), machine)) {
            for (MachineRequirement requirement : recipe.requirements()) {
                if (requirement instanceof InterfaceNumberInputRequirement smart) types.add(smart.interfaceType());
            }
        }
        return List.copyOf(types);
    }

    @Nullable
    private String selectedTypeName() {
        return interfaceTypes.isEmpty() ? null : interfaceTypes.get(selectedType);
    }

    private Component typeLabel() {
        String type = selectedTypeName();
        return type == null ? Component.m_237119_() : Component.m_237113_(type);
    }

    private String currentValueText() {
        MachineControllerBlockEntity controller = controller();
        String type = selectedTypeName();
        Float value = controller == null || type == null ? null : controller.valueOf(type);
        return value == null ? "" : formatValue(value);
    }

    private static String formatValue(float value) {
        // Whole numbers print without a fraction: 3.0 shows "3", 2.5 shows "2.5".
        return value == Math.rint(value) && Math.abs(value) < 1e9f
                ? Long.toString((long) value)
                : Float.toString(value);
    }

    /** Digits, one leading minus sign and one decimal point; an empty draft is allowed. */
    private static boolean isNumberDraft(String text) {
        return text.matches("-?\\d*(\\.\\d*)?");
    }

    private void cycleType() {
        if (interfaceTypes.isEmpty()) return;
        selectedType = (selectedType + 1) % interfaceTypes.size();
        draftDirty = false;
        if (typeButton != null) typeButton.m_93666_(typeLabel());
        updateValueField(currentValueText());
    }

    private void updateValueField(String text) {
        if (valueField == null || valueField.m_94155_().equals(text)) return;
        updatingValue = true;
        try {
            valueField.m_94144_(text);
        } finally {
            updatingValue = false;
        }
    }

    /** Sends the typed value for the selected type; unparsable text stays as a draft. */
    private void commitValue() {
        MachineControllerBlockEntity controller = controller();
        String type = selectedTypeName();
        if (valueField == null || controller == null || type == null) return;
        float value;
        try {
            value = Float.parseFloat(valueField.m_94155_());
        } catch (NumberFormatException ignored) {
            return;
        }
        if (!Float.isFinite(value)) return;
        draftDirty = false;
        ModNetwork.CHANNEL.sendToServer(new SmartInterfaceUpdatePacket(
                f_97732_.f_38840_, controller.m_58899_(), type, value));
    }

    /** Rebuilds the text lines and asks other mods for theirs. */
    private void rebuildLines() {
        List<Component> out = new ArrayList<>();
        MachineControllerBlockEntity controller = controller();
        addMachineAndStatus(out, controller);
        if (f_97732_.isFormed() && f_97732_.maxProgress() > 0) {
            ResourceLocation recipe = controller == null ? null : controller.scriptActiveRecipeId();
            if (recipe != null) out.add(Component.m_237110_(KEY + "recipe", recipe.toString()));
            out.add(Component.m_237110_(KEY + "progress", f_97732_.progressPercent(),
                    f_97732_.progress(), f_97732_.maxProgress()));
            if (f_97732_.parallelism() > 1) {
                out.add(Component.m_237110_(KEY + "parallelism", f_97732_.parallelism()));
            }
        }
        if (controller != null) {
            Component failure = failureText(controller.failureCauseText(), controller.startFailureKey());
            if (failure != null) out.add(failure);
            addOtherModsLines(out, controller);
        }
        lines = List.copyOf(out);
    }

    /** The lines shown now: machine, status, recipe and progress, failure, then other mods' lines. */
    public List<Component> infoLines() {
        return lines;
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (valueField != null) {
            valueField.m_94120_();
            // The field follows the controller's value unless the player is typing.
            if (!valueField.m_93696_() && !draftDirty) updateValueField(currentValueText());
        }
        rebuildLines();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (valueField != null && button == 0) {
            boolean hadFocus = valueField.m_93696_();
            if (hadFocus && !valueField.m_5953_(mouseX, mouseY)) {
                // Leaving the focused field commits the draft.
                valueField.m_93692_(false);
                if (draftDirty) commitValue();
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (valueField != null && valueField.m_93696_()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitValue();
                valueField.m_93692_(false);
                return true;
            }
            // Typing goes to the field; only Escape still closes the screen.
            if (keyCode != GLFW.GLFW_KEY_ESCAPE) {
                valueField.m_7933_(keyCode, scanCode, modifiers);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (valueField != null && valueField.m_93696_() && valueField.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawPanel(graphics);
        int x = f_97735_;
        int y = f_97736_;
        // Progress bar under the text while a recipe runs.
        if (f_97732_.maxProgress() > 0) {
            int width = 140 * f_97732_.progressPercent() / 100;
            graphics.m_280509_(x + TEXT_X, y + BAR_Y, x + TEXT_X + 140, y + BAR_Y + 3, 0xFF444444);
            graphics.m_280509_(x + TEXT_X, y + BAR_Y, x + TEXT_X + width, y + BAR_Y + 3, 0xFF4CAF50);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        drawLabels(graphics);
        int shown = Math.min(MAX_LINES, lines.size());
        for (int i = 0; i < shown; i++) {
            graphics.m_280614_(f_96547_, lines.get(i), TEXT_X, TEXT_Y + i * LINE_HEIGHT, LABEL_COLOR, false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Lines that did not fit show as a tooltip over the text area.
        if (lines.size() > MAX_LINES && mouseX >= f_97735_ + TEXT_X && mouseX < f_97735_ + 148
                && mouseY >= f_97736_ + TEXT_Y && mouseY < f_97736_ + TEXT_Y + MAX_LINES * LINE_HEIGHT) {
            graphics.m_280666_(f_96547_, lines.subList(MAX_LINES, lines.size()), mouseX, mouseY);
        } else {
            m_280072_(graphics, mouseX, mouseY);
        }
    }
}
