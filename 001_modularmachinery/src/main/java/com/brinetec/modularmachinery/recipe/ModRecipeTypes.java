/*
 * Registers the single recipe type that machine recipes use, under the mod's namespace, through a
 * Forge deferred register.
 */
package com.brinetec.modularmachinery.recipe;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registration of the one {@link RecipeType} every machine recipe carries.
 * Its registry id is {@code modular_machinery_reborn:machine}.
 */
public final class ModRecipeTypes {
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "modular_machinery_reborn");

    /**
     * The anonymous subclass adds nothing. The holder resolves only after TYPES has been
     * registered with the mod event bus.
     */
    public static final RegistryObject<RecipeType<MachineRecipe>> MACHINE =
            TYPES.register("machine", () -> new RecipeType<>() {});

    private ModRecipeTypes() {}
}
