/*
 * Base of all machine events: holds the controller block entity and an optional machine id, both
 * fixed at construction, and exposes them to every subclass and listener.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/**
 * Parent for all machine-level events.
 */
public abstract class MachineEvent extends Event {
    private final MachineControllerBlockEntity controller;
    @Nullable
    private final ResourceLocation machineId;

    /**
     * Leaves both fields null, which is why controller() is marked nullable even though the full
     * constructor requires it.
     */
    protected MachineEvent() {
        this.controller = null;
        this.machineId = null;
    }

    protected MachineEvent(MachineControllerBlockEntity controller, @Nullable ResourceLocation machineId) {
        // The controller is mandatory and throws NullPointerException if missing, while the
        // machine id may be null.
        this.controller = Objects.requireNonNull(controller, "controller");
        this.machineId = machineId;
    }

    @Nullable
    public MachineControllerBlockEntity controller() {
        return controller;
    }

    @Nullable
    public ResourceLocation machineId() {
        return machineId;
    }
}
