/*
 * Opens JEI's recipe screen for an item shown in the preview, from a click or from a key press.
 * Until onRuntimeAvailable has stored the JEI runtime, show and keyPressed both return false and
 * do nothing. keyPressed checks the key against JEI's own show-recipe and show-uses bindings and
 * passes to show, which wraps the stack as a typed ingredient and opens the recipes GUI focused on
 * it as an output or an input.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

public final class PreviewJeiActions {

    /**
     * Shared by every caller; stays null until JEI hands over its runtime.
     */
    private static IJeiRuntime runtime;

    private PreviewJeiActions() {
    }

    public static void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    static boolean show(ItemStack stack, boolean asInput) {
        if (runtime == null || stack.m_41619_()) {
            return false;
        }
        ITypedIngredient<ItemStack> typed = runtime.getIngredientManager()
                .createTypedIngredient(stack)
                .orElse(null);
        // A stack JEI cannot turn into a typed ingredient opens nothing and reports false.
        if (typed == null) {
            return false;
        }
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(asInput ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT, typed);
        runtime.getRecipesGui().show(focus);
        return true;
    }

    static boolean keyPressed(ItemStack stack, int keyCode, int scanCode) {
        if (runtime == null || stack.m_41619_()) {
            return false;
        }
        IJeiKeyMappings keys = runtime.getKeyMappings();
        InputConstants.Key key = InputConstants.m_84827_(keyCode, scanCode);
        // The show-recipe binding opens recipes that produce the stack (OUTPUT role); show-uses
        // opens recipes that consume it (INPUT role).
        if (keys.getShowRecipe().isActiveAndMatches(key)) {
            return show(stack, false);
        }
        if (keys.getShowUses().isActiveAndMatches(key)) {
            return show(stack, true);
        }
        return false;
    }
}
