/*
 * An item input (an ingredient, an optional NBT condition, a fixed count) or an item output (a
 * stack and a count between minAmount and maxAmount, drawn per run). Both have a chance; a lost
 * roll moves nothing and still succeeds. An output is checked for room at its maximum count.
 * A script-checker option (a ScriptHooks item checker key) narrows the input stacks that count;
 * script-modifiers (keys, applied in order) change the stack an output produces, and a failing
 * modifier fails the output.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.script.MachineControllerAccess;
import com.brinetec.modularmachinery.script.ScriptHooks;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Every check and move goes through IngredientIo. canSatisfy only looks: an input counts matching
 * stacks in the input hatches, and an output simulates inserting the produced stack at its scaled
 * maximum count. reserve moves the scaled minimum with no roll. apply rolls the chance, draws a
 * count, then moves that many. The script checker and the script modifiers are read from
 * scriptOptions on each call, and each call looks up the controller from the ports it is given.
 */
public final class ItemRequirement extends MachineRequirement {
    public static final String FAILURE_INPUT = "craftcheck.failure.item.input";
    public static final String FAILURE_OUTPUT_SPACE = "craftcheck.failure.item.output.space";

    @Nullable private final Ingredient ingredient;
    @Nullable private final NbtPredicate nbt;
    private final ItemStack outputStack;
    private final int minAmount;
    private final int maxAmount;
    private final float chance;
    @Nullable private final CompoundTag displayTag;

    private ItemRequirement(IOType ioType, @Nullable Ingredient ingredient, @Nullable NbtPredicate nbt,
                            ItemStack outputStack, int minAmount, int maxAmount, float chance,
                            @Nullable CompoundTag displayTag) {
        super(ioType, false);
        this.ingredient = ingredient;
        this.nbt = nbt;
        this.outputStack = outputStack;
        // Negative counts clamp to 0 and maxAmount is raised to at least minAmount, so
        // output(stack, 5, 2, chance) becomes a fixed 5.
        this.minAmount = Math.max(0, minAmount);
        this.maxAmount = Math.max(this.minAmount, maxAmount);
        this.chance = chance;
        this.displayTag = displayTag == null ? null : displayTag.m_6426_();
    }

    public static ItemRequirement input(Ingredient ingredient, int amount) {
        return input(ingredient, amount, null, null, 1.0f);
    }

    public static ItemRequirement input(Ingredient ingredient, int amount, @Nullable NbtPredicate nbt,
                                        @Nullable CompoundTag displayTag, float chance) {
        // An input has no output stack, and its range collapses to the one amount it was given.
        return new ItemRequirement(IOType.INPUT, ingredient, nbt, ItemStack.f_41583_, amount, amount, chance, displayTag);
    }

    public static ItemRequirement output(ItemStack stack, int minAmount, int maxAmount, float chance) {
        return output(stack, minAmount, maxAmount, chance, null);
    }

    public static ItemRequirement output(ItemStack stack, int minAmount, int maxAmount, float chance,
                                         @Nullable CompoundTag displayTag) {
        // Only the item is kept here; the count is set each time produced builds the stack for a
        // run.
        return new ItemRequirement(IOType.OUTPUT, null, null, stack.m_255036_(1), minAmount, maxAmount, chance, displayTag);
    }

    /** A fresh requirement with the same definition; the shared fields are not copied. */
    public ItemRequirement definitionCopy() {
        return new ItemRequirement(ioType(), ingredient, nbt, outputStack.m_41777_(), minAmount, maxAmount, chance, displayTag);
    }

    @Nullable
    public Ingredient ingredient() {
        return ingredient;
    }

    @Nullable
    public NbtPredicate nbt() {
        return nbt;
    }

    /** The output stack at count 1, as a copy; empty for an input. */
    public ItemStack outputStack() {
        return outputStack.m_41777_();
    }

    /**
     * This is the low end of the range, which for an input is also the high end.
     */
    public int amount() {
        return minAmount;
    }

    public int minAmount() {
        return minAmount;
    }

    public int maxAmount() {
        return maxAmount;
    }

    public float chance() {
        return chance;
    }

    @Nullable
    public CompoundTag displayTag() {
        return displayTag == null ? null : displayTag.m_6426_();
    }

    @Override
    public RequirementType type() {
        return RequirementTypes.ITEM;
    }

    private boolean matches(ItemStack stack) {
        // With a null ingredient, as on an output, nothing matches, so an output never counts or
        // takes input stacks.
        return ingredient != null && !stack.m_41619_() && ingredient.test(stack) && (nbt == null || nbt.matches(stack));
    }

    private Predicate<ItemStack> accepts(HatchCollection ports) {
        return checked(this, ports, this::matches);
    }

    /** test, then the requirement's script checker (if any) with the controller the ports belong to. */
    static Predicate<ItemStack> checked(MachineRequirement requirement, HatchCollection ports, Predicate<ItemStack> test) {
        JsonElement key = requirement.scriptOptions().get("script-checker");
        // Without a checker key, test is returned unchanged and no controller lookup happens.
        if (key == null) return test;
        MachineControllerAccess machine = MachineControllerAccess.from(ports);
        // The checker runs only on stacks that already pass test, and the key is read as a string
        // only at that point.
        return stack -> test.test(stack) && ScriptHooks.checkItem(key.getAsString(), machine, stack);
    }

    /** The output stack at count, through every script modifier in order; null when one fails. */
    @Nullable
    private ItemStack produced(HatchCollection ports, int count) {
        ItemStack stack = outputStack.m_255036_(count);
        JsonElement keys = scriptOptions().get("script-modifiers");
        if (keys == null) return stack;
        // A single key that is not in an array is wrapped in a one-element array, so "a" and ["a"]
        // behave the same.
        JsonArray list = keys.isJsonArray() ? keys.getAsJsonArray() : new JsonArray();
        if (!keys.isJsonArray()) list.add(keys);
        MachineControllerAccess machine = MachineControllerAccess.from(ports);
        // The loop stops at the first null, so later modifiers never see a failed stack and null
        // is returned.
        for (int i = 0; i < list.size() && stack != null; i++) stack = ScriptHooks.modifyItem(list.get(i).getAsString(), machine, stack);
        return stack;
    }

    @Override
    public boolean canSatisfy(HatchCollection ports) {
        return canSatisfy(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        if (ioType() == IOType.INPUT) {
            long needed = scaled(minAmount, modifiers);
            // A count scaled to 0 or below needs nothing, so it passes without counting any
            // stacks.
            return needed <= 0 || IngredientIo.count(ports.itemInputs(), accepts(ports)) >= needed;
        }
        // Room is checked at the scaled maxAmount, the largest count apply can draw.
        return hasRoom(ports, scaled(maxAmount, modifiers));
    }

    private boolean hasRoom(HatchCollection ports, long count) {
        if (count <= 0 || outputStack.m_41619_()) return true;
        // A scaled count beyond int range cannot be built as one stack, so it counts as no room.
        if (count > Integer.MAX_VALUE) return false;
        ItemStack stack = produced(ports, (int) count);
        return stack != null && IngredientIo.insert(ports.itemOutputs(), stack, true) == 0;
    }

    private boolean move(HatchCollection ports, long count) {
        if (count <= 0) return true;
        if (count > Integer.MAX_VALUE) return false;
        if (ioType() == IOType.INPUT) {
            return IngredientIo.extract(ports.itemInputs(), accepts(ports), (int) count);
        }
        if (outputStack.m_41619_()) return true;
        ItemStack stack = produced(ports, (int) count);
        // The simulated insert runs first, so a partial fit changes nothing; only a full fit leads
        // to the real insert.
        return stack != null && IngredientIo.insert(ports.itemOutputs(), stack, true) == 0
                && IngredientIo.insert(ports.itemOutputs(), stack, false) == 0;
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        // Unlike apply, reserve makes no chance roll and uses the minimum count.
        return move(ports, scaled(minAmount, modifiers));
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return apply(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        // A lost roll skips the move but returns true, so a missed chance never fails the step.
        if (!roll(random, modifiedChance(chance, modifiers))) return true;
        // nextInt with bound maxAmount - minAmount + 1 adds 0 to maxAmount - minAmount, so a 2-5
        // range yields 2 plus 0..3, both ends included.
        int base = minAmount == maxAmount ? minAmount : minAmount + random.m_188503_(maxAmount - minAmount + 1);
        return move(ports, scaled(base, modifiers));
    }

    @Override
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        if (ioType() == IOType.INPUT && isParallelizable()) {
            // perCopy is the modified minimum, rounded. For example, 10 matching items at 3 per
            // copy with a ceiling of 8 allow 10 / 3 = 3 copies.
            long perCopy = Math.max(0L, Math.round(modifiers.apply(this, minAmount, false)));
            // A copy that needs no items leaves the ceiling as it is and also avoids dividing by
            // zero.
            if (perCopy == 0) return ceiling;
            return (int) Math.min(ceiling, IngredientIo.count(ports.itemInputs(), accepts(ports)) / perCopy);
        }
        // Outputs, and inputs that are not parallelizable, fall back to the base class's limit.
        return super.parallelLimit(ports, modifiers, ceiling);
    }

    @Override
    public String startFailure(HatchCollection ports) {
        // The key depends only on direction, so an input rejected by its NBT condition or its
        // script checker still reports the plain input failure.
        return ioType() == IOType.INPUT ? FAILURE_INPUT : FAILURE_OUTPUT_SPACE;
    }

    @Override
    public String describe() {
        String count = minAmount == maxAmount ? String.valueOf(minAmount) : minAmount + "-" + maxAmount;
        String what = ioType() == IOType.INPUT
                ? (ingredient == null ? "?" : LegacyIngredients.firstStack(ingredient).m_41786_().getString())
                : outputStack.m_41786_().getString();
        // Locale.ROOT keeps the percent the same on every system; a chance of 0.25 prints as "
        // (25%)".
        return count + "x " + what + (chance < 1.0f ? String.format(java.util.Locale.ROOT, " (%.0f%%)", chance * 100.0f) : "");
    }
}
