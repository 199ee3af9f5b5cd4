/*
 * Turns a gas ingredient into its registry name string for the editor, giving null for an empty
 * stack or anything that is not a GasStack.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import mekanism.api.chemical.gas.GasStack;

/**
 * Mekanism's slice of the editor's ingredient vocabulary: identifies the gas of a
 * {@code GasStack} ingredient.
 */
public final class MekanismEditorIngredient {
    /**
     * Registry name of a gas ingredient, or null for an empty stack or any non-gas object.
     */
    public static String id(Object object) {
        return object instanceof GasStack stack && !stack.isEmpty()
                ? stack.getType().getRegistryName().toString() : null;
    }

}
