/* Stand-in for Forge's ForgeRegistries: the game's registries, declared in the order their register events fire. */
package net.minecraftforge.registries;

import net.minecraft.world.item.crafting.RecipeType;

public class ForgeRegistries {
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = new ForgeRegistry<>("recipe_type");
}
