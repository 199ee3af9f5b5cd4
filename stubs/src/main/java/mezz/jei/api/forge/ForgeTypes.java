/* Stand-in for JEI's ForgeTypes: the ingredient type of Forge fluid stacks. */
package mezz.jei.api.forge;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraftforge.fluids.FluidStack;

public final class ForgeTypes {
    public static final IIngredientType<FluidStack> FLUID_STACK = () -> FluidStack.class;

    private ForgeTypes() {
    }
}
