/*
 * An input met by any one of several item alternatives, each with its own count; the count is
 * multiplied by the modifiers and the parallelism. The first alternative held in full is consumed.
 * A script-checker option (a ScriptHooks item checker key) narrows the stacks that count and are taken.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * An input-only, once-per-run item requirement that scans its alternatives in list order.
 * firstHeld picks the first entry whose matching items across the item inputs reach needed(), the
 * modified count times parallelism. canSatisfy, reserve and apply all rely on firstHeld, so an
 * earlier alternative wins even when a later one is also held. reserve extracts that entry's
 * items. apply checks availability before rolling the chance, so a missing input fails even when
 * the roll would have skipped consumption. parallelLimit keeps the best alternative.
 */
public final class IngredientArrayRequirement extends MachineRequirement {
    public static final String FAILURE_INPUT = "craftcheck.failure.item.input";

    private final List<IngredientArrayEntry> entries;
    private final float chance;
    @Nullable private final NbtPredicate nbt;

    public IngredientArrayRequirement(List<IngredientArrayEntry> entries, float chance, @Nullable NbtPredicate nbt) {
        super(IOType.INPUT, false);
        this.entries = List.copyOf(entries);
        this.chance = chance;
        this.nbt = nbt;
    }

    public int entryCount() {
        return entries.size();
    }

    public int entryAmount(int index) {
        return entries.get(index).amount();
    }

    public List<ItemStack> entryStacks(int index) {
        return entries.get(index).stacks();
    }

    public float chance() {
        return chance;
    }

    @Nullable
    public NbtPredicate nbt() {
        return nbt;
    }

    @Override
    public RequirementType type() {
        return RequirementTypes.INGREDIENT_ARRAY_INPUT;
    }

    private long needed(IngredientArrayEntry entry, RecipeModifiers modifiers) {
        double modified = modifiers.apply(this, entry.amount(), false);
        // For example, amount 2 with a ×1.5 modifier rounds to 3, and parallelism 4 makes 12. A
        // negative modified count becomes 0, and a needed count of 0 is met with no items held.
        return Math.max(0L, Math.round(modified)) * parallelism();
    }

    /** The entry's match, then the script checker (if any). */
    private Predicate<ItemStack> accepts(IngredientArrayEntry entry, HatchCollection ports) {
        return ItemRequirement.checked(this, ports, stack -> entry.matches(stack, nbt));
    }

    @Nullable
    private IngredientArrayEntry firstHeld(HatchCollection ports, RecipeModifiers modifiers) {
        List<IItemHandler> handlers = ports.itemInputs();
        for (IngredientArrayEntry entry : entries) {
            if (IngredientIo.count(handlers, accepts(entry, ports)) >= needed(entry, modifiers)) return entry;
        }
        return null;
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        return firstHeld(ports, modifiers) != null;
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        IngredientArrayEntry entry = firstHeld(ports, modifiers);
        if (entry == null) return false;
        long amount = needed(entry, modifiers);
        // IngredientIo.extract takes an int count. A larger need returns false without extracting
        // anything.
        return amount <= Integer.MAX_VALUE && IngredientIo.extract(ports.itemInputs(), accepts(entry, ports), (int) amount);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return apply(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        // The modified chance is clamped into 0..1, so a modifier that pushes 0.8 up to 1.3 gives
        // 1.
        float modifiedChance = (float) Math.max(0.0, Math.min(1.0, modifiers.apply(this, chance, true)));
        if (firstHeld(ports, modifiers) == null) return false;
        // When the draw fails, the method returns true with nothing taken, so the requirement
        // counts as met.
        if (modifiedChance < 1.0f && random.m_188501_() >= modifiedChance) return true;
        // reserve calls firstHeld again, so it chooses the same first held alternative and
        // extracts its items.
        return reserve(ports, modifiers);
    }

    @Override
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        // Without parallelization the limit is all or nothing: ceiling when one run's worth is
        // held, 0 otherwise.
        if (!isParallelizable()) return canSatisfy(ports, modifiers) ? ceiling : 0;
        int best = 0;
        List<IItemHandler> handlers = ports.itemInputs();
        for (IngredientArrayEntry entry : entries) {
            long perCopy = Math.max(0L, Math.round(modifiers.apply(this, entry.amount(), false)));
            // An entry that needs no items per copy never limits parallelism, so ceiling is
            // returned at once.
            if (perCopy == 0) return ceiling;
            // Per-copy counts here leave out parallelism, and the best alternative decides the
            // result. With A needing 4 and 10 held (2 copies) and B needing 1 and 5 held (5
            // copies), the result is 5, capped by ceiling.
            best = (int) Math.max(best, Math.min(ceiling, IngredientIo.count(handlers, accepts(entry, ports)) / perCopy));
        }
        return best;
    }

    @Override
    public String startFailure(HatchCollection ports) {
        return FAILURE_INPUT;
    }

    @Override
    public String describe() {
        List<String> ids = new ArrayList<>(entries.size());
        // Tag ids are stored without #, so the text reads like "one of [2x minecraft:coal, 1x
        // minecraft:logs]".
        for (IngredientArrayEntry entry : entries) ids.add(entry.amount() + "x " + entry.itemId());
        return "one of " + ids;
    }
}
