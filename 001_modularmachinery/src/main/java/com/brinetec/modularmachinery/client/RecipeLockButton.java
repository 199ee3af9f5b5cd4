/*
 * Adds a button to a machine controller's screen that shows the current recipe lock and opens a
 * picker to change it. refresh reads the controller's locked recipe, formed state and failure text
 * to set the label, the enabled flag and a tooltip, so it must be called again whenever that state
 * may have changed. Pressing the button builds a list of recipe ids for the machine, where an
 * empty string means automatic selection, and passes it to RecipeResourcePicker. The chosen id is
 * then sent to the server in a lock packet tied to the open menu.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.network.ControllerRecipeLockPacket;
import com.brinetec.modularmachinery.network.ModNetwork;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRecipeIndex;

import java.util.LinkedHashMap;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

final class RecipeLockButton extends Button {
    /**
     * Prefix shared by every translation key used here; suffixes such as button, auto, selected,
     * title and form_first complete it.
     */
    private static final String KEY = "gui.modular_machinery_reborn.recipe_lock.";

    private final MachineControllerBlockEntity controller;
    /**
     * Last tooltip applied, compared in refresh so an unchanged tooltip is not replaced on every
     * call.
     */
    private Component lastTooltip;

    RecipeLockButton(Screen parent, AbstractContainerMenu menu, MachineControllerBlockEntity controller,
            int left, int top) {
        super(left, top, 20, 18, Component.m_237115_(KEY + "button"),
                button -> open(parent, menu, controller), Button.f_252438_);
        this.controller = controller;
        refresh();
    }

    void refresh() {
        ResourceLocation locked = controller.lockedRecipe();
        // Stays enabled while a lock exists even if the machine is unformed, in which case the
        // picker lists only the automatic entry; with no lock and no structure the button is
        // disabled.
        f_93623_ = controller.isFormed() || locked != null;
        m_93666_(Component.m_237115_(KEY + (locked == null ? "button" : "button_locked")));
        Component selected = locked == null
                ? Component.m_237115_(KEY + "auto")
                : Component.m_237110_(KEY + "selected", locked);
        MutableComponent tip = Component.m_237115_(KEY + "title").m_130946_("\n").m_7220_(selected);
        String failure = controller.startFailureKey();
        String cause = controller.failureCauseText();
        // Failure details appear only while a recipe is locked; non-blank cause text wins over the
        // failure key, and a blank or null cause falls through to the key.
        if (locked != null && cause != null && !cause.isBlank()) {
            tip.m_130946_("\n").m_7220_(Component.m_237113_(cause));
        } else if (locked != null && failure != null) {
            tip.m_130946_("\n").m_7220_(Component.m_237115_(failure));
        }
        if (!f_93623_) {
            tip.m_130946_("\n").m_7220_(Component.m_237115_(KEY + "form_first"));
        }
        // Only rebuild the tooltip when its content actually changed.
        if (!Objects.equals(lastTooltip, tip)) {
            lastTooltip = tip;
            m_257544_(Tooltip.m_257550_(tip));
        }
    }

    private static void open(Screen parent, AbstractContainerMenu menu, MachineControllerBlockEntity controller) {
        var minecraft = Minecraft.m_91087_();
        // Returns without doing anything unless a world and player exist and the player's open
        // menu is still the one this button was built for.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || minecraft.f_91074_.f_36096_ != menu) {
            return;
        }
        LinkedHashMap<String, Component> labels = new LinkedHashMap<>();
        // The empty key stands for automatic selection and is always present; it also sorts first
        // once the picker sorts the values.
        labels.put("", Component.m_237115_(KEY + "auto"));
        ResourceLocation machine = controller.machineId();
        if (controller.isFormed() && machine != null) {
            for (MachineRecipe recipe : MachineRecipeIndex.forMachine(
                    minecraft.f_91073_.m_7465_(), machine)) {
                ItemStack output = recipe.m_8043_(minecraft.f_91073_.m_9598_());
                Component label = Component.m_237115_(recipe.registryName());
                // The output name is appended only when the output is non-empty and its name
                // differs, e.g. label "Steel" with output "Steel Ingot" becomes "Steel / Steel
                // Ingot".
                if (!output.m_41619_() && !output.m_41786_().getString().equals(label.getString())) {
                    label = label.m_6881_().m_130946_(" / ").m_7220_(output.m_41786_());
                }
                // Keyed by the recipe id string, so a repeated id keeps only the later label.
                labels.put(recipe.m_6423_().toString(), label);
            }
        }
        minecraft.m_91152_(new RecipeResourcePicker(
                Component.m_237115_(KEY + "title"), parent, labels.keySet(), "", value -> {
                    // Only send when the player still has this controller's menu open.
                    if (minecraft.f_91074_ == null || minecraft.f_91074_.f_36096_ != menu) {
                        return;
                    }
                    // An empty choice is sent as a null recipe; any other value is a recipe id
                    // listed above and is parsed back into a resource location.
                    ResourceLocation recipe = value.isEmpty() ? null : ResourceLocation.m_135820_(value);
                    // Besides the choice, the packet carries the menu's container id and the
                    // controller's block position.
                    ModNetwork.CHANNEL.sendToServer(new ControllerRecipeLockPacket(
                            menu.f_38840_, controller.m_58899_(), recipe));
                }, labels::get));
    }
}
