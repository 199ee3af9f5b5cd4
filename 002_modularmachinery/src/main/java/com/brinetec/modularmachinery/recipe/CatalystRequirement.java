package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.items.IItemHandler;

/**
 * Some items a machine may hold while running a recipe, one of several alternatives, with a chance
 * of being consumed per run. A missing catalyst never blocks the recipe; {@link #canSatisfy} is
 * always {@code true}.
 */
public final class CatalystRequirement extends MachineRequirement {

    private final List<IngredientArrayEntry> entries;
    private final float chance;
    /** The item NBT every entry must match, or {@code null} for "any". */
    @Nullable private final NbtPredicate nbt;
    private final List<RecipeModifier> modifiers;
    private final List<String> tooltips;

    /**
     * Package-private; built by {@link CatalystParser}.
     */
    CatalystRequirement(List<IngredientArrayEntry> entries, float chance, @Nullable NbtPredicate nbt,
                        List<RecipeModifier> modifiers, List<String> tooltips) {
        // A catalyst is always an input, whatever the parser was given.
        super(IOType.INPUT, false);
        // Copied so the requirement cannot change after construction.
        this.entries = List.copyOf(entries);
        this.chance = chance;
        this.nbt = nbt;
        this.modifiers = List.copyOf(modifiers);
        this.tooltips = List.copyOf(tooltips);
        // A catalyst does not limit parallel runs.
        setParallelizeUnaffected(true);
    }

    // --- presentation, by entry ------------------------------------------------------------------

    /** Number of accepted alternatives. */
    public int entryCount() {
        return entries.size();
    }

    /** The item count of one alternative. */
    public int entryAmount(int index) {
        return entries.get(index).amount();
    }

    /** The registry id of one alternative. */
    public String entryItemId(int index) {
        return entries.get(index).itemId();
    }

    /** {@code true} when {@code entryItemId} is a tag rather than an item. */
    public boolean entryIsTag(int index) {
        return entries.get(index).isTag();
    }

    /** Every accepted item of one alternative. */
    public List<ItemStack> entryStacks(int index) {
        return List.of(entries.get(index).ingredient().m_43908_());
    }

    /**
     * Every accepted item of every alternative as one flat list, each stack sized to its entry's
     * amount and carrying the required NBT, if any. Alternatives are never merged.
     */
    public List<ItemStack> entryStacksFlat() {
        // Converted once, then copied per stack so no two returned stacks share a tag.
        CompoundTag tag = nbt == null ? null : nbt.toTag();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            int amount = entryAmount(i);
            for (ItemStack stack : entryStacks(i)) {
                // Copied so resizing never touches the ingredient's own stacks.
                ItemStack copy = stack.m_41777_();
                copy.m_41764_(amount);
                if (tag != null) copy.m_41751_(tag.m_6426_());
                out.add(copy);
            }
        }
        return out;
    }

    Ingredient entryIngredient(int index) {
        return entries.get(index).ingredient();
    }

    /** The chance of being consumed per run. */
    public float chance() {
        return chance;
    }

    /** The item NBT every entry must match, or {@code null} for "any". */
    @Nullable
    public NbtPredicate nbt() {
        return nbt;
    }

    /** The recipe modifiers attached to the catalyst. */
    public List<RecipeModifier> modifiers() {
        return modifiers;
    }

    /** The display texts attached to the catalyst. */
    public List<String> tooltips() {
        return tooltips;
    }

    // --- MachineRequirement ----------------------------------------------------------------------

    @Override
    public RecipeModifier.Target modifierTarget() {
        return RecipeModifier.Target.ITEM;
    }

    @Override
    public RequirementType type() {
        return Holder.TYPE;
    }

    public boolean hasCatalyst(HatchCollection ports) {
        List<IItemHandler> handlers = ports.itemInputs();
        for (IngredientArrayEntry entry : entries) {
            // Alternatives are checked one at a time and never summed. Needing 4 of A or 2 of B
            // while holding 3 A and 1 B gives false.
            if (entry.availableIn(handlers, nbt) >= entry.amount()) {
                return true;
            }
        }
        return false;
    }

    /** Always, even with nothing held. */
    @Override
    public boolean canSatisfy(HatchCollection ports) {
        return true;
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        // Missing catalyst means the run goes ahead with nothing consumed.
        if (!hasCatalyst(ports)) return true;
        // At a chance of 1 or more no value is drawn and the catalyst is always consumed.
        // Otherwise a draw at or above the chance skips consumption, so 0.25 consumes only on
        // draws below 0.25.
        if (chance < 1.0f && random.m_188501_() >= chance) return true;
        return reserve(ports, RecipeModifiers.EMPTY);
    }

    /**
     * Consumes the first held alternative; with no catalyst held there is nothing to take and the
     * reservation succeeds. Modifiers play no part.
     */
    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        if (!hasCatalyst(ports)) return true;
        return reserveRequired(ports);
    }

    public boolean reserveRequired(HatchCollection ports) {
        List<IItemHandler> handlers = ports.itemInputs();
        for (IngredientArrayEntry entry : entries) {
            int amount = entry.amount();
            // Only the first alternative held in full is extracted; if that extraction fails,
            // later alternatives are not tried.
            if (entry.availableIn(handlers, nbt) < amount) continue;
            return IngredientIo.extract(handlers, s -> entry.matches(s, nbt), amount);
        }
        // Reached only when no alternative is held in full.
        return false;
    }

    /** Like {@link #apply}, but fails when no catalyst is held. */
    public boolean applyRequired(HatchCollection ports, RandomSource random) {
        // Unlike apply(), a missing catalyst fails here. A held catalyst that loses the chance
        // roll still succeeds without consuming anything.
        if (!hasCatalyst(ports)) {
            return false;
        }
        if (chance < 1.0f && random.m_188501_() >= chance) {
            return true;
        }
        return reserveRequired(ports);
    }

    @Override
    public String describe() {
        List<String> ids = new ArrayList<>(entries.size());
        for (IngredientArrayEntry entry : entries) {
            // Gives for example "catalyst [2x minecraft:coal, 1x minecraft:charcoal]".
            ids.add(entry.amount() + "x " + entry.itemId());
        }
        return "catalyst " + ids + (modifiers.isEmpty() ? "" : " (+" + modifiers.size() + " modifiers)");
    }

    /** {@code type()}'s singleton, initialized when first asked. */
    private static final class Holder {

        private static final RequirementType TYPE = RequirementTypes.CATALYST;
    }
}
