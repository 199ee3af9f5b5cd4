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

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * The dynamic machine adapter: copies every recipe of the machine named by the declaration's adapter
 * key into the owning machine, scaling durations, item and fluid quantities and energy by the
 * declaration's {@link RecipeModifiers}.
 *
 * <p>Requirements are cloned through a binary round-trip via {@link MachineRequirementParser}, so the
 * source recipe is never mutated; the modifiers then apply to every copied requirement.
 */
final class DynamicMachineAdapter {

    private DynamicMachineAdapter() {
    }

    /**
     * Declarations never feed this loop, and neither do recipes generated in the same pass,
     * because the recipe manager still holds only the loaded set.
     */
    static List<MachineRecipe> generate(MachineRecipe declaration, ResourceLocation machineId,
                                        RecipeManager recipeManager) {
        RecipeModifiers modifiers = RecipeModifiers.of(declaration.adapterModifiers());
        ResourceLocation adaptedMachine = declaration.adapterKey();

        List<MachineRecipe> generated = new ArrayList<>();
        for (MachineRecipe source : recipeManager.m_44013_(ModRecipeTypes.MACHINE.get())) {
            // Never adapt a declaration, and only take recipes of the adapted machine.
            if (source.isAdapterDeclaration() || !source.belongsTo(adaptedMachine)) {
                continue;
            }
            // Each source recipe yields exactly one copy per target machine.
            generated.add(copyOf(source, machineId, modifiers,
                    RecipeAdapterRegistry.generatedId(declaration, machineId, source.m_6423_())));
        }
        return generated;
    }

    private static MachineRecipe copyOf(MachineRecipe source, ResourceLocation machineId,
                                        RecipeModifiers modifiers, ResourceLocation copyId) {
        // Same duration clamp as the furnace bridge: never below one tick.
        int recipeTime = Math.max(1, (int) Math.round(modifiers.applyDuration(source.recipeTime())));
        List<MachineRequirement> copied = new ArrayList<>(source.requirements().size());
        for (MachineRequirement requirement : source.requirements()) {
            copied.add(copyModified(requirement, modifiers));
        }
        // The copy is bound only to the target machine. Parallelism, failure behaviour, commands,
        // priority and tooltips carry over unchanged.
        return new MachineRecipe(copyId, List.of(machineId.toString()),
                source.registryName() + ".copy." + copyId.m_135815_(),
                recipeTime, copied, source.maxParallelism(), source.cancelIfPerTickFails(),
                source.commands(), source.priority(), source.tooltips());
    }

    /**
     * Clone one source requirement and scale its quantities. Items, fluids and energy are scaled
     * through the modifier engine and rounded to whole units; other requirement types are kept as cloned.
     */
    private static MachineRequirement copyModified(MachineRequirement source, RecipeModifiers modifiers) {
        // Cloning happens before any type check, so even requirement types that are not scaled are
        // never shared with the source recipe.
        MachineRequirement copied = roundTrip(source);
        MachineRequirement result = copied;
        if (copied instanceof ItemRequirement item) {
            result = copyItem(item, modifiers);
        } else if (copied instanceof FluidRequirement fluid) {
            result = copyFluid(fluid, modifiers);
        } else if (copied instanceof EnergyRequirement energy) {
            // Energy may scale down to zero, unlike item and fluid amounts, which floor at one.
            long energyPerTick = Math.max(0, Math.round(modifiers.apply(
                    RecipeModifier.Target.ENERGY, energy.ioType(), energy.energyPerTick(), false)));
            result = new EnergyRequirement(energy.ioType(), energyPerTick);
        }
        // The selector tag and the parallelism exclusion are carried over to the rebuilt requirement.
        result.setSelectorTag(copied.selectorTag());
        // Set on the rebuilt instance because copyItem, copyFluid and the energy branch construct
        // fresh requirements.
        result.setParallelizeUnaffected(copied.isParallelizeUnaffected());
        return result;
    }

    private static ItemRequirement copyItem(ItemRequirement item, RecipeModifiers modifiers) {
        // Inputs never drop below one unit, so modifiers cannot remove an input. For example, 3 ×
        // 0.1 gives 0.3, which rounds to 0 and is raised to 1.
        if (item.ioType() == IOType.INPUT) {
            int amount = Math.max(1, (int) Math.round(
                    modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, item.amount(), false)));
            float chance = (float) modifiers.apply(RecipeModifier.Target.ITEM, IOType.INPUT, item.chance(), true);
            return ItemRequirement.input(item.ingredient(), amount, item.nbt(), item.displayTag(), chance);
        }
        int min = Math.max(1, (int) Math.round(
                modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, item.minAmount(), false)));
        // Max is clamped to at least min, so rounding can never invert the range. For example, min
        // 1 and max 1 scaled by 0.2 both end up as 1.
        int max = Math.max(min, (int) Math.round(
                modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, item.maxAmount(), false)));
        float chance = (float) modifiers.apply(RecipeModifier.Target.ITEM, IOType.OUTPUT, item.chance(), true);
        // The output stack is sized to the minimum amount.
        return ItemRequirement.output(item.outputStack().m_255036_(min), min, max, chance, item.displayTag());
    }

    private static FluidRequirement copyFluid(FluidRequirement fluid, RecipeModifiers modifiers) {
        // Fluid amounts floor at one unit, the same as items. The tick-phase flag is carried over
        // unchanged.
        int amount = Math.max(1, (int) Math.round(
                modifiers.apply(RecipeModifier.Target.FLUID, fluid.ioType(), fluid.amount(), false)));
        float chance = (float) modifiers.apply(RecipeModifier.Target.FLUID, fluid.ioType(), fluid.chance(), true);
        return new FluidRequirement(fluid.ioType(), fluid.fluidType(), amount, chance, fluid.isTickPhase());
    }

    /** Structural clone through the canonical codec: write to a scratch buffer, read back a fresh instance. */
    private static MachineRequirement roundTrip(MachineRequirement source) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            MachineRequirementParser.write(buffer, source);
            // Read back from the same buffer, so this relies on read consuming exactly what write
            // produced.
            return MachineRequirementParser.read(buffer);
        } finally {
            // Released in finally so the scratch buffer is freed even when write or read throws.
            buffer.release();
        }
    }
}
