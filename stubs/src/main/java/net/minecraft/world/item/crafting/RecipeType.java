/* Stand-in for Minecraft's RecipeType: a registered kind of recipe. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public interface RecipeType<T extends Recipe<?>> {
    /** SMELTING: furnace recipes, minecraft:smelting. */
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");

    /** register: a vanilla recipe type under minecraft:id. */
    static <T extends Recipe<?>> RecipeType<T> m_44119_(final String id) {
        RecipeType<T> type = new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
        ForgeRegistries.RECIPE_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    /** Makes sure the vanilla recipe types are registered (called when the registries are made). */
    static void bootstrap() {
    }
}
