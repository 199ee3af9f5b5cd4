/*
 * Expands a dynamic adapter declaration by copying every loaded machine recipe that belongs to the
 * declaration's source machine onto one target machine. Each copy gets a hashed ID and its
 * modifiers already applied. copyOf rebuilds the recipe. copyModified clones each requirement and
 * swaps item, fluid and energy requirements for rescaled versions, which copyItem and copyFluid
 * build through bakedInt. bakedInt is also shared with the furnace adapter, so both adapters round
 * and bound magnitudes the same way.
 */
package com.brinetec.modularmachinery.recipe.adapter;

import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.FluidRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.MachineRequirementParser;
import com.brinetec.modularmachinery.recipe.ModRecipeTypes;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * Dynamic machine adapter: re-pins every loaded recipe of the declared
 * machine onto the target machine under a regenerated stable ID, with this
 * declaration's item/fluid/energy/duration modifiers baked in.
 */
final class DynamicMachineAdapter {
    private DynamicMachineAdapter() {
    }

    static List<MachineRecipe> generate(MachineRecipe declaration, ResourceLocation machineId,
            RecipeManager recipes) {
        RecipeModifiers modifiers = RecipeModifiers.of(declaration.adapterModifiers());
        ResourceLocation source = declaration.adapterKey();
        List<MachineRecipe> result = new ArrayList<>();
        for (MachineRecipe recipe : recipes.m_44013_(ModRecipeTypes.MACHINE.get())) {
            // Declaration recipes must never become sources:
            // declarations are inert metadata.
            if (recipe.isAdapterDeclaration() || !recipe.belongsTo(source)) {
                continue;
            }
            // The hash takes the source recipe's ID, so one source copied to two targets, or by
            // two declarations, gets two distinct IDs.
            ResourceLocation newId = RecipeAdapterRegistry.generatedId(declaration, machineId, recipe.m_6423_());
            result.add(copyOf(recipe, machineId, modifiers, newId));
        }
        return result;
    }

    /**
     * Produces a retargeted copy of {@code source}.
     */
    private static MachineRecipe copyOf(MachineRecipe source, ResourceLocation machineId,
            RecipeModifiers modifiers, ResourceLocation newId) {
        // Duration floors at 1, so a modifier that drives the time to zero or below still gives a
        // one-tick recipe.
        int duration = bakedInt(modifiers.applyDuration(source.recipeTime()), 1,
                source.m_6423_() + " duration");
        List<MachineRequirement> requirements = new ArrayList<>(source.requirements().size());
        for (MachineRequirement requirement : source.requirements()) {
            requirements.add(copyModified(requirement, modifiers));
        }
        // The copy targets only the one machine ID and is named after the source plus the new ID's
        // path. Parallelism, the per-tick cancel flag, commands, priority and tooltips carry over
        // unchanged.
        return new MachineRecipe(newId, List.of(machineId.toString()), source.registryName() + ".copy."
                + newId.m_135815_(), duration, requirements, source.maxParallelism(),
                source.cancelIfPerTickFails(), source.commands(), source.priority(), source.tooltips());
    }

    private static MachineRequirement copyModified(MachineRequirement original, RecipeModifiers modifiers) {
        // Requirements are cloned first, so no requirement object of the source recipe is shared
        // with, or changed by, the copy.
        MachineRequirement copy = MachineRequirementParser.copy(original);
        MachineRequirement result = copy;
        if (copy instanceof ItemRequirement item) {
            result = copyItem(item, modifiers);
        } else if (copy instanceof FluidRequirement fluid) {
            result = copyFluid(fluid, modifiers);
        } else if (copy instanceof EnergyRequirement energy) {
            // Modifiers scale the per-tick energy via the shared baked accessor.
            result = new EnergyRequirement(energy.ioType(), energy.bakedEnergyPerTick(modifiers));
        }
        // Item, fluid and energy replacements are new objects, so the selector tag, the
        // parallelize flag and the script options must be copied back from the clone or they would
        // be lost; for other requirement types these calls reapply the clone's own values.
        result.setSelectorTag(copy.selectorTag());
        result.setParallelizeUnaffected(copy.isParallelizeUnaffected());
        result.setScriptOptions(copy.scriptOptions());
        return result;
    }

    private static ItemRequirement copyItem(ItemRequirement item, RecipeModifiers modifiers) {
        if (item.ioType() == IOType.INPUT) {
            // Item inputs floor at 1, unlike in the furnace adapter, so a modifier here can shrink
            // an input but never remove it. Chances go through apply with its last flag set to
            // true, unlike amounts.
            int amount = bakedInt(modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, item.amount(),
                    false), 1, "item input amount");
            float chance = (float) modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, item.chance(),
                    true);
            return ItemRequirement.input(item.ingredient(), amount, item.nbt(), item.displayTag(), chance);
        }
        int min = bakedInt(modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, item.minAmount(), false),
                1, "item output minAmount");
        // Max is raised to at least min, so if modifiers turn min 2 and max 3 into 4 and 2, the
        // range becomes 4 to 4.
        int max = Math.max(min, bakedInt(modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT,
                item.maxAmount(), false), 1, "item output maxAmount"));
        float chance = (float) modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, item.chance(),
                true);
        return ItemRequirement.output(item.outputStack().m_255036_(min), min, max, chance, item.displayTag());
    }

    private static FluidRequirement copyFluid(FluidRequirement fluid, RecipeModifiers modifiers) {
        // The fluid's own IO type selects which modifiers apply; the amount floors at 1, and the
        // fluid type and tick-phase flag are kept.
        int amount = bakedInt(modifiers.apply(RecipeModifier.Target.FLUID, fluid.ioType(), fluid.amount(),
                false), 1, "fluid amount");
        float chance = (float) modifiers.apply(RecipeModifier.Target.FLUID, fluid.ioType(), fluid.chance(),
                true);
        return new FluidRequirement(fluid.ioType(), fluid.fluidType(), amount, chance, fluid.isTickPhase());
    }

    /**
     * Deterministic int baking for adapter magnitudes. Non-finite and
     * above-int-range inputs are generation errors, never truncated casts.
     */
    static int bakedInt(double value, int floor, String description) {
        // NaN or infinity would otherwise round to 0 or to Long.MAX_VALUE, so they are rejected
        // instead.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Adapter " + description + " is not finite");
        }
        long rounded = Math.round(value);
        // Only the upper bound is checked, because values below the floor are raised to it anyway:
        // -3.0 with floor 1 gives 1, and 2.5 rounds half up to 3.
        if (rounded > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Adapter " + description + " exceeds the int range: "
                    + rounded);
        }
        return (int) Math.max(floor, rounded);
    }
}
