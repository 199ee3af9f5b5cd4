/*
 * Decides where a dragged JEI ingredient may be dropped on the recipe editor and forwards accepted
 * drops to the screen. It first asks the screen for ghost slots matching the ingredient's kind and
 * returns one target per slot. If there are none, it falls back to a single drop area covering the
 * editor, offered only when the screen accepts that kind. Gas handling depends on the Mekanism mod
 * being loaded and the ingredient yielding an id.
 */
package com.brinetec.modularmachinery.client.jei;

import com.brinetec.modularmachinery.client.RecipeEditorScreen;
import com.brinetec.modularmachinery.compat.mekanism.MekanismEditorIngredient;

import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.ModList;

/** Lets items, fluids and Mekanism gases be dragged from JEI into the recipe editor. */
public final class RecipeEditorGhostHandler implements IGhostIngredientHandler<RecipeEditorScreen> {

    /**
     * `doStart` does not affect the result. Targets are built the same way either way.
     */
    @Override
    public <I> List<Target<I>> getTargetsTyped(
            RecipeEditorScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
        Object value = ingredient.getIngredient();
        // Anything that is neither an ItemStack nor a FluidStack is treated as gas.
        String canvasKind = value instanceof ItemStack ? "item"
                : value instanceof FluidStack ? "fluid" : "gas";
        // Without Mekanism, or without an id from MekanismEditorIngredient, gases get no slot
        // targets.
        String canvasGas =
                canvasKind.equals("gas") && ModList.get().isLoaded("mekanism")
                        ? MekanismEditorIngredient.id(value)
                        : null;
        // An unidentifiable gas skips the screen query entirely, which leads to the drop-area
        // fallback.
        List<RecipeEditorScreen.GhostSlot> slots = canvasKind.equals("gas") && canvasGas == null
                ? List.of()
                : screen.ghostSlots(canvasKind);
        if (!slots.isEmpty()) {
            return slots.stream()
                    .<Target<I>>map(slot -> new Target<I>() {
                        @Override
                        public Rect2i getArea() {
                            return slot.area();
                        }

                        @Override
                        public void accept(I ingredient) {
                            // For gases the screen receives the id string rather than the
                            // ingredient object. Items and fluids are passed through unchanged.
                            screen.dropGhost(
                                    slot, canvasKind, canvasGas == null ? ingredient : canvasGas);
                        }
                    })
                    .toList();
        }

        // Items and fluids need the screen to accept their own kind. Any other value needs a
        // Mekanism id and gas acceptance.
        boolean accepted = value instanceof ItemStack && screen.accepts("item")
                || value instanceof FluidStack && screen.accepts("fluid");
        String gas =
                ModList.get().isLoaded("mekanism") ? MekanismEditorIngredient.id(value) : null;
        if (!accepted && (gas == null || !screen.accepts("gas"))) {
            return List.of();
        }
        // The area is captured once when the targets are built, not looked up at drop time.
        Rect2i area = screen.dropArea();
        return List.of(new Target<I>() {
            @Override
            public Rect2i getArea() {
                return area;
            }

            @Override
            public void accept(I ingredient) {
                // Checks the dropped object's actual type first. The gas id is used only when it
                // is neither an item nor a fluid.
                if (ingredient instanceof ItemStack stack) {
                    screen.dropItem(stack);
                } else if (ingredient instanceof FluidStack fluid) {
                    screen.dropFluid(fluid);
                } else if (gas != null) {
                    screen.dropGas(gas);
                }
            }
        });
    }

    /**
     * No state is kept between drags, so there is nothing to clear when a drag ends.
     */
    @Override
    public void onComplete() {}
}
