/*
 * Carries a controller to Forge event handlers and collects the text lines they add through
 * addInfo. extraInfo returns an unmodifiable copy, so callers cannot change the collected list
 * through it.
 */
package com.brinetec.modularmachinery.api;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Event;

public class ControllerGuiInfoEvent extends Event {
    private final MachineControllerBlockEntity controller;
    private final List<Component> extraInfo = new ArrayList<>();

    /**
     * The no-arg form leaves controller null, so handlers reading controller() must allow for
     * that.
     */
    public ControllerGuiInfoEvent() {
        this.controller = null;
    }

    public ControllerGuiInfoEvent(MachineControllerBlockEntity controller) {
        this.controller = controller;
    }

    public MachineControllerBlockEntity controller() { return controller; }

    public void addInfo(Component line) { this.extraInfo.add(line); }
    public List<Component> extraInfo() { return List.copyOf(extraInfo); }
}
