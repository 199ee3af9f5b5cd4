/*
 * One machine recipe: the machines it runs on, its time in ticks, its requirements in file order,
 * and the settings around them (priority, parallelism cap, per-tick cancel flag, console commands,
 * tooltips). A recipe carrying an adapter key is an adapter declaration, which RecipeAdapterLoader
 * replaces by the recipes it generates. Checks take the machine's HatchCollection (each requirement
 * sees only the ports its selector tag allows) and the machine's modifiers. The run steps move
 * resources through one ResourceTransaction, so a step happens in full or not at all.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class MachineRecipe implements Recipe<Container> {
    /** The recipe time when a file gives none. */
    public static final int DEFAULT_RECIPE_TIME = 100;
    /** No cap of the recipe's own: the machine's parallelism decides. */
    public static final int UNLIMITED_PARALLELISM = Integer.MAX_VALUE;

    private static final AtomicInteger BUILD_ORDER = new AtomicInteger();

    private final ResourceLocation id;
    private final List<ResourceLocation> machineIds;
    private final String registryName;
    private final int recipeTime;
    private final List<MachineRequirement> requirements;
    private final int maxParallelism;
    private final boolean cancelIfPerTickFails;
    private final RecipeCommands commands;
    private final int priority;
    private final List<String> tooltips;
    @Nullable private final ResourceLocation adapterKey;
    private final List<RecipeModifier> adapterModifiers;
    /** The order recipes were built in; ties of priority keep it. */
    private final int buildWeight = BUILD_ORDER.getAndIncrement();

    public MachineRecipe(ResourceLocation id, String machineId, String registryName, int recipeTime,
                         List<MachineRequirement> requirements) {
        this(id, List.of(machineId), registryName, recipeTime, requirements, UNLIMITED_PARALLELISM, false,
                RecipeCommands.EMPTY, 0, List.of());
    }

    public MachineRecipe(ResourceLocation id, List<String> machineIds, String registryName, int recipeTime,
                         List<MachineRequirement> requirements, int maxParallelism, boolean cancelIfPerTickFails,
                         RecipeCommands commands, int priority, List<String> tooltips) {
        this(id, machineIds, registryName, recipeTime, requirements, maxParallelism, cancelIfPerTickFails,
                commands, priority, tooltips, null, List.of());
    }

    public MachineRecipe(ResourceLocation id, List<String> machineIds, String registryName, int recipeTime,
                         List<MachineRequirement> requirements, int maxParallelism, boolean cancelIfPerTickFails,
                         RecipeCommands commands, int priority, List<String> tooltips,
                         @Nullable ResourceLocation adapterKey, List<RecipeModifier> adapterModifiers) {
        this.id = id;
        List<ResourceLocation> machines = new ArrayList<>(machineIds.size());
        for (String machine : machineIds) machines.add(machineId(machine, id));
        this.machineIds = List.copyOf(machines);
        this.registryName = registryName == null || registryName.isEmpty() ? id.m_135815_() : registryName;
        if (recipeTime < 1) {
            throw new JsonParseException("recipeTime of " + id + " must be at least 1 tick, got " + recipeTime);
        }
        this.recipeTime = recipeTime;
        this.requirements = List.copyOf(requirements);
        this.maxParallelism = Math.max(1, maxParallelism);
        this.cancelIfPerTickFails = cancelIfPerTickFails;
        this.commands = commands == null ? RecipeCommands.EMPTY : commands;
        this.priority = priority;
        this.tooltips = List.copyOf(tooltips);
        this.adapterKey = adapterKey;
        this.adapterModifiers = List.copyOf(adapterModifiers);
    }

    /** A machine id as written in a recipe; a name without a namespace is one of this mod's machines. */
    public static ResourceLocation machineId(String raw, Object where) {
        String text = raw == null ? "" : raw.trim();
        ResourceLocation parsed = text.isEmpty() ? null
                : ResourceLocation.m_135820_(text.indexOf(':') >= 0 ? text : "modular_machinery_reborn:" + text);
        if (parsed == null) {
            throw new JsonParseException("Malformed machine id '" + raw + "' in " + where);
        }
        return parsed;
    }

    // --- what the recipe is ----------------------------------------------------------------------

    public List<ResourceLocation> machineIds() {
        return machineIds;
    }

    public boolean belongsTo(ResourceLocation machine) {
        return machineIds.contains(machine);
    }

    public String registryName() {
        return registryName;
    }

    public int recipeTime() {
        return recipeTime;
    }

    public List<MachineRequirement> requirements() {
        return requirements;
    }

    public int maxParallelism() {
        return maxParallelism;
    }

    public boolean cancelIfPerTickFails() {
        return cancelIfPerTickFails;
    }

    public RecipeCommands commands() {
        return commands;
    }

    public int priority() {
        return priority;
    }

    public int buildWeight() {
        return buildWeight;
    }

    public List<String> tooltips() {
        return tooltips;
    }

    @Nullable
    public ResourceLocation adapterKey() {
        return adapterKey;
    }

    public List<RecipeModifier> adapterModifiers() {
        return adapterModifiers;
    }

    public boolean isAdapterDeclaration() {
        return adapterKey != null;
    }

    // --- checks ----------------------------------------------------------------------------------

    /** The requirements in check order: higher sorting weight first, file order within a weight. */
    private List<MachineRequirement> checkOrder() {
        List<MachineRequirement> ordered = new ArrayList<>(requirements);
        ordered.sort(Comparator.comparingInt(MachineRequirement::sortingWeight).reversed());
        return ordered;
    }

    private static boolean checked(MachineRequirement requirement) {
        return requirement.ioType() == IOType.INPUT || !requirement.option("ignore-output-check");
    }

    /**
     * Whether every requirement can be met once: inputs held, room for outputs (unless a
     * requirement sets ignore-output-check) and the first tick of every per-tick requirement.
     */
    public boolean canStart(HatchCollection ports, RecipeModifiers modifiers) {
        return startFailure(ports, modifiers) == null;
    }

    /** The failure key of the first requirement that stops the start, or null when it can start. */
    @Nullable
    public String startFailure(HatchCollection ports, RecipeModifiers modifiers) {
        RecipeModifiers applied = modifiers == null ? RecipeModifiers.EMPTY : modifiers;
        for (MachineRequirement requirement : checkOrder()) {
            if (!checked(requirement)) continue;
            HatchCollection visible = requirement.visiblePorts(ports);
            if (!requirement.canSatisfy(visible, applied)) {
                String failure = requirement.startFailure(visible);
                return failure == null ? "craftcheck.failure." + requirement.type().id().m_135815_() : failure;
            }
        }
        return null;
    }

    /** Whether every per-tick requirement can be met for one more tick. */
    public boolean canTick(HatchCollection ports, RecipeModifiers modifiers) {
        RecipeModifiers applied = modifiers == null ? RecipeModifiers.EMPTY : modifiers;
        for (MachineRequirement requirement : checkOrder()) {
            if (requirement.perTick() && checked(requirement)
                    && !requirement.canSatisfy(requirement.visiblePorts(ports), applied)) {
                return false;
            }
        }
        return true;
    }

    /** The most parallel copies (at most ceiling and the recipe's cap) every requirement allows. */
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        int limit = Math.min(ceiling, maxParallelism);
        for (MachineRequirement requirement : requirements) {
            if (limit <= 0) break;
            if (!checked(requirement)) continue;
            limit = Math.min(limit, requirement.parallelLimit(requirement.visiblePorts(ports), modifiers, limit));
        }
        return Math.max(0, limit);
    }

    /** The recipe time after the duration modifiers, at least 1 tick. */
    public int modifiedRecipeTime(RecipeModifiers modifiers) {
        double ticks = modifiers.applyDuration(recipeTime);
        if (!Double.isFinite(ticks) || ticks >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.max(1L, Math.round(ticks));
    }

    /** The modifiers of every catalyst held in the ports now; they apply to the run they start. */
    public RecipeModifiers catalystModifiers(HatchCollection ports) {
        List<RecipeModifier> out = new ArrayList<>();
        for (MachineRequirement requirement : requirements) {
            if (requirement instanceof CatalystRequirement catalyst
                    && catalyst.hasCatalyst(requirement.visiblePorts(ports))) out.addAll(catalyst.modifiers());
        }
        return RecipeModifiers.of(out);
    }

    // --- running ---------------------------------------------------------------------------------

    /** Takes the once-per-run inputs. */
    public boolean consumeInputs(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return step(ports, random, modifiers, requirement -> !requirement.perTick() && requirement.ioType() == IOType.INPUT, false);
    }

    /** Moves every per-tick requirement for one tick. */
    public boolean tickRequirements(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return step(ports, random, modifiers, MachineRequirement::perTick, true);
    }

    /** Gives the once-per-run outputs. */
    public boolean produceOutputs(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return step(ports, random, modifiers, requirement -> !requirement.perTick() && requirement.ioType() == IOType.OUTPUT, false);
    }

    /**
     * Runs the selected requirements on a transaction view and commits when all succeed; on a view
     * that already is one, the moves join the outer transaction instead.
     */
    private boolean step(HatchCollection ports, RandomSource random, RecipeModifiers modifiers,
                         java.util.function.Predicate<MachineRequirement> selected, boolean tick) {
        RecipeModifiers applied = modifiers == null ? RecipeModifiers.EMPTY : modifiers;
        ResourceTransaction transaction = ports.isTransactionView() ? null : new ResourceTransaction();
        HatchCollection view = transaction == null ? ports : ports.transactionView(transaction);
        for (MachineRequirement requirement : requirements) {
            if (!selected.test(requirement)) continue;
            HatchCollection visible = requirement.visiblePorts(view);
            boolean done = tick ? requirement.tick(visible, random, applied) : requirement.apply(visible, random, applied);
            if (!done) return false;
        }
        return transaction == null || transaction.commit();
    }

    // --- Recipe ----------------------------------------------------------------------------------

    /** Machine recipes are run by their machines, never matched against a crafting container. */
    public boolean m_5818_(Container container, Level level) {
        return false;
    }

    public ItemStack m_5874_(Container container, RegistryAccess registries) {
        return ItemStack.f_41583_;
    }

    public boolean m_8004_(int width, int height) {
        return false;
    }

    /** The first item output, for displays that want one result stack. */
    public ItemStack m_8043_(RegistryAccess registries) {
        for (MachineRequirement requirement : requirements) {
            if (requirement instanceof ItemRequirement item && item.ioType() == IOType.OUTPUT) {
                return item.outputStack().m_255036_(Math.max(1, item.minAmount()));
            }
        }
        return ItemStack.f_41583_;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public RecipeSerializer<?> m_7707_() {
        return ModRecipeSerializers.MACHINE.get();
    }

    public RecipeType<?> m_6671_() {
        return ModRecipeTypes.MACHINE.get();
    }

    /** Kept out of the vanilla recipe book. */
    public boolean m_5598_() {
        return true;
    }

    @Override
    public String toString() {
        return "MachineRecipe[" + id + " on " + machineIds + ", " + recipeTime + " ticks, " + requirements + "]";
    }
}
