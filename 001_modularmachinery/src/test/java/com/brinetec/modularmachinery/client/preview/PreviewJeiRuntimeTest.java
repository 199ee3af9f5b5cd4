/*
 * Checks that the blueprint preview screen asks JEI to show a component's recipes or uses only
 * while the plugin holds a JEI runtime. FakeRuntime plays the runtime and also its ingredient
 * manager, focus factory, key mappings and recipes GUI, and appends each focus it is asked to
 * show. The test opens the preview for a frame blueprint, finds the casing's cell, and clicks and
 * presses keys there before, during and after the runtime is available. It then compares the
 * recorded list.
 */
package com.brinetec.modularmachinery.client.preview;

import com.brinetec.modularmachinery.client.jei.ModularMachineryJeiPlugin;
import com.brinetec.modularmachinery.item.BlueprintItem;
import com.brinetec.modularmachinery.item.PlayerUse;
import com.mojang.blaze3d.platform.InputConstants;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiKeyMapping;
import mezz.jei.api.runtime.IJeiKeyMappings;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static com.brinetec.modularmachinery.machine.MachineSite.item;
import static org.junit.jupiter.api.Assertions.*;

/** JEI's runtime handed to the plugin lets the blueprint preview show a component's recipes or uses. */
class PreviewJeiRuntimeTest {

    /** JEI's runtime, recording each focus shown as "ROLE item-id"; R is its show-recipe key, U its show-uses key. */
    private static final class FakeRuntime implements IJeiRuntime, IIngredientManager, IJeiHelpers, IFocusFactory,
            IJeiKeyMappings, IRecipesGui {
        /**
         * Foci in the order show was called.
         */
        final List<String> shown = new ArrayList<>();

        @Override public IIngredientManager getIngredientManager() { return this; }
        @Override public IJeiHelpers getJeiHelpers() { return this; }
        @Override public IJeiKeyMappings getKeyMappings() { return this; }
        @Override public IRecipesGui getRecipesGui() { return this; }
        @Override public IGuiHelper getGuiHelper() { return null; }
        @Override public IFocusFactory getFocusFactory() { return this; }
        /**
         * A key counts as JEI's show-recipe key only if it equals the key built from GLFW R with
         * scancode 0; U works the same way for show-uses.
         */
        @Override public IJeiKeyMapping getShowRecipe() { return key -> key.equals(InputConstants.m_84827_(GLFW.GLFW_KEY_R, 0)); }
        @Override public IJeiKeyMapping getShowUses() { return key -> key.equals(InputConstants.m_84827_(GLFW.GLFW_KEY_U, 0)); }
        @Override public void showTypes(List<RecipeType<?>> recipeTypes) {}

        /**
         * Always present; the wrapper returns the given value and a null type.
         */
        @Override public <V> Optional<ITypedIngredient<V>> createTypedIngredient(V ingredient) {
            return Optional.of(new ITypedIngredient<V>() {
                @Override public IIngredientType<V> getType() { return null; }
                @Override public V getIngredient() { return ingredient; }
            });
        }

        @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, ITypedIngredient<V> typed) {
            return new IFocus<V>() {
                @Override public ITypedIngredient<V> getTypedValue() { return typed; }
                @Override public RecipeIngredientRole getRole() { return role; }
            };
        }

        @Override public <V> void show(IFocus<V> focus) {
            // Only item foci are expected; any other focus makes orElseThrow fail the test.
            ItemStack stack = focus.getTypedValue().getItemStack().orElseThrow();
            shown.add(focus.getRole() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        }
    }

    @Test
    void withJeiRunningAClickOrJeisKeyOnAComponentShowsItsRecipesOrUses() {
        // The player holds a blueprint bound to te_frame, whose preview lists the frame's
        // components.
        ServerPlayer player = PlayerUse.player("te_preview", new BlockPos(15100, 64, 15000), BlueprintItem.forMachine(
                item("modular_machinery_reborn:blueprint"), new ResourceLocation("modular_machinery_reborn", "te_frame")), false);
        Minecraft mc = PlayerUse.client(player);
        mc.m_91152_(null);
        // Using the held item in the main hand opens the preview, and the assertion below requires
        // a BlueprintPreviewScreen.
        mc.f_91074_.m_21205_().m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
        BlueprintPreviewScreen screen = assertInstanceOf(BlueprintPreviewScreen.class, mc.f_91080_);
        List<ItemStack> components = screen.panel().visibleComponents();
        Block casing = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("modular_machinery_reborn", "casing"));
        // Each component is mapped to its block, or null for items that aren't blocks, and the
        // casing's index becomes the cell number that also gives its layout position.
        int cell = components.stream().map(s -> s.m_41720_() instanceof BlockItem b ? b.m_40614_() : null).toList().indexOf(casing);
        assertTrue(cell >= 0, "the casing is a component: " + components);
        String id = " " + ForgeRegistries.ITEMS.getKey(components.get(cell).m_41720_());
        // Adding 4 to the cell's item position puts the click inside the item, not on its edge.
        int x = screen.panelLeft() + PreviewLayout.componentItemX(cell) + 4;
        int y = screen.panelTop() + PreviewLayout.componentItemY(cell) + 4;

        ModularMachineryJeiPlugin plugin = new ModularMachineryJeiPlugin();
        FakeRuntime jei = new FakeRuntime();
        try {
            // The first click happens before onRuntimeAvailable, so it must add nothing to the
            // list.
            screen.m_6375_(x, y, 0);                          // no runtime yet: nothing to ask
            plugin.onRuntimeAvailable(jei);
            screen.m_6375_(x, y, 0);                          // left click: its recipes
            screen.m_6375_(x, y, 1);                          // right click: its uses
            // The pointer is placed at the cell, so the key presses that follow act on the casing.
            screen.m_94757_(x, y);
            screen.m_7933_(GLFW.GLFW_KEY_U, 0, 0);
            screen.m_7933_(GLFW.GLFW_KEY_R, 0, 0);
            // K matches neither mapping and records nothing.
            screen.m_7933_(GLFW.GLFW_KEY_K, 0, 0);            // not one of JEI's keys
            // The point one pixel inside the panel's corner is not on a component, so the R below
            // finds nothing.
            screen.m_94757_(screen.panelLeft() + 1, screen.panelTop() + 1);
            screen.m_7933_(GLFW.GLFW_KEY_R, 0, 0);            // nothing under the mouse
            // Once the runtime is gone, the last click records nothing.
            plugin.onRuntimeUnavailable();
            screen.m_6375_(x, y, 0);
            // Trace: left click gives OUTPUT, right click INPUT, U INPUT and R OUTPUT; the first
            // click, K, R off the cell and the click after unavailability add nothing.
            assertEquals(List.of("OUTPUT" + id, "INPUT" + id, "INPUT" + id, "OUTPUT" + id), jei.shown);
        } finally {
            // Repeated in finally so the runtime is released even when an assertion fails.
            plugin.onRuntimeUnavailable();
            mc.m_91152_(null);
        }
    }
}
