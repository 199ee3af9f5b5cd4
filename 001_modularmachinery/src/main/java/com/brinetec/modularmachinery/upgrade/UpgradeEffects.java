/*
 * Turns an inventory into upgrade modifiers in two passes. read scans the slots into a Bag,
 * capping each upgrade type's total at its maxStackSize across slots and merging non-dynamic types
 * into one entry. of filters that bag for one machine, merges entries by type id again, and
 * expands each type's modifiers. Multiplicative modifiers on stackable types are raised to the
 * stack count.
 */
package com.brinetec.modularmachinery.upgrade;

import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** Compiles installed upgrade values into the shared modifier pipeline. */
public final class UpgradeEffects {
    private UpgradeEffects() {}

    /** Materializes compatible, merged upgrade modifiers for one machine. */
    public static RecipeModifiers of(UpgradeStack.Bag bag, @Nullable ResourceLocation machineId) {
        if (bag.isEmpty()) return RecipeModifiers.EMPTY;
        List<UpgradeStack> compatible = bag.compatibleWith(machineId);
        if (compatible.isEmpty()) return RecipeModifiers.EMPTY;
        List<RecipeModifier> modifiers = new ArrayList<>();
        Map<ResourceLocation, UpgradeStack> merged = new LinkedHashMap<>();
        for (UpgradeStack stack : compatible) {
            UpgradeStack previous = merged.get(stack.type().id());
            // A repeated type's counts are summed in long to avoid int overflow, then capped. With
            // a max of 8, counts 5 and 6 merge to 8. The first occurrence's count is kept as is.
            int count = previous == null
                    ? stack.count()
                    : (int) Math.min(stack.type().maxStackSize(), (long) previous.count() + stack.count());
            // The merged stack takes the latest entry's target and is built without custom data.
            merged.put(stack.type().id(), new UpgradeStack(stack.target(), count));
        }
        for (UpgradeStack stack : merged.values()) {
            for (RecipeModifier modifier : stack.type().modifiers()) {
                modifiers.add(stacked(modifier, stack));
            }
        }
        return RecipeModifiers.of(modifiers);
    }

    /** Applies stackable multiplicative growth without losing factor/chance semantics. */
    public static RecipeModifier stacked(RecipeModifier modifier, UpgradeStack stack) {
        // Only a MULTIPLY modifier on a stackable type with a count above one is scaled. Other
        // operations are returned unchanged regardless of count.
        if (!stack.type().stackable() || stack.count() <= 1
                || modifier.operation() != RecipeModifier.Operation.MULTIPLY) return modifier;
        float value = modifier.value();
        // Very large counts use Math.pow instead of a loop of that many multiplications.
        if (stack.count() > 4096) {
            value = (float) Math.pow(value, stack.count());
            return new RecipeModifier(modifier.target(), modifier.ioTarget(), value,
                    modifier.operation(), modifier.affectsChance());
        }
        // The value is multiplied count - 1 more times, so 1.1 at count 3 gives 1.1 × 1.1 × 1.1 =
        // 1.331.
        for (int index = 1; index < stack.count(); index++) value *= modifier.value();
        return new RecipeModifier(modifier.target(), modifier.ioTarget(), value,
                modifier.operation(), modifier.affectsChance());
    }

    public static UpgradeStack.Bag read(IItemHandler inventory) {
        return read(inventory, UpgradeRegistry::targetsFor);
    }

    /** Reads installed upgrades from a handler using the given target lookup. */
    public static UpgradeStack.Bag read(IItemHandler inventory,
                                        Function<ItemStack, UpgradeTarget.Targets> targets) {
        Map<ResourceLocation, Integer> limits = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> mergedFixed = new LinkedHashMap<>();
        List<UpgradeStack> result = new ArrayList<>();
        for (int index = 0; index < inventory.getSlots(); index++) {
            ItemStack stack = inventory.getStackInSlot(index);
            // Empty or non-positive stacks are skipped before any target lookup.
            if (stack.m_41619_() || stack.m_41613_() <= 0) continue;
            UpgradeTarget.Targets itemTargets = targets.apply(stack);
            if (itemTargets == null || itemTargets.isEmpty()) continue;
            // Tracks types per item, so an item that lists the same upgrade type twice counts
            // once.
            Set<ResourceLocation> seen = new HashSet<>();
            for (UpgradeTarget target : itemTargets.targets()) {
                UpgradeType type = target.upgrade();
                if (!seen.add(type.id())) continue;
                int current = limits.getOrDefault(type.id(), 0);
                // limits holds the running total per type across slots. With a max of 4, slot A
                // holding 3 contributes 3, slot B holding 5 contributes 1, and later slots
                // contribute 0 and are skipped.
                int count = Math.min(stack.m_41613_(), Math.max(0, type.maxStackSize() - current));
                if (count <= 0) continue;
                limits.put(type.id(), current + count);
                Integer mergeIndex = mergedFixed.get(type.id());
                // A non-dynamic type adds to its first entry, keeping that entry's target and
                // custom data. Dynamic types get one entry per slot with that item's own NBT.
                if (!type.dynamic() && mergeIndex != null) {
                    UpgradeStack existing = result.get(mergeIndex);
                    result.set(mergeIndex, new UpgradeStack(existing.target(), existing.count() + count,
                            existing.customDataCopy()));
                } else {
                    if (!type.dynamic()) mergedFixed.put(type.id(), result.size());
                    result.add(new UpgradeStack(target, count, UpgradeItemNbt.read(stack)));
                }
            }
        }
        // An inventory with no counted upgrades returns the shared EMPTY bag, which of
        // short-circuits on.
        if (result.isEmpty()) return UpgradeStack.Bag.EMPTY;
        return new UpgradeStack.Bag(result);
    }
}
