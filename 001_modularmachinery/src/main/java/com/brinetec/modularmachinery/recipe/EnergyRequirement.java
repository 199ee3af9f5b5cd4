/*
 * Energy drawn from the energy inputs or pushed into the energy outputs on every processing tick.
 * The per-tick rate is scaled by the ENERGY modifiers and multiplied by parallelism().
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.energy.EnergyAccess;
import com.brinetec.modularmachinery.machine.HatchCollection;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * Computes one per-tick energy amount and moves it through the energy storages that ioType
 * selects. total() bakes the modifier-scaled rate and multiplies it by parallelism, capping at
 * Long.MAX_VALUE instead of overflowing. movable() simulates drawing or filling across the
 * storages in list order. move() runs that simulation first and executes only when enough is
 * available, so a shortfall found by simulation moves nothing. reserve, apply and tick all call
 * move, so each call moves energy again. parallelLimit divides what the storages could move by the
 * per-copy rate.
 */
public final class EnergyRequirement extends MachineRequirement {
    public static final String FAILURE_INPUT = "craftcheck.failure.energy.input";
    public static final String FAILURE_OUTPUT_SPACE = "craftcheck.failure.energy.output.space";

    private final long energyPerTick;

    public EnergyRequirement(IOType ioType, long energyPerTick) {
        super(ioType, true);
        // A negative rate is clamped to 0. A zero rate makes total() 0, so canSatisfy is true and
        // move returns true without touching any storage.
        this.energyPerTick = Math.max(0L, energyPerTick);
    }

    public long energyPerTick() {
        return energyPerTick;
    }

    /** The per-tick rate after the modifiers, rounded; 0 or less means no energy. */
    public long bakedEnergyPerTick(RecipeModifiers modifiers) {
        double value = modifiers.apply(RecipeModifier.Target.ENERGY, ioType(), energyPerTick, false);
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Modified energy per tick is not finite");
        }
        // A non-finite result has already been rejected above. Any value from Long.MAX_VALUE up
        // gives Long.MAX_VALUE; otherwise 150.4 rounds to 150 and 150.5 to 151.
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(value);
    }

    @Override
    public RequirementType type() {
        return RequirementTypes.ENERGY;
    }

    private long total(RecipeModifiers modifiers) {
        long perCopy = Math.max(0L, bakedEnergyPerTick(modifiers));
        long copies = parallelism();
        // This is a saturating multiply, and copies must not be 0 because it is the divisor. With
        // 1000 per copy and parallelism 4 the result is 4000. If perCopy exceeds Long.MAX_VALUE /
        // copies, the total becomes Long.MAX_VALUE.
        return perCopy > Long.MAX_VALUE / copies ? Long.MAX_VALUE : perCopy * copies;
    }

    private long movable(List<IEnergyStorage> storages, long wanted) {
        long moved = 0;
        for (IEnergyStorage storage : storages) {
            // Each storage is asked only for what is still missing. With 500 wanted and 300 from
            // the first storage, the second is asked for 200. The loop stops as soon as the sum
            // reaches wanted.
            if (moved >= wanted) break;
            moved += ioType() == IOType.INPUT
                    ? EnergyAccess.extract(storage, wanted - moved, true)
                    : EnergyAccess.receive(storage, wanted - moved, true);
        }
        return moved;
    }

    private List<IEnergyStorage> storages(HatchCollection ports) {
        return ioType() == IOType.INPUT ? ports.energyInputs() : ports.energyOutputs();
    }

    @Override
    public boolean canSatisfy(HatchCollection ports) {
        return canSatisfy(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        long wanted = total(modifiers);
        return wanted <= 0 || movable(storages(ports), wanted) >= wanted;
    }

    private boolean move(HatchCollection ports, RecipeModifiers modifiers) {
        long wanted = total(modifiers);
        if (wanted <= 0) return true;
        List<IEnergyStorage> storages = storages(ports);
        // This simulated check runs before any executing call, so a shortfall returns false with
        // nothing drawn or filled.
        if (movable(storages, wanted) < wanted) return false;
        long moved = 0;
        for (IEnergyStorage storage : storages) {
            if (moved >= wanted) break;
            moved += ioType() == IOType.INPUT
                    ? EnergyAccess.extract(storage, wanted - moved, false)
                    : EnergyAccess.receive(storage, wanted - moved, false);
        }
        // The executing pass repeats the simulated one, and its own sum decides the result.
        return moved >= wanted;
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        return move(ports, modifiers);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return move(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return move(ports, modifiers);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random) {
        return move(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return move(ports, modifiers);
    }

    @Override
    public int parallelLimit(HatchCollection ports, RecipeModifiers modifiers, int ceiling) {
        long perCopy = Math.max(0L, bakedEnergyPerTick(modifiers));
        if (!isParallelizable() || perCopy == 0) return super.parallelLimit(ports, modifiers, ceiling);
        // Passing Long.MAX_VALUE sums everything the storages could move, and that sum is divided
        // by the per-copy rate. For example, 10,000 FE with 1,500 per copy allows 6 copies, capped
        // at ceiling. A zero rate or a non-parallelizable requirement uses the superclass rule
        // instead.
        return (int) Math.min(ceiling, movable(storages(ports), Long.MAX_VALUE) / perCopy);
    }

    @Override
    public String startFailure(HatchCollection ports) {
        return ioType() == IOType.INPUT ? FAILURE_INPUT : FAILURE_OUTPUT_SPACE;
    }

    @Override
    public String describe() {
        return energyPerTick + " FE/t";
    }
}
