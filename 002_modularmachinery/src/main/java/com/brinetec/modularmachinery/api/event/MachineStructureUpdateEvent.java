/*
 * Announces that a machine structure may have changed. It holds nothing beyond the controller and
 * optional machine id kept by MachineEvent.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when a machine's structure may have changed.
 */
public final class MachineStructureUpdateEvent extends MachineEvent {

    /**
     * Leaves the controller and machine id null.
     */
    public MachineStructureUpdateEvent() {}

    public MachineStructureUpdateEvent(MachineControllerBlockEntity controller, @Nullable ResourceLocation machineId) {
        super(controller, machineId);
    }
}
