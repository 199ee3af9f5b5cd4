/*
 * What the machine and the factory controller's screens share: the 176 x 222 panel with the
 * player's inventory at the menu's PLAYER_INVENTORY_Y, the recipe-lock button beside the blueprint
 * slot (refreshed every client tick), and the first text lines (the machine, the status), the
 * failure text and the lines other mods add by handling ControllerGuiInfoEvent.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.api.ControllerGuiInfoEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.menu.AbstractControllerMenu;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.MinecraftForge;

abstract class AbstractControllerScreen<M extends AbstractControllerMenu> extends PanelScreen<M> {
    static final String KEY = "gui.modular_machinery_reborn.controller.";
    static final int TEXT_X = 8;
    static final int TEXT_Y = 18;
    static final int LINE_HEIGHT = 10;
    private static final int LOCK_X = 150;
    private static final int LOCK_Y = 40;

    @Nullable
    private RecipeLockButton lockButton;

    AbstractControllerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        f_97727_ = 222;
        f_97731_ = AbstractControllerMenu.PLAYER_INVENTORY_Y - 11;
    }

    @Nullable
    MachineControllerBlockEntity controller() {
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
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (lockButton != null) lockButton.refresh();
    }

    /** The machine's line (its name, else its id, else no machine) and the status line. */
    void addMachineAndStatus(List<Component> out, @Nullable MachineControllerBlockEntity controller) {
        ResourceLocation machineId = controller == null ? null : controller.machineId();
        MachineDefinition definition = machineId == null ? null : MachineRegistry.clientById(machineId).orElse(null);
        if (definition != null) {
            out.add(Component.m_237110_(KEY + "machine", definition.displayName()));
        } else if (machineId != null) {
            out.add(Component.m_237110_(KEY + "machine", machineId.toString()));
        } else {
            out.add(Component.m_237115_(KEY + "no_machine"));
        }
        ControllerStatus status = f_97732_.status();
        out.add(Component.m_237110_(KEY + "status", Component.m_237115_(status.translationKey())));
    }

    @Nullable
    static Component failureText(@Nullable String cause, @Nullable String failure) {
        // Free cause text wins over the failure key, as on the recipe-lock button.
        if (cause != null && !cause.isBlank()) return Component.m_237113_(cause);
        return failure != null ? Component.m_237115_(failure) : null;
    }

    /** Posts ControllerGuiInfoEvent on the game bus and adds the lines other mods put in it. */
    static void addOtherModsLines(List<Component> out, MachineControllerBlockEntity controller) {
        ControllerGuiInfoEvent event = new ControllerGuiInfoEvent(controller);
        MinecraftForge.EVENT_BUS.post(event);
        out.addAll(event.extraInfo());
    }
}
