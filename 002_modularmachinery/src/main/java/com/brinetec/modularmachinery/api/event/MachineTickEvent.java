package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Fired on ticks of a modular machine controller. {@link #phase()} is either {@code START} or {@code END}.
 */
public final class MachineTickEvent extends MachineEvent {
    private final Phase phase;

    /**
     * No-arg form for the event bus. Phase is null only on this path.
     */
    public MachineTickEvent() {
        this.phase = null;
    }

    public MachineTickEvent(MachineControllerBlockEntity controller, @Nullable ResourceLocation machineId, Phase phase) {
        super(controller, machineId);
        // Phase is mandatory here. A null fails fast with the name "phase".
        this.phase = Objects.requireNonNull(phase, "phase");
    }

    public Phase phase() {
        return phase;
    }
}
