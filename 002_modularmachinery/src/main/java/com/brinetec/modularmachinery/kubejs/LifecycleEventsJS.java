package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.api.event.FactoryRecipeEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeStartEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeTickEvent;
import com.brinetec.modularmachinery.api.event.MachineEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureFormedEvent;
import com.brinetec.modularmachinery.api.event.MachineStructureUpdateEvent;
import com.brinetec.modularmachinery.api.event.MachineTickEvent;
import com.brinetec.modularmachinery.api.event.Phase;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.RecipeEvent;
import com.brinetec.modularmachinery.api.event.RecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.RecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.RecipeStartEvent;
import com.brinetec.modularmachinery.api.event.RecipeTickEvent;

import dev.latvian.mods.kubejs.event.EventExit;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.script.ScriptType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

/**
 * KubeJS server events bridged from the machine lifecycle Forge events.
 *
 * Registered as one KubeJS {@link EventGroup}; the events are posted on the
 * server script type ({@code server("...")}).
 *
 * Scripts subscribe with e.g.
 * {@code MachineLifecycleEvents.structureFormed(e => { ... e.machine ... e.pos ... })}.
 */
public final class LifecycleEventsJS {
    /** The KubeJS group name; scripts reference it as this string. */
    public static final String GROUP_NAME = "MachineLifecycleEvents";

    /**
     * The handler fields below join this group during class initialisation, so all twelve are
     * attached before register() can run.
     */
    private static final EventGroup GROUP = EventGroup.of(GROUP_NAME);

    // ---- Typed handlers for each exposed event ------------------------------

    private static final EventHandler STRUCTURE_FORMED = GROUP.server(
            "structureFormed", () -> ControllerEventJS.class);
    /**
     * Formed and updated share ControllerEventJS, so scripts get the same pos and machine
     * properties from both.
     */
    private static final EventHandler STRUCTURE_UPDATED = GROUP.server(
            "structureUpdated", () -> ControllerEventJS.class);
    private static final EventHandler MACHINE_TICK = GROUP.server(
            "machineTick", () -> MachineTickEventJS.class);
    private static final EventHandler RECIPE_CHECK = GROUP.server(
            "recipeCheck", () -> RecipeCheckEventJS.class);
    private static final EventHandler RECIPE_START = GROUP.server(
            "recipeStart", () -> RecipeEventJS.class);
    private static final EventHandler RECIPE_TICK = GROUP.server(
            "recipeTick", () -> RecipeTickEventJS.class);
    private static final EventHandler RECIPE_FINISH = GROUP.server(
            "recipeFinish", () -> RecipeEventJS.class);
    private static final EventHandler RECIPE_FAILURE = GROUP.server(
            "recipeFailure", () -> RecipeFailureEventJS.class);
    private static final EventHandler FACTORY_RECIPE_START = GROUP.server(
            "factoryRecipeStart", () -> FactoryRecipeEventJS.class);
    private static final EventHandler FACTORY_RECIPE_TICK = GROUP.server(
            "factoryRecipeTick", () -> FactoryRecipeTickEventJS.class);
    private static final EventHandler FACTORY_RECIPE_FINISH = GROUP.server(
            "factoryRecipeFinish", () -> FactoryRecipeEventJS.class);
    private static final EventHandler FACTORY_RECIPE_FAILURE = GROUP.server(
            "factoryRecipeFailure", () -> FactoryFailureEventJS.class);

    /**
     * Static holder; never instantiated.
     */
    private LifecycleEventsJS() {
    }

    /** Registers the event group. */
    public static void register() {
        // Calling this first completes class initialisation, so every handler above is already
        // part of the group when it registers.
        GROUP.register();
    }

    public static EventGroup group() {
        return GROUP;
    }

    /** Subscribes to the machine Forge events and forwards them to KubeJS. */
    public static void registerBridge() {
        // Each listener's lambda parameter type decides which Forge event it receives. Every call
        // adds another full set, so calling this twice posts each script event twice. The post
        // result is ignored: cancelling one of these script events does not touch the Forge event.
        // The only exceptions are the two tick wrappers, which override cancel().
        MinecraftForge.EVENT_BUS.addListener((MachineStructureFormedEvent e) ->
                STRUCTURE_FORMED.post(ScriptType.SERVER, new ControllerEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((MachineStructureUpdateEvent e) ->
                STRUCTURE_UPDATED.post(ScriptType.SERVER, new ControllerEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((MachineTickEvent e) ->
                MACHINE_TICK.post(ScriptType.SERVER, new MachineTickEventJS(e)));
        // Recipe check has its own wrapper so scripts can change parallelism or fail the check on
        // the backing event.
        MinecraftForge.EVENT_BUS.addListener((RecipeCheckEvent e) ->
                RECIPE_CHECK.post(ScriptType.SERVER, new RecipeCheckEventJS(e)));
        // Start and finish carry nothing beyond RecipeEventJS, so they share it; only the handler
        // name tells them apart.
        MinecraftForge.EVENT_BUS.addListener((RecipeStartEvent e) ->
                RECIPE_START.post(ScriptType.SERVER, new RecipeEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((RecipeTickEvent e) ->
                RECIPE_TICK.post(ScriptType.SERVER, new RecipeTickEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((RecipeFinishEvent e) ->
                RECIPE_FINISH.post(ScriptType.SERVER, new RecipeEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((RecipeFailureEvent e) ->
                RECIPE_FAILURE.post(ScriptType.SERVER, new RecipeFailureEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeStartEvent e) ->
                FACTORY_RECIPE_START.post(ScriptType.SERVER, new FactoryRecipeEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeTickEvent e) ->
                FACTORY_RECIPE_TICK.post(ScriptType.SERVER, new FactoryRecipeTickEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeFinishEvent e) ->
                FACTORY_RECIPE_FINISH.post(ScriptType.SERVER, new FactoryRecipeEventJS(e)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeFailureEvent e) ->
                FACTORY_RECIPE_FAILURE.post(ScriptType.SERVER, new FactoryFailureEventJS(e)));
    }

    // ---- Event wrappers -----------------------------------------------------

    /** Base wrapper for events carrying a controller and machine id. */
    public static class ControllerEventJS extends EventJS {
        /**
         * Kept as the base type. Each subclass constructor accepts only its own event type, so the
         * casts in the getters below cannot fail.
         */
        protected final MachineEvent backing;

        public ControllerEventJS(MachineEvent backing) {
            this.backing = backing;
        }

        /** The controller's position. */
        public BlockPos getPos() {
            // Read from the controller on every call, not captured at construction.
            return backing.controller().m_58899_();
        }

        /** The machine id of the controller; may be null. */
        public @Nullable ResourceLocation getMachine() {
            return backing.machineId();
        }
    }

    /** Machine tick event wrapper. */
    public static class MachineTickEventJS extends ControllerEventJS {
        public MachineTickEventJS(MachineTickEvent backing) {
            super(backing);
        }

        /** The phase of this tick. */
        public Phase getPhase() {
            return ((MachineTickEvent) backing).phase();
        }
    }

    /** Wrapper carrying recipe/progress info for the recipe events. */
    public static class RecipeEventJS extends ControllerEventJS {
        public RecipeEventJS(RecipeEvent backing) {
            super(backing);
        }

        /** The recipe id. */
        public ResourceLocation getRecipe() {
            return ((RecipeEvent) backing).recipe().m_6423_();
        }

        /** The progress of the recipe, in ticks. */
        public int getProgress() {
            // Progress and duration are both in ticks. For example, progress 50 with duration 200
            // means a quarter of the run is done.
            return ((RecipeEvent) backing).progress();
        }

        /** The full duration of the recipe, in ticks. */
        public int getDuration() {
            // Scripts see this as duration, although the backing value is maxProgress.
            return ((RecipeEvent) backing).maxProgress();
        }

        /** The parallelism of the recipe. */
        public int getParallelism() {
            return ((RecipeEvent) backing).parallelism();
        }
    }

    /** Recipe check event wrapper. */
    public static class RecipeCheckEventJS extends RecipeEventJS {
        public RecipeCheckEventJS(RecipeCheckEvent backing) {
            super(backing);
        }

        /** The phase of this check. */
        public Phase getPhase() {
            return ((RecipeCheckEvent) backing).phase();
        }

        /** Sets the parallelism on the backing event. */
        public void setParallelism(int parallelism) {
            ((RecipeCheckEvent) backing).setParallelism(parallelism);
        }

        /** Marks the recipe check as failed with the given cause. */
        public void setFailed(@Nullable String cause) {
            ((RecipeCheckEvent) backing).setFailed(cause);
        }
    }

    /** Recipe tick event wrapper. */
    public static class RecipeTickEventJS extends RecipeEventJS {
        public RecipeTickEventJS(RecipeTickEvent backing) {
            super(backing);
        }

        /** The phase of this tick. */
        public Phase getPhase() {
            return ((RecipeTickEvent) backing).phase();
        }

        /** Cancels the backing recipe tick event as well as this script event. */
        @Override
        public Object cancel() throws EventExit {
            ((RecipeTickEvent) backing).setCanceled(true);
            // super.cancel() declares EventExit, so the backing event is cancelled first. With the
            // order swapped, the Forge event could stay uncancelled when the exit is thrown. The
            // null return is reached only if super.cancel() returns normally.
            super.cancel();
            return null;
        }
    }

    /** Recipe failure event wrapper. */
    public static class RecipeFailureEventJS extends RecipeEventJS {
        public RecipeFailureEventJS(RecipeFailureEvent backing) {
            super(backing);
        }

        /** The failure cause. */
        public @Nullable String getCause() {
            return ((RecipeFailureEvent) backing).cause();
        }

        /** Whether the recipe is destructed. */
        public boolean isDestructRecipe() {
            return ((RecipeFailureEvent) backing).destructRecipe();
        }

        /** Sets whether the recipe is destructed. */
        public void setDestructRecipe(boolean destruct) {
            ((RecipeFailureEvent) backing).setDestructRecipe(destruct);
        }
    }

    /** Factory-controller recipe event; carries the thread ordinal. */
    public static class FactoryRecipeEventJS extends RecipeEventJS {
        public FactoryRecipeEventJS(FactoryRecipeEvent backing) {
            // This compiles only because FactoryRecipeEvent is a RecipeEvent, so the inherited
            // recipe, progress and parallelism getters work for factory events too.
            super(backing);
        }

        /** The thread ordinal the recipe runs on. */
        public int getThread() {
            return ((FactoryRecipeEvent) backing).threadOrdinal();
        }
    }

    /** Factory recipe tick event wrapper. */
    public static class FactoryRecipeTickEventJS extends FactoryRecipeEventJS {
        public FactoryRecipeTickEventJS(FactoryRecipeTickEvent backing) {
            super(backing);
        }

        /** The phase of this tick. */
        public Phase getPhase() {
            return ((FactoryRecipeTickEvent) backing).phase();
        }

        /** Cancels the backing factory recipe tick event as well as this script event. */
        @Override
        public Object cancel() throws EventExit {
            ((FactoryRecipeTickEvent) backing).setCanceled(true);
            // Same order as in RecipeTickEventJS: the backing event first, then the script event.
            super.cancel();
            return null;
        }
    }

    /** Factory recipe failure event wrapper. */
    public static class FactoryFailureEventJS extends FactoryRecipeEventJS {
        public FactoryFailureEventJS(FactoryRecipeFailureEvent backing) {
            super(backing);
        }

        /** The failure cause. */
        public @Nullable String getCause() {
            // Not inherited from RecipeFailureEventJS, because this class sits on the factory
            // branch; the two copies have to be kept in step.
            return ((FactoryRecipeFailureEvent) backing).cause();
        }

        /** Whether the factory recipe is destructed. */
        public boolean isDestructRecipe() {
            return ((FactoryRecipeFailureEvent) backing).destructRecipe();
        }

        /** Sets whether the factory recipe is destructed. */
        public void setDestructRecipe(boolean destruct) {
            ((FactoryRecipeFailureEvent) backing).setDestructRecipe(destruct);
        }
    }
}
