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
 * Bridges vanilla {@link SmeltingRecipe}s into machine recipes of the owning machine: each smelting
 * recipe becomes one item input, one item output and an energy input, scaled by the declaration's
 * modifiers.
 */
final class AdapterMinecraftFurnace {

    /** Base recipe time in ticks, before duration modifiers. */
    private static final int BASE_DURATION = 120;

    /** Base energy drawn per tick, before energy modifiers. */
    private static final long BASE_ENERGY_PER_TICK = 20L;

    /**
     * Static entry point only; never instantiated.
     */
    private AdapterMinecraftFurnace() {
    }

    /**
     * Builds one machine recipe per usable smelting recipe for a single machine, all scaled by the
     * same modifiers. Returns an empty list when no smelting recipe survives the checks.
     */
    static List<MachineRecipe> generate(MachineRecipe declaration, ResourceLocation machineId,
                                        RecipeManager vanillaRecipes, RegistryAccess registryAccess) {
        // The declaration's modifiers scale duration, item quantities and energy of every generated recipe.
        RecipeModifiers modifiers = RecipeModifiers.of(declaration.adapterModifiers());

        List<MachineRecipe> generated = new ArrayList<>();
        for (SmeltingRecipe smelting : vanillaRecipes.m_44013_(RecipeType.f_44108_)) {
            if (smelting.m_7527_().isEmpty()) {
                continue; // no ingredient to take as the input
            }
            ItemStack result = smelting.m_8043_(registryAccess);
            if (result == null || result.m_41619_()) {
                continue; // a smelting recipe with no resolvable output isn't a usable machine recipe
            }

            // Clamped to at least one tick. If applyDuration(120) returns 0.4, it rounds to 0 and
            // is raised to 1.
            int duration = Math.max(1, (int) Math.round(modifiers.applyDuration(BASE_DURATION)));
            // The base is one input item per run. If the modifiers bring this below 0.5, the item
            // input is left out entirely.
            int inputAmount = Math.max(0, (int) Math.round(
                    modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, 1, false)));
            int outputAmount = Math.max(0, (int) Math.round(
                    modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, result.m_41613_(), false)));
            long energyPerTick = Math.max(0L, Math.round(
                    modifiers.apply(RecipeModifier.Target.ENERGY, IOType.INPUT, BASE_ENERGY_PER_TICK, false)));

            List<MachineRequirement> requirements = new ArrayList<>(3);
            if (inputAmount > 0) {
                // Only the first ingredient of the smelting recipe is used as the input.
                requirements.add(ItemRequirement.input(smelting.m_7527_().get(0), inputAmount));
            }
            if (outputAmount > 0) {
                // Minimum and maximum are both outputAmount, so the output count never varies, and
                // chance 1.0 makes it unconditional.
                requirements.add(ItemRequirement.output(result.m_255036_(outputAmount), outputAmount, outputAmount, 1.0F));
            }
            if (energyPerTick > 0L) {
                requirements.add(new EnergyRequirement(IOType.INPUT, energyPerTick));
            }
            if (requirements.isEmpty()) {
                continue; // every quantity multiplied to zero — nothing this vanilla recipe can usefully become
            }

            // The id depends only on declaration, machine and smelting recipe ids, so it is the
            // same on every reload.
            ResourceLocation syntheticId = RecipeAdapterRegistry.generatedId(declaration, machineId, smelting.m_6423_());
            generated.add(new MachineRecipe(syntheticId, machineId.toString(), syntheticId.m_135815_(),
                    duration, requirements));
        }
        return generated;
    }
}
