/*
 * Announces that a machine structure has formed. It holds nothing beyond the controller and
 * optional machine id kept by MachineEvent.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a machine's structure is formed.
 */
public final class MachineStructureFormedEvent extends MachineEvent {

    /**
     * Leaves the controller and machine id null.
     */
    public MachineStructureFormedEvent() {}

    public MachineStructureFormedEvent(MachineControllerBlockEntity controller, @Nullable ResourceLocation machineId) {
        super(controller, machineId);
    }
}
