/*
 * Recipe requirement that consumes gas from a machine's gas input hatches or produces gas into its
 * output hatches, either once or per tick. Each amount passes through RecipeModifiers and is
 * multiplied by parallelism() before GasIo counts or moves gas. canSatisfy and parallelLimit only
 * inspect the hatches, while reserve, apply and tick move gas. A chance below one makes apply and
 * tick roll the random source and skip the transfer on a miss.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RecipeModifiers;
import com.brinetec.modularmachinery.recipe.RequirementType;

import java.util.Locale;

import javax.annotation.Nullable;

import mekanism.api.chemical.gas.GasStack;

import net.minecraft.util.RandomSource;

public final class GasRequirement extends MachineRequirement {
    public static final String FAILURE_GAS_INPUT = "craftcheck.failure.gas.input";
    public static final String FAILURE_GAS_OUTPUT_SPACE = "craftcheck.failure.gas.output.space";

    /** Canonical copy holding the gas type only; {@code amount} is carried separately. */
    private final GasStack gas;
    private final int amount;
    private final float chance;

    public GasRequirement(IOType ioType, GasStack gas, int amount, float chance, boolean perTick) {
        super(ioType, perTick);
        // Keeps only the gas type, at amount 1; the next line clamps amount to at least 1, so the
        // base amount is never zero before modifiers are applied.
        this.gas = copyWithAmount(gas, 1L);
        this.amount = Math.max(1, amount);
        this.chance = chance;
    }

    private static GasStack copyWithAmount(GasStack stack, long amount) {
        return new GasStack(stack, amount);
    }

    @Override
    public RecipeModifier.Target modifierTarget() {
        return RecipeModifier.Target.ALL;
    }

    @Override
    public int sortingWeight() {
        return 100;
    }

    @Override
    public TankKind tankKind() {
        return TankKind.GAS;
    }

    @Override
    public RequirementType type() {
        return perTick() ? MekanismModule.TYPE_GAS_PER_TICK : MekanismModule.TYPE_GAS;
    }

    public GasStack gasType() {
        return copyWithAmount(gas, 1L);
    }

    /**
     * Builds a new stack from the type and amount on each call, so callers can change it without
     * affecting this requirement.
     */
    public GasStack gas() {
        return copyWithAmount(gas, amount);
    }

    public int amount() {
        return this.amount;
    }

    public float chance() {
        return this.chance;
    }

    /**
     * Modifiers may produce fractions; the result is floored and clamped at zero, so 2.7 becomes 2
     * and any negative result becomes 0.
     */
    public int modifiedAmount(RecipeModifiers modifiers) {
        double modified = modifiers.apply(this, this.amount, false);
        return (int) Math.max(0d, Math.floor(modified));
    }

    /**
     * Clamped into 0..1, so a modifier that pushes the chance to 1.3 gives certain success and one
     * that pushes it below 0 gives none.
     */
    public float modifiedChance(RecipeModifiers modifiers) {
        return (float) Math.max(0d, Math.min(1d, modifiers.apply(this, this.chance, true)));
    }

    @Override
    public boolean canSatisfy(HatchCollection ports) {
        return canSatisfy(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        // A total of zero or less, for example after a modifier scales the amount to 0, is
        // satisfied without checking any hatch.
        int total = modifiedAmount(modifiers) * parallelism();
        if (ioType() == IOType.INPUT) {
            return total <= 0 || GasIo.count(ports.gasInputs(), gas) >= total;
        }
        return total <= 0 || GasIo.canInsert(ports.gasOutputs(), gas, total);
    }

    @Nullable
    @Override
    public String startFailure(HatchCollection ports) {
        return ioType() == IOType.INPUT ? FAILURE_GAS_INPUT : FAILURE_GAS_OUTPUT_SPACE;
    }

    @Override
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        if (!isParallelizable()) {
            return 1;
        }
        // Input limits come from stored gas divided by the per-copy amount and output limits from
        // free space divided by it, both capped at ceiling. Example: 1000 stored, 300 per copy and
        // ceiling 8 give 3. A per-copy amount of 0 imposes no limit.
        int perCopy = modifiedAmount(modifiers);
        if (perCopy <= 0) {
            return ceiling;
        }
        if (ioType() == IOType.INPUT) {
            return Math.min(ceiling, GasIo.count(ports.gasInputs(), gas) / perCopy);
        }
        return Math.min(ceiling, GasIo.capacity(ports.gasOutputs(), gas) / perCopy);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return transfer(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random) {
        return transfer(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return transfer(ports, random, modifiers);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return transfer(ports, random, modifiers);
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        // multiplyExact throws ArithmeticException on overflow instead of wrapping; GasIo.insert
        // can also throw if its executed pass disagrees with its simulation.
        int total = Math.multiplyExact(modifiedAmount(modifiers), parallelism());
        return ioType() == IOType.INPUT
                ? GasIo.extract(ports.gasInputs(), gas, total)
                : GasIo.insert(ports.gasOutputs(), gas, total);
    }

    private boolean transfer(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        int total = modifiedAmount(modifiers) * parallelism();
        float decidedChance = modifiedChance(modifiers);
        // A missed roll counts as success with nothing moved. No roll is made at full chance or
        // when there is nothing to move.
        if (decidedChance < 1f && total > 0 && random.m_188501_() >= decidedChance) {
            return true;
        }
        if (total <= 0) {
            return true;
        }
        if (ioType() == IOType.INPUT) {
            return GasIo.extract(ports.gasInputs(), gas, total);
        }
        return GasIo.insert(ports.gasOutputs(), gas, total);
    }

    @Override
    public String describe() {
        String name = gas.getType().getTextComponent().getString();
        // Shows the unmodified chance as a rounded percentage, so 0.25 becomes " (25%)"; the
        // amount shown is also the unmodified one.
        String chanceText = chance < 1.0f ? String.format(Locale.ROOT, " (%.0f%%)", chance * 100.0f) : "";
        String perTickText = perTick() ? "/t" : "";
        return amount + " mB " + name + perTickText + chanceText;
    }
}
