/*
 * Connects the mod's Forge machine events to a KubeJS server event group, so that server scripts
 * can watch and steer machine lifecycles. registerBridge adds one Forge listener per machine event
 * type. Each listener wraps the Forge event in an EventJS subclass and posts it to the matching
 * handler through post, which turns a script error into a failed check, a halted tick or a
 * cancellation. The wrapper classes follow the event type hierarchy. Their getters read the
 * backing event and their setters write straight through to it, so a change made by a script is
 * visible to the machine code once the post returns.
 */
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
import com.brinetec.modularmachinery.api.event.ResultChanceCreateEvent;
import com.brinetec.modularmachinery.api.event.SmartInterfaceUpdateEvent;
import com.brinetec.modularmachinery.script.MachineControllerAccess;

import dev.latvian.mods.kubejs.event.EventExit;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.script.ScriptType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

/** KubeJS registrations and wrappers for the MachineLifecycleEvents group. */
public final class LifecycleEventsJS {
    /**
     * Group name that scripts use to reach these handlers.
     */
    public static final String GROUP_NAME = "MachineLifecycleEvents";

    private static final EventGroup GROUP = EventGroup.of(GROUP_NAME);
    /**
     * Guards registerBridge so that Forge listeners are added only once. A second set of listeners
     * would post every machine event to scripts twice.
     */
    private static boolean bridgeRegistered = false;

    /**
     * All handlers are server-side. Some share a wrapper class: structureFormed and
     * structureUpdated both get ControllerEventJS, and recipeStart and recipeFinish both get
     * RecipeEventJS.
     */
    private static final EventHandler RESULT_CHANCE =
            GROUP.server("resultChance", () -> ResultChanceEventJS.class);
    private static final EventHandler SMART_INTERFACE =
            GROUP.server("smartInterfaceUpdate", () -> SmartInterfaceEventJS.class);
    private static final EventHandler STRUCTURE_FORMED =
            GROUP.server("structureFormed", () -> ControllerEventJS.class);
    private static final EventHandler STRUCTURE_UPDATED =
            GROUP.server("structureUpdated", () -> ControllerEventJS.class);
    private static final EventHandler MACHINE_TICK =
            GROUP.server("machineTick", () -> MachineTickEventJS.class);
    private static final EventHandler RECIPE_CHECK =
            GROUP.server("recipeCheck", () -> RecipeCheckEventJS.class);
    private static final EventHandler RECIPE_START =
            GROUP.server("recipeStart", () -> RecipeEventJS.class);
    private static final EventHandler RECIPE_TICK =
            GROUP.server("recipeTick", () -> RecipeTickEventJS.class);
    private static final EventHandler RECIPE_FINISH =
            GROUP.server("recipeFinish", () -> RecipeEventJS.class);
    private static final EventHandler RECIPE_FAILURE =
            GROUP.server("recipeFailure", () -> RecipeFailureEventJS.class);
    private static final EventHandler FACTORY_RECIPE_START =
            GROUP.server("factoryRecipeStart", () -> FactoryRecipeEventJS.class);
    private static final EventHandler FACTORY_RECIPE_TICK =
            GROUP.server("factoryRecipeTick", () -> FactoryRecipeTickEventJS.class);
    private static final EventHandler FACTORY_RECIPE_FINISH =
            GROUP.server("factoryRecipeFinish", () -> FactoryRecipeEventJS.class);
    private static final EventHandler FACTORY_RECIPE_FAILURE =
            GROUP.server("factoryRecipeFailure", () -> FactoryFailureEventJS.class);

    private LifecycleEventsJS() {
    }

    /**
     * Hands the group to KubeJS's event registration; the handlers above belong to GROUP and are
     * registered with it.
     */
    public static void register() {
        GROUP.register();
    }

    public static EventGroup group() {
        return GROUP;
    }

    /**
     * Later calls return at once, because the flag is set before any listener is added.
     */
    public static void registerBridge() {
        if (bridgeRegistered) {
            return;
        }
        bridgeRegistered = true;
        // Forge picks the event type each listener receives from the lambda's parameter type, so
        // each lambda both subscribes to one machine event type and selects the handler and
        // wrapper for it.
        MinecraftForge.EVENT_BUS.addListener((ResultChanceCreateEvent event) ->
                post(RESULT_CHANCE, new ResultChanceEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((SmartInterfaceUpdateEvent event) ->
                post(SMART_INTERFACE, new SmartInterfaceEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((MachineStructureFormedEvent event) ->
                post(STRUCTURE_FORMED, new ControllerEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((MachineStructureUpdateEvent event) ->
                post(STRUCTURE_UPDATED, new ControllerEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((MachineTickEvent event) ->
                post(MACHINE_TICK, new MachineTickEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((RecipeCheckEvent event) ->
                post(RECIPE_CHECK, new RecipeCheckEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((RecipeStartEvent event) ->
                post(RECIPE_START, new RecipeEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((RecipeTickEvent event) ->
                post(RECIPE_TICK, new RecipeTickEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((RecipeFinishEvent event) ->
                post(RECIPE_FINISH, new RecipeEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((RecipeFailureEvent event) ->
                post(RECIPE_FAILURE, new RecipeFailureEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeStartEvent event) ->
                post(FACTORY_RECIPE_START, new FactoryRecipeEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeTickEvent event) ->
                post(FACTORY_RECIPE_TICK, new FactoryRecipeTickEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeFinishEvent event) ->
                post(FACTORY_RECIPE_FINISH, new FactoryRecipeEventJS(event)));
        MinecraftForge.EVENT_BUS.addListener((FactoryRecipeFailureEvent event) ->
                post(FACTORY_RECIPE_FAILURE, new FactoryFailureEventJS(event)));
    }

    /**
     * Posts a wrapped event to scripts and, when any script callback fails, pushes that failure
     * back into the machine event.
     */
    private static void post(EventHandler handler, ControllerEventJS event) {
        // An array holds the flag because a lambda can only capture effectively final locals. The
        // error handler sets it and returns the error unchanged, so the post result still reports
        // it.
        boolean[] failed = new boolean[]{false};
        var result = handler.post(ScriptType.SERVER, null, event, (js, container, error) -> {
            failed[0] = true;
            return error;
        });
        // Returns only when neither the error callback fired nor the result reports an error.
        if (!failed[0] && !result.error()) {
            return;
        }
        // The check and tick cases come before the generic cancel branch, so those two event types
        // get their own failure handling even if they are also cancelable. Any other event type
        // that cannot be canceled is left unchanged.
        if (event.backing instanceof RecipeCheckEvent check) {
            check.setFailed("Global script callback failed: " + handler);
        } else if (event.backing instanceof RecipeTickEvent tick) {
            tick.preventProgressing("Global script callback failed: " + handler);
        } else if (event.backing.isCancelable()) {
            event.backing.setCanceled(true);
        }
    }

    /**
     * Base wrapper exposed to scripts. The backing field is protected so that each subclass can
     * cast it to the event type its constructor accepted.
     */
    public static class ControllerEventJS extends EventJS {
        protected final MachineEvent backing;

        public ControllerEventJS(MachineEvent backing) {
            this.backing = backing;
        }

        /**
         * Position is read from the backing event's controller on every call rather than cached.
         */
        public BlockPos getPos() {
            return backing.controller().m_58899_();
        }

        /**
         * Builds a new MachineControllerAccess around the controller on every call.
         */
        public MachineControllerAccess getController() {
            return new MachineControllerAccess(backing.controller());
        }

        public Level getWorld() {
            return backing.controller().m_58904_();
        }

        /**
         * Recipe ticks are halted through preventProgressing instead of being canceled. Any other
         * event that cannot be canceled makes this method throw IllegalStateException.
         */
        public void prevent() {
            if (backing instanceof RecipeTickEvent tick) {
                tick.preventProgressing("Script prevented progress");
                return;
            }
            if (!backing.isCancelable()) {
                throw new IllegalStateException("This machine event cannot be canceled");
            }
            backing.setCanceled(true);
        }

        /**
         * Canceling from a script also applies {@link #prevent()} to the backing machine event.
         */
        @Override
        public Object cancel() throws EventExit {
            // prevent runs first, so canceling a non-cancelable event throws IllegalStateException
            // before the KubeJS cancel is reached.
            prevent();
            return super.cancel();
        }

        @Nullable
        public ResourceLocation getMachine() {
            // May return null, as the annotation shows; scripts should check for it.
            return backing.machineId();
        }
    }

    public static class MachineTickEventJS extends ControllerEventJS {
        public MachineTickEventJS(MachineTickEvent backing) {
            super(backing);
        }

        public Phase getPhase() {
            // The cast holds because the only constructor takes a MachineTickEvent.
            return ((MachineTickEvent) backing).phase();
        }
    }

    public static class RecipeEventJS extends ControllerEventJS {
        public RecipeEventJS(RecipeEvent backing) {
            super(backing);
        }

        public ResourceLocation getRecipe() {
            // Returns the recipe's ResourceLocation, not the recipe object.
            return ((RecipeEvent) backing).recipe().m_6423_();
        }

        public int getProgress() {
            return ((RecipeEvent) backing).progress();
        }

        public int getDuration() {
            // Script-facing name for the event's maxProgress.
            return ((RecipeEvent) backing).maxProgress();
        }

        public int getParallelism() {
            return ((RecipeEvent) backing).parallelism();
        }
    }

    public static class RecipeCheckEventJS extends RecipeEventJS {
        public RecipeCheckEventJS(RecipeCheckEvent backing) {
            super(backing);
        }

        public Phase getPhase() {
            return ((RecipeCheckEvent) backing).phase();
        }

        /**
         * For a check, parallelism reports the requested value rather than the value on the
         * RecipeEvent base.
         */
        @Override
        public int getParallelism() {
            return ((RecipeCheckEvent) backing).requestedParallelism();
        }

        public int getThread() {
            return ((RecipeCheckEvent) backing).threadOrdinal();
        }

        /**
         * Writes through to the check event; what the machine does with the value is decided after
         * the post.
         */
        public void setParallelism(int parallelism) {
            ((RecipeCheckEvent) backing).setParallelism(parallelism);
        }

        /**
         * Passing null is allowed by the annotation.
         */
        public void setFailed(@Nullable String reason) {
            ((RecipeCheckEvent) backing).setFailed(reason);
        }
    }

    public static class RecipeTickEventJS extends RecipeEventJS {
        public RecipeTickEventJS(RecipeTickEvent backing) {
            super(backing);
        }

        public Phase getPhase() {
            return ((RecipeTickEvent) backing).phase();
        }

        /**
         * Canceling a recipe tick stops the recipe from progressing this tick.
         */
        @Override
        public Object cancel() throws EventExit {
            ((RecipeTickEvent) backing).preventProgressing("Script canceled progress");
            // super.cancel goes through ControllerEventJS.cancel, whose prevent calls
            // preventProgressing a second time with its own message. The value super.cancel
            // returns is discarded and null is returned.
            super.cancel();
            return null;
        }
    }

    public static class RecipeFailureEventJS extends RecipeEventJS {
        public RecipeFailureEventJS(RecipeFailureEvent backing) {
            super(backing);
        }

        /**
         * May return null, as the annotation shows.
         */
        @Nullable
        public String getCause() {
            return ((RecipeFailureEvent) backing).cause();
        }

        public boolean isDestructRecipe() {
            return ((RecipeFailureEvent) backing).destructRecipe();
        }

        /**
         * Writes the flag back to the failure event for the machine code to read after the post.
         */
        public void setDestructRecipe(boolean destruct) {
            ((RecipeFailureEvent) backing).setDestructRecipe(destruct);
        }
    }

    public static class FactoryRecipeEventJS extends RecipeEventJS {
        public FactoryRecipeEventJS(FactoryRecipeEvent backing) {
            super(backing);
        }

        /**
         * Thread ordinal of the factory thread that raised the event.
         */
        public int getThread() {
            return ((FactoryRecipeEvent) backing).threadOrdinal();
        }
    }

    public static class FactoryRecipeTickEventJS extends FactoryRecipeEventJS {
        public FactoryRecipeTickEventJS(FactoryRecipeTickEvent backing) {
            super(backing);
        }

        public Phase getPhase() {
            return ((FactoryRecipeTickEvent) backing).phase();
        }

        @Override
        public Object cancel() throws EventExit {
            backing.setCanceled(true);
            // The backing event is canceled directly before the inherited cancel path runs, which
            // calls prevent on the same backing event.
            super.cancel();
            return null;
        }
    }

    /**
     * Same accessors as RecipeFailureEventJS, read from the factory failure event.
     */
    public static class FactoryFailureEventJS extends FactoryRecipeEventJS {
        public FactoryFailureEventJS(FactoryRecipeFailureEvent backing) {
            super(backing);
        }

        @Nullable
        public String getCause() {
            return ((FactoryRecipeFailureEvent) backing).cause();
        }

        public boolean isDestructRecipe() {
            return ((FactoryRecipeFailureEvent) backing).destructRecipe();
        }

        public void setDestructRecipe(boolean destruct) {
            ((FactoryRecipeFailureEvent) backing).setDestructRecipe(destruct);
        }
    }

    public static class ResultChanceEventJS extends RecipeEventJS {
        public ResultChanceEventJS(ResultChanceCreateEvent backing) {
            super(backing);
        }

        /**
         * Thread ordinal taken from the result-chance event.
         */
        public int getThread() {
            return ((ResultChanceCreateEvent) backing).threadOrdinal();
        }

        /**
         * Builds a RandomSource from the seed with the static factory and installs it through
         * setRandom, replacing any random set earlier.
         */
        public void setSeed(long seed) {
            ((ResultChanceCreateEvent) backing).setRandom(net.minecraft.util.RandomSource.m_216335_(seed));
        }

        public net.minecraft.util.RandomSource getRandom() {
            return ((ResultChanceCreateEvent) backing).random();
        }

        /**
         * Replaces the event's random with the one the script provides.
         */
        public void setRandom(net.minecraft.util.RandomSource random) {
            ((ResultChanceCreateEvent) backing).setRandom(random);
        }
    }

    /**
     * Smart interface updates extend ControllerEventJS directly, so they carry no recipe data.
     */
    public static class SmartInterfaceEventJS extends ControllerEventJS {
        public SmartInterfaceEventJS(SmartInterfaceUpdateEvent backing) {
            super(backing);
        }

        /**
         * Returns the interface type string exactly as the event reports it.
         */
        public String getType() {
            return ((SmartInterfaceUpdateEvent) backing).type();
        }

        public float getValue() {
            // Returns the updated value (the event's newValue), not the previous one.
            return ((SmartInterfaceUpdateEvent) backing).newValue();
        }
    }
}
