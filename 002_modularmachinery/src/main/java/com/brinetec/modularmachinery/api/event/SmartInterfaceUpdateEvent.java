/*
 * Reports a smart interface data change as a type string and its new float value, along with the
 * controller and machine id held by MachineEvent.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired when smart interface data is updated.
 */
public final class SmartInterfaceUpdateEvent extends MachineEvent {
    private final String type;
    private final float newValue;

    /**
     * Defaults to a null type and a new value of 0, with a null controller and machine id.
     */
    public SmartInterfaceUpdateEvent() {
        this.type = null;
        this.newValue = 0F;
    }

    public SmartInterfaceUpdateEvent(
            MachineControllerBlockEntity controller,
            @Nullable ResourceLocation machineId,
            String type,
            float newValue) {
        super(controller, machineId);
        // Stored without a null check, unlike the controller, so type() can return null.
        this.type = type;
        this.newValue = newValue;
    }

    public String type() {
        return type;
    }

    public float newValue() {
        return newValue;
    }
}
