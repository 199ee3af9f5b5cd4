/*
 * The recipe threads of a factory controller and the engine that runs them. A factory controller
 * (a machine controller whose block has factory=true) keeps one of these; once formed, the
 * controller hands each server tick to tick(), which runs every thread the way a machine controller
 * runs its one recipe: an idle thread picks the first recipe (in the index's order, or the locked
 * one) it may start whose requirements hold in some input group, takes its inputs in one
 * transaction, moves its per-tick requirements each tick and puts the outputs out when its time is
 * up. The threads work in parallel, each with its own progress, input group and script state, and
 * post the FactoryRecipe* events with their ordinal (RecipeCheckEvent and ResultChanceCreateEvent
 * are tagged with it too).
 *
 * The threads: first the core threads that scripts declare in the controller's script state, in
 * their order (a core thread only starts recipes of its own list), then the ordinary threads,
 * config factory-system.default-factory-max-thread plus the controller's extra thread count. A
 * thread that is no longer wanted finishes its recipe first and is dropped once idle.
 */
package com.brinetec.modularmachinery.factory;

import com.brinetec.modularmachinery.api.event.FactoryRecipeFailureEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeFinishEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeStartEvent;
import com.brinetec.modularmachinery.api.event.FactoryRecipeTickEvent;
import com.brinetec.modularmachinery.api.event.MachineEvents;
import com.brinetec.modularmachinery.api.event.Phase;
import com.brinetec.modularmachinery.api.event.RecipeCheckEvent;
import com.brinetec.modularmachinery.api.event.ResultChanceCreateEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.machine.InputGroupBinding;
import com.brinetec.modularmachinery.machine.PaidInputScope;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

public final class FactoryThreadModel {
    /** A core thread a script declared: its name and the recipes it may run. */
    public record CoreThreadSpec(String name, List<ResourceLocation> recipes) {
        public CoreThreadSpec {
            recipes = List.copyOf(recipes);
        }
    }

    private final MachineControllerBlockEntity controller;
    private List<FactoryThread> threads = List.of();
    /** Set while tick() runs: threads are then only added, so the threads being run stay. */
    private boolean ticking;

    public FactoryThreadModel(MachineControllerBlockEntity controller) {
        this.controller = controller;
    }

    /** Every thread, core threads first; empty unless the controller is a factory. */
    public List<FactoryThread> allThreads() {
        if (!controller.isFactory()) return List.of();
        reconcile(!ticking);
        return threads;
    }

    /** The threads as last loaded or arranged, without arranging them again (the client's view; per-tick readers). */
    public List<FactoryThread> threads() {
        return threads;
    }

    /** Whether some thread runs a recipe whose inputs it took. */
    public boolean hasWork() {
        for (FactoryThread thread : threads) {
            if (thread.isWorking()) return true;
        }
        return false;
    }

    public int workingThreads() {
        int count = 0;
        for (FactoryThread thread : threads) {
            if (thread.isWorking()) count++;
        }
        return count;
    }

    /** Drops every thread's work (the controller formed as another machine). */
    public void clearWork() {
        for (FactoryThread thread : threads) {
            thread.clearWork();
            thread.setStatus(ControllerStatus.IDLE, null, null);
        }
    }

    /** The ordinary threads the config and the controller ask for. */
    public int wantedThreads() {
        long wanted = (long) ModConfig.factoryDefaultMaxThread() + controller.extraThreadCount();
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, wanted));
    }

    /**
     * Brings the threads in line with the script's core threads and the wanted count (server only).
     * A thread no longer wanted stays while it works (or while removing is not allowed), and starts
     * nothing new.
     */
    private void reconcile(boolean allowRemove) {
        Level level = controller.m_58904_();
        if (level == null || level.f_46443_) return;
        List<CoreThreadSpec> specs = controller.scriptState().coreThreads();
        int wanted = wantedThreads();
        Map<String, FactoryThread> cores = new LinkedHashMap<>();
        List<FactoryThread> ordinary = new ArrayList<>();
        for (FactoryThread thread : threads) {
            if (thread.isCoreThread()) cores.put(thread.threadName(), thread);
            else ordinary.add(thread);
        }
        List<FactoryThread> next = new ArrayList<>(specs.size() + Math.max(wanted, ordinary.size()));
        for (CoreThreadSpec spec : specs) {
            FactoryThread thread = cores.remove(spec.name());
            if (thread == null) {
                thread = new FactoryThread(0, spec.name(), spec.recipes());
                thread.appliedSpec = spec.recipes();
            } else if (!spec.recipes().equals(thread.appliedSpec)) {
                thread.setScriptRecipes(spec.recipes());
                thread.appliedSpec = spec.recipes();
            }
            thread.retired = false;
            next.add(thread);
        }
        for (FactoryThread thread : cores.values()) {
            if (thread.isWorking() || !allowRemove) {
                thread.retired = true;
                next.add(thread);
            }
        }
        for (int i = 0; i < Math.max(wanted, ordinary.size()); i++) {
            if (i < ordinary.size()) {
                FactoryThread thread = ordinary.get(i);
                thread.retired = i >= wanted;
                if (!thread.retired || thread.isWorking() || !allowRemove) next.add(thread);
            } else {
                next.add(new FactoryThread(0, null, List.of()));
            }
        }
        if (next.equals(threads)) return;
        for (int i = 0; i < next.size(); i++) next.get(i).setOrdinal(i);
        threads = List.copyOf(next);
        controller.m_6596_();
    }

    // --- running --------------------------------------------------------------------------------

    /**
     * One server tick of a formed factory: runs every working thread, then, when searchDue, lets the
     * idle threads look for a recipe; reports the controller's status back to it.
     */
    public void tick(Level level, boolean searchDue) {
        reconcile(true);
        ticking = true;
        try {
            List<FactoryThread> running = threads;
            boolean changed = false;
            HatchCollection hatches = controller.hatches();
            RecipeModifiers base = controller.modifiers();
            for (FactoryThread thread : running) {
                if (thread.isWorking()) changed |= tickThread(level, thread, hatches, base);
            }
            boolean searched = false;
            boolean started = false;
            if (searchDue) {
                for (FactoryThread thread : running) {
                    if (!thread.isWorking() && !thread.retired) {
                        searched = true;
                        break;
                    }
                }
                if (searched) started = search(level, running, hatches, base);
            }
            changed |= started;
            report(running, searched, searched && !changed, changed);
            if (changed) controller.syncScriptState();
        } finally {
            ticking = false;
        }
    }

    /** Tells the controller its status: crafting while a thread crafts, else the first stopped thread's reason. */
    private void report(List<FactoryThread> running, boolean searched, boolean searchFailed, boolean wake) {
        FactoryThread stopped = null;
        FactoryThread idle = null;
        for (FactoryThread thread : running) {
            if (thread.isWorking()) {
                if (thread.status == ControllerStatus.CRAFTING) {
                    controller.factoryTicked(ControllerStatus.CRAFTING, null, null, searchFailed, wake);
                    return;
                }
                if (stopped == null) stopped = thread;
            } else if (idle == null && !thread.retired && thread.status != ControllerStatus.IDLE) {
                idle = thread;
            }
        }
        FactoryThread shown = stopped != null ? stopped : searched ? idle : null;
        if (shown != null) {
            controller.factoryTicked(shown.status, shown.failureKey, shown.failureCause, searchFailed, wake);
        } else if (searched || wake) {
            controller.factoryTicked(ControllerStatus.IDLE, null, null, searchFailed, wake);
        } else {
            controller.factoryTicked(controller.status(), controller.startFailureKey(), controller.failureCauseText(),
                    false, false);
        }
    }

    /** Lets each idle thread look for a recipe; returns whether one started. */
    private boolean search(Level level, List<FactoryThread> running, HatchCollection hatches, RecipeModifiers base) {
        List<MachineRecipe> candidates = controller.dispatchRecipes(level);
        if (candidates.isEmpty()) {
            String key = controller.lockedRecipe() != null
                    ? MachineControllerBlockEntity.FAILURE_LOCKED_UNAVAILABLE : MachineControllerBlockEntity.FAILURE_NO_RECIPE;
            for (FactoryThread thread : running) {
                if (!thread.isWorking()) thread.setStatus(ControllerStatus.NO_RECIPE, key, null);
            }
            return false;
        }
        int ceiling = controller.parallelCeiling();
        boolean started = false;
        // Ordinary threads without a recipe list see the same recipes and inputs: once one found
        // nothing, the next ones would find nothing either.
        FactoryThread failedOrdinary = null;
        for (FactoryThread thread : running) {
            if (thread.isWorking() || thread.retired) continue;
            boolean unrestricted = !thread.isCoreThread() && thread.recipeSet().isEmpty();
            if (unrestricted && failedOrdinary != null) {
                thread.setStatus(failedOrdinary.status, failedOrdinary.failureKey, failedOrdinary.failureCause);
                continue;
            }
            if (searchThread(level, thread, candidates, hatches, base, ceiling)) {
                started = true;
            } else if (unrestricted) {
                failedOrdinary = thread;
            }
        }
        return started;
    }

    private boolean searchThread(Level level, FactoryThread thread, List<MachineRecipe> candidates,
                                 HatchCollection hatches, RecipeModifiers base, int ceiling) {
        RecipeModifiers own = base.andThen(thread.scriptState().modifiers());
        String failure = null;
        String cause = null;
        boolean any = false;
        for (MachineRecipe recipe : candidates) {
            if (!thread.accepts(recipe.m_6423_())) continue;
            any = true;
            for (int group : hatches.groupIds()) {
                HatchCollection scope = hatches.withGroup(group);
                RecipeModifiers catalysts = recipe.catalystModifiers(scope);
                RecipeModifiers modifiers = own.andThen(catalysts);
                String missing = MachineControllerBlockEntity.withParallelism(recipe, 1,
                        () -> recipe.startFailure(scope, modifiers));
                if (missing != null) {
                    if (failure == null) failure = missing;
                    continue;
                }
                int time = recipe.modifiedRecipeTime(modifiers);
                RecipeCheckEvent check = MachineEvents.post(new RecipeCheckEvent(controller, controller.machineId(),
                        Phase.START, recipe, 0, time, ceiling).forThread(thread.ordinal()));
                if (check.isCanceled()) {
                    if (cause == null) {
                        cause = check.failureReason() == null
                                ? MachineControllerBlockEntity.FAILURE_CHECK_CANCELLED : check.failureReason();
                    }
                    continue;
                }
                int limit = MachineControllerBlockEntity.withParallelism(recipe, 1,
                        () -> recipe.parallelLimit(scope, modifiers, ceiling));
                int parallelism = check.resolvedParallelism(Math.max(1, limit));
                if (start(level, thread, recipe, group, hatches, scope, modifiers, catalysts, parallelism)) return true;
                if (failure == null) {
                    failure = MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                            () -> recipe.startFailure(scope, modifiers));
                }
            }
        }
        if (!any) {
            thread.setStatus(ControllerStatus.NO_RECIPE, MachineControllerBlockEntity.FAILURE_NO_RECIPE, null);
        } else {
            thread.setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, cause);
        }
        return false;
    }

    private boolean start(Level level, FactoryThread thread, MachineRecipe recipe, int group, HatchCollection hatches,
                          HatchCollection scope, RecipeModifiers modifiers, RecipeModifiers catalysts, int parallelism) {
        int time = recipe.modifiedRecipeTime(modifiers);
        RecipeModifiers running = MachineControllerBlockEntity.runningModifiers(recipe, modifiers);
        RandomSource random = level.m_213780_();
        boolean consumed = PaidInputScope.run(controller,
                () -> MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                        () -> recipe.consumeInputs(scope, random, running)),
                Boolean::booleanValue);
        if (!consumed) return false;
        thread.recipe = recipe;
        thread.recipeId = recipe.m_6423_();
        thread.progress = 0;
        thread.duration = time;
        thread.parallelism = parallelism;
        thread.group = group;
        thread.catalystModifiers = catalysts;
        thread.binding = InputGroupBinding.capture(hatches, group);
        thread.stalled = false;
        thread.setStatus(ControllerStatus.CRAFTING, null, null);
        controller.m_6596_();
        MachineEvents.post(new FactoryRecipeStartEvent(controller, controller.machineId(), recipe, 0, time,
                parallelism, thread.ordinal()));
        recipe.commands().runStart(controller::runCommand);
        return true;
    }

    /** Runs one tick of a working thread; returns whether its work ended (finished or dropped). */
    private boolean tickThread(Level level, FactoryThread thread, HatchCollection hatches, RecipeModifiers base) {
        MachineRecipe recipe = resolve(level, thread);
        if (recipe == null) {
            // The recipe is gone (a data pack reload dropped it): its work cannot go on.
            thread.clearWork();
            thread.setStatus(ControllerStatus.IDLE, null, null);
            return true;
        }
        RecipeModifiers modifiers = MachineControllerBlockEntity.runningModifiers(recipe,
                base.andThen(thread.scriptState().modifiers()).andThen(thread.catalystModifiers));
        if (!thread.binding.available(hatches)) {
            thread.setStatus(ControllerStatus.MISSING_REQUIREMENTS, MachineControllerBlockEntity.FAILURE_GROUP_UNAVAILABLE, null);
            return false;
        }
        HatchCollection scope = thread.binding.scope(hatches, thread.group);
        int parallelism = thread.parallelism;
        if (thread.progress < thread.duration) {
            FactoryRecipeTickEvent before = MachineEvents.post(new FactoryRecipeTickEvent(controller, controller.machineId(),
                    recipe, thread.progress, thread.duration, parallelism, thread.ordinal(), Phase.START));
            if (before.isCanceled()) {
                thread.setStatus(ControllerStatus.PAUSED, null, null);
                return false;
            }
            RandomSource random = level.m_213780_();
            boolean ticked = PaidInputScope.run(controller,
                    () -> MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                            () -> recipe.tickRequirements(scope, random, modifiers)),
                    Boolean::booleanValue);
            if (!ticked) {
                String failure = MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                        () -> MachineControllerBlockEntity.tickFailure(recipe, scope, modifiers));
                if (!thread.stalled) {
                    thread.stalled = true;
                    FactoryRecipeFailureEvent failed = MachineEvents.post(new FactoryRecipeFailureEvent(controller,
                            controller.machineId(), recipe, thread.progress, thread.duration, parallelism,
                            thread.ordinal(), failure, recipe.cancelIfPerTickFails()));
                    if (failed.destructRecipe()) {
                        thread.clearWork();
                        thread.setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, null);
                        return true;
                    }
                }
                thread.setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, null);
                return false;
            }
            thread.stalled = false;
            thread.progress++;
            controller.m_6596_();
            recipe.commands().runProcessing(thread.progress, controller::runCommand);
            MachineEvents.post(new FactoryRecipeTickEvent(controller, controller.machineId(), recipe, thread.progress,
                    thread.duration, parallelism, thread.ordinal(), Phase.END));
            thread.setStatus(ControllerStatus.CRAFTING, null, null);
        }
        return thread.progress >= thread.duration && finish(level, thread, recipe, scope, modifiers, parallelism);
    }

    private boolean finish(Level level, FactoryThread thread, MachineRecipe recipe, HatchCollection scope,
                           RecipeModifiers modifiers, int parallelism) {
        ResultChanceCreateEvent chance = MachineEvents.post(new ResultChanceCreateEvent(controller, controller.machineId(),
                recipe, thread.progress, thread.duration, parallelism, level.m_213780_()).forThread(thread.ordinal()));
        boolean produced = MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                () -> recipe.produceOutputs(scope, chance.random(), modifiers));
        if (!produced) {
            // The outputs wait in the thread until the output hatches have room.
            String failure = MachineControllerBlockEntity.withParallelism(recipe, parallelism,
                    () -> MachineControllerBlockEntity.outputFailure(recipe, scope, modifiers));
            thread.setStatus(ControllerStatus.MISSING_REQUIREMENTS, failure, null);
            return false;
        }
        int finishedProgress = thread.progress;
        int finishedDuration = thread.duration;
        // The work is over before the event, so listeners see the thread idle.
        thread.clearWork();
        thread.scriptState().clearCraft();
        thread.setStatus(ControllerStatus.IDLE, null, null);
        controller.m_6596_();
        MachineEvents.post(new FactoryRecipeFinishEvent(controller, controller.machineId(), recipe, finishedProgress,
                finishedDuration, parallelism, thread.ordinal()));
        recipe.commands().runFinish(controller::runCommand);
        return true;
    }

    @Nullable
    private static MachineRecipe resolve(Level level, FactoryThread thread) {
        if (thread.recipe == null && thread.recipeId != null) {
            thread.recipe = level.m_7465_().m_44043_(thread.recipeId)
                    .filter(MachineRecipe.class::isInstance).map(MachineRecipe.class::cast).orElse(null);
        }
        return thread.recipe;
    }

    // --- saving ---------------------------------------------------------------------------------

    public ListTag save() {
        ListTag list = new ListTag();
        for (FactoryThread thread : threads) list.add(thread.save());
        return list;
    }

    /** Replaces the threads with the saved ones (a world load, or a client update). */
    public void load(ListTag list) {
        List<FactoryThread> loaded = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) loaded.add(FactoryThread.load(i, list.m_128728_(i)));
        threads = List.copyOf(loaded);
    }
}
