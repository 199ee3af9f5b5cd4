/* Stand-in for Minecraft's Recipe: a recipe of some type, made by its serializer, that matches a container. */
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** matches. */
    boolean m_5818_(C container, Level level);

    /** assemble: the result for these inputs. */
    ItemStack m_5874_(C container, RegistryAccess registries);

    /** canCraftInDimensions. */
    boolean m_8004_(int width, int height);

    /** getResultItem. */
    ItemStack m_8043_(RegistryAccess registries);

    /** getIngredients. */
    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }

    /** isSpecial: hidden from the recipe book. */
    default boolean m_5598_() {
        return false;
    }

    /** getGroup. */
    default String m_6076_() {
        return "";
    }

    /** getId. */
    ResourceLocation m_6423_();

    /** getSerializer. */
    RecipeSerializer<?> m_7707_();

    /** getType. */
    RecipeType<?> m_6671_();
}
