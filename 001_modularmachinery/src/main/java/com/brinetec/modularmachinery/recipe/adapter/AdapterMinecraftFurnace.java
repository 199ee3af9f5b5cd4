/*
 * Expands one furnace adapter declaration for one target machine into a machine recipe for each
 * smelting recipe in the manager. Every smelt is checked for a usable ingredient and result; then
 * the declaration's modifiers are baked into the duration, the item counts and the per-tick
 * energy. Any requirement whose baked value comes to zero is left out. Recipes get stable hashed
 * IDs from RecipeAdapterRegistry, so reloading the same data yields the same IDs.
 */
package com.brinetec.modularmachinery.recipe.adapter;

import com.brinetec.modularmachinery.recipe.EnergyRequirement;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.ItemRequirement;
import com.brinetec.modularmachinery.recipe.MachineRecipe;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * Adapter {@code minecraft:furnace}: generates a machine recipe for every
 * {@code minecraft:smelting} recipe in the manager and pins it to the
 * declared machine, with input = the first smelt ingredient, output = the
 * result, one input energy requirement and a 120-tick base duration.
 * Item-amount modifiers scale input/output counts (a count baked to zero
 * drops that requirement) and duration modifiers scale the duration.
 */
final class AdapterMinecraftFurnace {
    private static final int BASE_DURATION = 120;
    private static final long BASE_ENERGY_PER_TICK = 20;

    private AdapterMinecraftFurnace() {
    }

    static List<MachineRecipe> generate(MachineRecipe declaration, ResourceLocation machineId,
            RecipeManager recipes, RegistryAccess registries) {
        RecipeModifiers modifiers = RecipeModifiers.of(declaration.adapterModifiers());
        List<MachineRecipe> result = new ArrayList<>();
        // Only smelting-type recipes are visited, and the result keeps their order; a smelt with
        // an empty ingredient list or an empty result stack yields nothing.
        for (SmeltingRecipe smelt : recipes.m_44013_(RecipeType.f_44108_)) {
            if (smelt.m_7527_().isEmpty()) {
                continue;
            }
            ItemStack output = smelt.m_8043_(registries);
            if (output == null || output.m_41619_()) {
                continue;
            }
            // The baked values are the same for every smelt, since they depend only on constants
            // and the modifiers. Duration floors at 1, but counts floor at 0, so a modifier that
            // turns the single input into 0.4 rounds to 0 and drops that input.
            int duration = DynamicMachineAdapter.bakedInt(modifiers.applyDuration(BASE_DURATION), 1,
                    "furnace duration");
            int inputCount = DynamicMachineAdapter.bakedInt(
                    modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, 1.0, false), 0,
                    "furnace input amount");
            int outputCount = DynamicMachineAdapter.bakedInt(
                    modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, output.m_41613_(), false), 0,
                    "furnace output amount");
            // Energy starts at 20 per tick and is scaled by the same modifiers; a result of 0 or
            // less leaves the recipe with no energy requirement.
            long energy = new EnergyRequirement(IOType.INPUT, BASE_ENERGY_PER_TICK).bakedEnergyPerTick(modifiers);

            List<MachineRequirement> requirements = new ArrayList<>(3);
            if (inputCount > 0) {
                // Only the first ingredient is used, so the other ingredient slots of a smelt are
                // ignored.
                requirements.add(ItemRequirement.input(smelt.m_7527_().get(0), inputCount));
            }
            if (outputCount > 0) {
                // The output is fixed: the minimum and maximum both equal the baked count, and the
                // chance is 1.0.
                requirements.add(ItemRequirement.output(output.m_255036_(outputCount), outputCount, outputCount, 1.0F));
            }
            if (energy > 0) {
                requirements.add(new EnergyRequirement(IOType.INPUT, energy));
            }
            // A recipe whose input, output and energy were all baked away is skipped rather than
            // emitted empty.
            if (requirements.isEmpty()) {
                continue;
            }
            // The smelt's own ID is the source part of the hash, so each smelt maps to one ID per
            // declaration and machine, and the path of that ID becomes the recipe's name.
            ResourceLocation id = RecipeAdapterRegistry.generatedId(declaration, machineId, smelt.m_6423_());
            result.add(new MachineRecipe(id, machineId.toString(), id.m_135815_(), duration, requirements));
        }
        return result;
    }
}
