/*
 * Holds a recipe's lifecycle callbacks by event name until serialize() knows the recipe id, then
 * hands them to ScriptHooks through bind(). Each callback is stored wrapped in a consumer of the
 * raw MachineEvent that builds the matching script-facing wrapper and treats EventExit as a normal
 * end, so callers only see the wrapper types. add() may be called any number of times before
 * bind().
 */
package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.api.event.FactoryRecipeEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeTickEvent;
import com.brinetec.modularmachinery.api.event.MachineEvent;
import com.brinetec.modularmachinery.api.event.MachineTickEvent;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.RecipeEvent;
import com.brinetec.modularmachinery.api.event.RecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.RecipeTickEvent;
import com.brinetec.modularmachinery.api.event.ResultChanceCreateEvent;
import com.brinetec.modularmachinery.api.event.SmartInterfaceUpdateEvent;
import com.brinetec.modularmachinery.script.ScriptHooks;

import dev.latvian.mods.kubejs.event.EventExit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

final class ScriptCallbacksJS {
    /**
     * LinkedHashMap keeps events in first-added order, and each list keeps its callbacks in
     * registration order.
     */
    private final Map<String, List<Consumer<MachineEvent>>> handlers = new LinkedHashMap<>();

    boolean isEmpty() {
        return this.handlers.isEmpty();
    }

    void add(String event, Consumer<LifecycleEventsJS.ControllerEventJS> callback) {
        ScriptHooks.validateEvent(event);
        // The stored consumer takes the raw event and defers wrapping until the event actually
        // fires.
        this.handlers.computeIfAbsent(event, ignored -> new ArrayList<>())
                .add(backing -> invoke(() -> callback.accept(wrap(backing))));
    }

    /** Runs the callback, treating an {@link EventExit} anywhere in the cause chain as a normal exit. */
    static void invoke(Runnable callback) {
        try {
            callback.run();
        } catch (Exception exception) {
            // The cause chain is walked because the EventExit may come wrapped in other
            // exceptions; any chain without one is rethrown unchanged.
            for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
                if (cause instanceof EventExit) {
                    return;
                }
            }
            throw exception;
        }
    }

    void bind(boolean recipe, ResourceLocation id) {
        // The scope for this id is replaced first, then each event's list is registered.
        ScriptHooks.replaceScope(recipe, id);
        this.handlers.forEach((event, callbacks) -> ScriptHooks.events(recipe, id, event, callbacks));
    }

    // Subtypes are checked before their supertypes so the most specific wrapper is chosen.
    static LifecycleEventsJS.ControllerEventJS wrap(MachineEvent event) {
        if (event instanceof RecipeCheckEvent check) return new LifecycleEventsJS.RecipeCheckEventJS(check);
        if (event instanceof FactoryRecipeTickEvent tick) return new LifecycleEventsJS.FactoryRecipeTickEventJS(tick);
        if (event instanceof FactoryRecipeFailureEvent failure) return new LifecycleEventsJS.FactoryFailureEventJS(failure);
        if (event instanceof FactoryRecipeEvent recipe) return new LifecycleEventsJS.FactoryRecipeEventJS(recipe);
        if (event instanceof RecipeTickEvent tick) return new LifecycleEventsJS.RecipeTickEventJS(tick);
        if (event instanceof RecipeFailureEvent failure) return new LifecycleEventsJS.RecipeFailureEventJS(failure);
        if (event instanceof ResultChanceCreateEvent chance) return new LifecycleEventsJS.ResultChanceEventJS(chance);
        if (event instanceof RecipeEvent recipe) return new LifecycleEventsJS.RecipeEventJS(recipe);
        if (event instanceof MachineTickEvent tick) return new LifecycleEventsJS.MachineTickEventJS(tick);
        if (event instanceof SmartInterfaceUpdateEvent update) return new LifecycleEventsJS.SmartInterfaceEventJS(update);
        // Events matching none of the types above still get the generic controller wrapper, so a
        // callback always receives a wrapper.
        return new LifecycleEventsJS.ControllerEventJS(event);
    }
}
