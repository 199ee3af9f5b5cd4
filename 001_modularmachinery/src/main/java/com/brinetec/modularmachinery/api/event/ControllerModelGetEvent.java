/*
 * Lets handlers override a controller's default model, either by name or by an already-resolved
 * spec. The two setters exclude each other: each one clears the other. reset clears both.
 */
package com.brinetec.modularmachinery.api.event;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.GeoModelSpec;

import javax.annotation.Nullable;

public final class ControllerModelGetEvent extends MachineEvent {
    @Nullable
    private final GeoModelSpec defaultModel;

    private String modelName = "";
    @Nullable
    private GeoModelSpec model;

    /**
     * The no-arg form leaves defaultModel null, along with the state inherited from MachineEvent's
     * no-arg constructor.
     */
    public ControllerModelGetEvent() {
        this.defaultModel = null;
    }

    /** Builds the event for a controller with its default model. */
    public ControllerModelGetEvent(MachineControllerBlockEntity controller, @Nullable GeoModelSpec defaultModel) {
        // Takes the machine id from the controller, so controller must not be null here.
        super(controller, controller.machineId());
        this.defaultModel = defaultModel;
    }

    @Nullable
    public GeoModelSpec getDefaultModel() {
        return defaultModel;
    }

    /**
     * Name of the model overriding the default; empty when none is set.
     * Setting it clears {@link #getModel()}.
     */
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String name) {
        // Null is stored as empty, so getModelName never returns null. For example,
        // setModelName(null) after setModel(spec) leaves the name empty and the model null.
        this.modelName = name == null ? "" : name;
        this.model = null;
    }

    /**
     * Already-resolved model overriding the default. Setting it clears {@link #getModelName()}.
     */
    @Nullable
    public GeoModelSpec getModel() {
        return model;
    }

    public void setModel(GeoModelSpec model) {
        this.model = model;
        this.modelName = "";
    }

    public void reset() {
        this.modelName = "";
        this.model = null;
    }
}
