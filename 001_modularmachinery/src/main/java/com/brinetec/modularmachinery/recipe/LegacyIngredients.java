/*
 * Reads the item strings recipe files use: "namespace:item" for one item, "#namespace:tag" for
 * every item of a tag. A name without a namespace means minecraft. An unknown item fails at load.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonParseException;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegacyIngredients {
    private LegacyIngredients() {
    }

    public static Ingredient parse(String raw, String where) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            throw new JsonParseException("Empty item name in " + where);
        }
        if (text.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.m_135820_(text.substring(1));
            if (tag == null) {
                throw new JsonParseException("Malformed item tag '" + text + "' in " + where);
            }
            return Ingredient.m_204132_(TagKey.m_203882_(Registries.f_256913_, tag));
        }
        ResourceLocation id = ResourceLocation.m_135820_(text);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            throw new JsonParseException("Unknown item '" + text + "' in " + where);
        }
        return Ingredient.m_43929_(item);
    }

    /** The first stack the ingredient lists, or the empty stack. */
    public static ItemStack firstStack(Ingredient ingredient) {
        if (ingredient == null) return ItemStack.f_41583_;
        ItemStack[] stacks = ingredient.m_43908_();
        return stacks.length == 0 ? ItemStack.f_41583_ : stacks[0];
    }
}
