/*
 * One alternative of an ingredient array (or catalyst): an item, a tag or a list of stacks, with the
 * count that alternative needs and a weight kept from the file.
 */
package com.brinetec.modularmachinery.recipe;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds one alternative as an Ingredient, plus an id string for display and a flag that tells a
 * tag from items. The three factories build the Ingredient from one stack, from a tag ingredient
 * that was already parsed, or from several stacks. Single stacks are copied at count 1, so only
 * the amount field carries the quantity. matches() rejects empty stacks and applies the optional
 * NBT test, and availableIn counts matching items through IngredientIo.
 */
public final class IngredientArrayEntry {
    private final Ingredient ingredient;
    private final String itemId;
    private final boolean tag;
    private final int amount;
    private final float weight;

    private IngredientArrayEntry(Ingredient ingredient, String itemId, boolean tag, int amount, float weight) {
        this.ingredient = ingredient;
        this.itemId = itemId;
        this.tag = tag;
        // Counts below 1 are raised to 1, so an entry always needs at least one item per copy.
        this.amount = Math.max(1, amount);
        this.weight = weight;
    }

    public static IngredientArrayEntry ofItem(ItemStack stack, int amount, float weight) {
        // An empty stack is named minecraft:air instead of being looked up in the item registry.
        String id = stack.m_41619_() ? "minecraft:air" : String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        return new IngredientArrayEntry(Ingredient.m_43927_(stack.m_255036_(1)), id, false, amount, weight);
    }

    public static IngredientArrayEntry ofTag(Ingredient ingredient, String tagId, int amount, float weight) {
        return new IngredientArrayEntry(ingredient, tagId, true, amount, weight);
    }

    /** Any of the given stacks; named after the first one. */
    public static IngredientArrayEntry ofAlternatives(List<ItemStack> stacks, int amount, float weight) {
        // An empty list falls back to the empty stack, so the entry is named minecraft:air and its
        // Ingredient is built from no stacks.
        ItemStack first = stacks.isEmpty() ? ItemStack.f_41583_ : stacks.get(0);
        String id = first.m_41619_() ? "minecraft:air" : String.valueOf(ForgeRegistries.ITEMS.getKey(first.m_41720_()));
        ItemStack[] copies = stacks.stream().map(stack -> stack.m_255036_(1)).toArray(ItemStack[]::new);
        return new IngredientArrayEntry(Ingredient.m_43927_(copies), id, false, amount, weight);
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public String itemId() {
        return itemId;
    }

    public boolean isTag() {
        return tag;
    }

    public int amount() {
        return amount;
    }

    public List<ItemStack> stacks() {
        return List.of(ingredient.m_43908_());
    }

    public boolean matches(ItemStack stack, @Nullable NbtPredicate nbt) {
        // The empty-stack test comes first. A null nbt means no NBT constraint, so any stack the
        // ingredient accepts matches.
        return !stack.m_41619_() && ingredient.test(stack) && (nbt == null || nbt.matches(stack));
    }

    /** Matching items held across the handlers. */
    public int availableIn(List<IItemHandler> handlers, @Nullable NbtPredicate nbt) {
        return IngredientIo.count(handlers, stack -> matches(stack, nbt));
    }
}
