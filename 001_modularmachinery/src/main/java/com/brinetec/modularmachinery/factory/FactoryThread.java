/*
 * One recipe thread of a factory controller. A thread runs one recipe at a time, with its own
 * progress, time, parallelism and input group, its own status, and its own script state (data,
 * status text, per-craft and persistent modifiers that apply to its recipe only). A core thread
 * has a name and was declared by a script (MachineScriptState.coreThread); an ordinary thread has
 * no name. A thread's recipe set limits the recipes it may start (empty: any of the machine's).
 * FactoryThreadModel creates, ticks, saves and loads the threads.
 */
package com.brinetec.modularmachinery.factory;

import com.brinetec.modularmachinery.machine.ControllerStatus;
import com.brinetec.modularmachinery.machine.InputGroupBinding;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;
import com.brinetec.modularmachinery.script.MachineScriptState;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

public final class FactoryThread {
    private int ordinal;
    @Nullable private final String coreName;
    private List<ResourceLocation> recipes;
    /** The core thread spec's recipes last applied; a script's setRecipes holds until the spec changes. */
    @Nullable List<ResourceLocation> appliedSpec;
    private final MachineScriptState scriptState = new MachineScriptState();
    /** No longer wanted (its core thread was removed, or the thread count lowered): it starts nothing new. */
    boolean retired;

    // The running recipe (package access: FactoryThreadModel runs it).
    @Nullable ResourceLocation recipeId;
    @Nullable MachineRecipe recipe;
    int progress;
    int duration;
    int parallelism = 1;
    int group = -1;
    /** The modifiers of the catalysts held when the running recipe started. */
    RecipeModifiers catalystModifiers = RecipeModifiers.EMPTY;
    InputGroupBinding binding = InputGroupBinding.manual();
    /** True while the running recipe's per-tick step fails, so its failure event is posted once. */
    boolean stalled;
    ControllerStatus status = ControllerStatus.IDLE;
    @Nullable String failureKey;
    @Nullable String failureCause;

    FactoryThread(int ordinal, @Nullable String coreName, List<ResourceLocation> recipes) {
        this.ordinal = ordinal;
        this.coreName = coreName;
        this.recipes = List.copyOf(recipes);
    }

    /** The thread's position among the controller's threads: core threads first, then the others. */
    public int ordinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The core thread's name; null for an ordinary thread. */
    @Nullable
    public String threadName() {
        return coreName;
    }

    public boolean isCoreThread() {
        return coreName != null;
    }

    public boolean isWorking() {
        return recipeId != null;
    }

    @Nullable
    public ResourceLocation recipeId() {
        return recipeId;
    }

    public int progress() {
        return recipeId == null ? 0 : progress;
    }

    /** The running recipe's time in ticks; 0 while idle. */
    public int duration() {
        return recipeId == null ? 0 : duration;
    }

    public int parallelism() {
        return recipeId == null ? 1 : parallelism;
    }

    public ControllerStatus status() {
        return status;
    }

    @Nullable
    public String failureKey() {
        return failureKey;
    }

    @Nullable
    public String failureCause() {
        return failureCause;
    }

    /** The recipes this thread may start; empty means any recipe of the machine. */
    public List<ResourceLocation> recipeSet() {
        return recipes;
    }

    /** Whether this thread may start the recipe. */
    public boolean accepts(ResourceLocation recipe) {
        return recipes.isEmpty() || recipes.contains(recipe);
    }

    /** Replaces the recipes this thread may start (empty: any); a running recipe finishes first. */
    public void setScriptRecipes(List<ResourceLocation> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    /** Sets the running recipe's progress, kept within 0 and its time. */
    public void setScriptProgress(int ticks) {
        if (recipeId == null) return;
        progress = Math.max(0, Math.min(duration, ticks));
    }

    public MachineScriptState scriptState() {
        return scriptState;
    }

    void clearWork() {
        recipeId = null;
        recipe = null;
        progress = 0;
        duration = 0;
        parallelism = 1;
        group = -1;
        catalystModifiers = RecipeModifiers.EMPTY;
        binding = InputGroupBinding.manual();
        stalled = false;
    }

    void setStatus(ControllerStatus next, @Nullable String failure, @Nullable String cause) {
        status = next;
        failureKey = failure;
        failureCause = cause;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (coreName != null) tag.m_128359_("core", coreName);
        tag.m_128365_("recipes", ids(recipes));
        if (appliedSpec != null) tag.m_128365_("spec", ids(appliedSpec));
        tag.m_128365_("script", scriptState.save());
        tag.m_128405_("status", status.ordinal());
        if (failureKey != null) tag.m_128359_("failure", failureKey);
        if (failureCause != null) tag.m_128359_("failureCause", failureCause);
        if (recipeId != null) {
            tag.m_128359_("activeRecipe", recipeId.toString());
            tag.m_128405_("progress", progress);
            tag.m_128405_("duration", duration);
            tag.m_128405_("parallelism", parallelism);
            tag.m_128405_("group", group);
            tag.m_128379_("stalled", stalled);
            tag.m_128365_("catalystModifiers", catalystModifiers.save());
            binding.save(tag);
        }
        return tag;
    }

    static FactoryThread load(int ordinal, CompoundTag tag) {
        String core = tag.m_128441_("core") ? tag.m_128461_("core") : null;
        FactoryThread thread = new FactoryThread(ordinal, core, ids(tag.m_128437_("recipes", 8)));
        thread.appliedSpec = tag.m_128441_("spec") ? ids(tag.m_128437_("spec", 8)) : null;
        if (tag.m_128441_("script")) thread.scriptState.load(tag.m_128469_("script"));
        thread.status = ControllerStatus.byOrdinal(tag.m_128451_("status"));
        thread.failureKey = tag.m_128441_("failure") ? tag.m_128461_("failure") : null;
        thread.failureCause = tag.m_128441_("failureCause") ? tag.m_128461_("failureCause") : null;
        ResourceLocation active = tag.m_128441_("activeRecipe") ? ResourceLocation.m_135820_(tag.m_128461_("activeRecipe")) : null;
        if (active != null) {
            thread.recipeId = active;
            thread.progress = tag.m_128451_("progress");
            thread.duration = tag.m_128451_("duration");
            thread.parallelism = Math.max(1, tag.m_128451_("parallelism"));
            thread.group = tag.m_128441_("group") ? tag.m_128451_("group") : -1;
            thread.stalled = tag.m_128471_("stalled");
            thread.catalystModifiers = RecipeModifiers.load(tag.m_128437_("catalystModifiers", 10));
            thread.binding = InputGroupBinding.load(tag, thread.group);
        }
        return thread;
    }

    private static ListTag ids(List<ResourceLocation> values) {
        ListTag list = new ListTag();
        for (ResourceLocation id : values) list.add(StringTag.m_129297_(id.toString()));
        return list;
    }

    private static List<ResourceLocation> ids(ListTag list) {
        List<ResourceLocation> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) out.add(id);
        }
        return out;
    }
}
