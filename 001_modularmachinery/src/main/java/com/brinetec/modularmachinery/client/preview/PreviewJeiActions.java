/*
 * Opens JEI recipe views for preview item stacks. keyPressed matches a key against JEI's
 * show-recipe and show-uses bindings and then calls show, which builds a focus and opens it. Both
 * return false while no runtime is stored.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

/** Routes JEI recipe and usage queries for preview-only ingredient stacks. */
public final class PreviewJeiActions {

    /**
     * This is shared by every caller. It is null until onRuntimeAvailable runs and becomes null
     * again after onRuntimeUnavailable.
     */
    private static IJeiRuntime runtime;

    private PreviewJeiActions() {}

    public static void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    public static void onRuntimeUnavailable() {
        runtime = null;
    }

    static boolean show(ItemStack stack, boolean asInput) {
        if (runtime == null || stack.m_41619_()) return false;
        ITypedIngredient<ItemStack> typed = runtime.getIngredientManager()
                .createTypedIngredient(stack)
                .orElse(null);
        // JEI may have no ingredient type for the stack; in that case nothing opens and the caller
        // gets false.
        if (typed == null) return false;
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory().createFocus(
                asInput ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT, typed);
        runtime.getRecipesGui().show(focus);
        return true;
    }

    static boolean keyPressed(ItemStack stack, int keyCode, int scanCode) {
        if (runtime == null || stack.m_41619_()) return false;
        IJeiKeyMappings keys = runtime.getKeyMappings();
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        // The recipe key focuses the stack as OUTPUT, which lists recipes that produce it. It is
        // checked first, so it wins if both bindings match the same key.
        if (keys.getShowRecipe().isActiveAndMatches(key)) return show(stack, false);
        if (keys.getShowUses().isActiveAndMatches(key)) return show(stack, true);
        return false;
    }
}
