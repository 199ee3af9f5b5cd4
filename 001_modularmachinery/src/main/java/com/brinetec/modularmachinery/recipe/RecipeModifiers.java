/*
 * An ordered, immutable set of recipe modifiers applied together: every matching ADD is summed onto
 * the value first, then every matching MULTIPLY scales the sum. Example: 10 with +2 and x1.5 gives
 * (10 + 2) * 1.5 = 18.
 */
package com.brinetec.modularmachinery.recipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RecipeModifiers {
    public static final RecipeModifiers EMPTY = new RecipeModifiers(List.of());

    private final List<RecipeModifier> modifiers;

    private RecipeModifiers(List<RecipeModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public static RecipeModifiers of(List<RecipeModifier> modifiers) {
        return modifiers == null || modifiers.isEmpty() ? EMPTY : new RecipeModifiers(List.copyOf(modifiers));
    }

    public List<RecipeModifier> modifiers() {
        return modifiers;
    }

    public boolean isEmpty() {
        return modifiers.isEmpty();
    }

    /** This set followed by another; EMPTY on either side returns the other unchanged. */
    public RecipeModifiers andThen(RecipeModifiers next) {
        if (next == null || next.modifiers.isEmpty()) return this;
        if (modifiers.isEmpty()) return next;
        List<RecipeModifier> all = new ArrayList<>(modifiers);
        all.addAll(next.modifiers);
        return new RecipeModifiers(List.copyOf(all));
    }

    /** The value after every modifier of this target and direction; chance picks the chance modifiers. */
    public double apply(RecipeModifier.Target target, IOType io, double value, boolean chance) {
        if (modifiers.isEmpty()) return value;
        double add = 0.0;
        double multiply = 1.0;
        for (RecipeModifier modifier : modifiers) {
            if (!modifier.appliesTo(target, io, chance)) continue;
            if (modifier.operation() == RecipeModifier.Operation.ADD) add += modifier.value();
            else multiply *= modifier.value();
        }
        return (value + add) * multiply;
    }

    /** As above, for the requirement's own modifier target and direction. */
    public double apply(MachineRequirement requirement, double value, boolean chance) {
        return apply(requirement.modifierTarget(), requirement.ioType(), value, chance);
    }

    /** The recipe time after every DURATION modifier. */
    public double applyDuration(double ticks) {
        return apply(RecipeModifier.Target.DURATION, IOType.INPUT, ticks, false);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (RecipeModifier modifier : modifiers) list.add(modifier.save());
        return list;
    }

    /** Reads what save wrote; entries that are not compounds are skipped. */
    public static RecipeModifiers load(ListTag list) {
        List<RecipeModifier> loaded = new ArrayList<>();
        for (Tag tag : list) {
            if (tag instanceof CompoundTag compound) loaded.add(RecipeModifier.load(compound));
        }
        return of(loaded);
    }

    @Override
    public String toString() {
        return "RecipeModifiers" + modifiers;
    }
}
