/*
 * Declares one recipe type, "machine", in the modular_machinery_reborn namespace through a Forge
 * deferred register, which creates the entry when the registry event fires.
 */
package com.brinetec.modularmachinery.recipe;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the machine recipe type.
 */
public final class ModRecipeTypes {

    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "modular_machinery_reborn");

    /**
     * MACHINE resolves only after TYPES has been registered with the mod event bus.
     */
    public static final RegistryObject<RecipeType<MachineRecipe>> MACHINE = TYPES.register("machine",
            () -> new RecipeType<MachineRecipe>() {
            });

    /**
     * Holds only static registry fields and is never instantiated.
     */
    private ModRecipeTypes() {
    }
}
