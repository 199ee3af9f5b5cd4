package com.brinetec.modularmachinery.kubejs;

import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;

/**
 * The {@code modular_machinery_reborn:machine} recipe schema.
 *
 * Its single {@code machine} key takes either a machine id, after which the
 * builder methods on {@link MachineRecipeJS} compose the recipe, or a raw
 * recipe JSON object that is used verbatim.
 */
public final class MachineRecipeSchema extends RecipeSchema {
    public static final MachineRecipeSchema SCHEMA = new MachineRecipeSchema();

    public MachineRecipeSchema() {
        // The machine key is the only positional argument, so each recipe is created from one
        // value: a machine id or a JSON object.
        super(MachineRecipeJS.class, MachineRecipeJS::new, new RecipeKey<?>[]{MachineRecipeJS.MACHINE});
    }
}
