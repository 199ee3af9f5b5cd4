/*
 * A fluid taken from the input tanks or put into the output tanks, once per run or (perTick) on
 * every processing tick. The amount is scaled by the modifiers and multiplied by parallelism().
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.machine.HatchCollection;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.RandomSource;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Moves a fixed amount of one fluid type through the fluid hatches that ioType selects.
 * canSatisfy, reserve and apply all compute the total with scaled(amount, modifiers). available()
 * or room() then simulate across the handlers, and move() executes only after that simulation
 * shows enough. apply first rolls the modified chance and counts a failed roll as success without
 * moving anything. tick delegates to apply, so every tick call rolls the chance again.
 */
public final class FluidRequirement extends MachineRequirement {
    public static final String FAILURE_INPUT = "craftcheck.failure.fluid.input";
    public static final String FAILURE_OUTPUT_SPACE = "craftcheck.failure.fluid.output.space";

    /** The fluid at amount 1; only its type matters. */
    private final FluidStack fluid;
    private final int amount;
    private final float chance;

    public FluidRequirement(IOType ioType, FluidStack fluid, int amount, float chance, boolean perTick) {
        super(ioType, perTick);
        // A new stack at amount 1 is kept, so the caller's stack is not held and the quantity
        // lives only in amount.
        this.fluid = new FluidStack(fluid, 1);
        // A negative amount becomes 0. That makes every check and move succeed without touching a
        // tank.
        this.amount = Math.max(0, amount);
        this.chance = chance;
    }

    /** A copy of the fluid at amount 1. */
    public FluidStack fluidType() {
        return fluid.copy();
    }

    public int amount() {
        return amount;
    }

    public float chance() {
        return chance;
    }

    public boolean isTickPhase() {
        return perTick();
    }

    @Override
    public RequirementType type() {
        return RequirementTypes.FLUID;
    }

    @Override
    public TankKind tankKind() {
        return TankKind.FLUID;
    }

    @Override
    public boolean canSatisfy(HatchCollection ports) {
        return canSatisfy(ports, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean canSatisfy(HatchCollection ports, RecipeModifiers modifiers) {
        long total = scaled(amount, modifiers);
        if (total <= 0) return true;
        // A FluidStack amount is an int, so a total above Integer.MAX_VALUE is reported as
        // unsatisfiable rather than truncated.
        if (total > Integer.MAX_VALUE) return false;
        return ioType() == IOType.INPUT
                ? available(ports.fluidInputs()) >= total
                : room(ports.fluidOutputs(), (int) total) >= total;
    }

    private long available(List<IFluidHandler> handlers) {
        long total = 0;
        for (IFluidHandler handler : handlers) {
            // Each handler is asked in simulation to drain as much of this fluid as it can. Every
            // handler is asked, with no early stop, and the amounts are added into a long.
            total += handler.drain(new FluidStack(fluid, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE).getAmount();
        }
        return total;
    }

    private long room(List<IFluidHandler> handlers, int wanted) {
        long total = 0;
        for (IFluidHandler handler : handlers) {
            total += handler.fill(new FluidStack(fluid, wanted), IFluidHandler.FluidAction.SIMULATE);
            // Each handler is simulated for the full wanted amount, not the remainder, so the sum
            // can overshoot. With 1000 wanted, a tank taking 600 and then one taking 1000 give
            // 1600. The loop stops there, which still passes the >= test.
            if (total >= wanted) break;
        }
        return total;
    }

    private boolean move(HatchCollection ports, long total) {
        if (total <= 0) return true;
        if (total > Integer.MAX_VALUE) return false;
        int remaining = (int) total;
        if (ioType() == IOType.INPUT) {
            // This simulated check comes first, so a shortfall returns false before any fluid is
            // drained.
            if (available(ports.fluidInputs()) < remaining) return false;
            for (IFluidHandler handler : ports.fluidInputs()) {
                if (remaining <= 0) break;
                // Each drain asks only for what remains. With 1000 needed and 400 taken from the
                // first tank, the next tank is asked for 600.
                remaining -= handler.drain(new FluidStack(fluid, remaining), IFluidHandler.FluidAction.EXECUTE).getAmount();
            }
        } else {
            if (room(ports.fluidOutputs(), remaining) < remaining) return false;
            for (IFluidHandler handler : ports.fluidOutputs()) {
                if (remaining <= 0) break;
                // Output works the same way: the next tank is offered only the fluid the previous
                // ones refused.
                remaining -= handler.fill(new FluidStack(fluid, remaining), IFluidHandler.FluidAction.EXECUTE);
            }
        }
        return remaining <= 0;
    }

    @Override
    public boolean reserve(HatchCollection ports, RecipeModifiers modifiers) {
        return move(ports, scaled(amount, modifiers));
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random) {
        return apply(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean apply(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        // A failed roll returns true with no fluid moved, so the requirement counts as met for
        // that call.
        if (!roll(random, modifiedChance(chance, modifiers))) return true;
        return move(ports, scaled(amount, modifiers));
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random) {
        return tick(ports, random, RecipeModifiers.EMPTY);
    }

    @Override
    public boolean tick(HatchCollection ports, RandomSource random, RecipeModifiers modifiers) {
        return apply(ports, random, modifiers);
    }

    @Override
    public String startFailure(HatchCollection ports) {
        return ioType() == IOType.INPUT ? FAILURE_INPUT : FAILURE_OUTPUT_SPACE;
    }

    @Override
    public String describe() {
        // A chance below 1 is shown as a whole percent, so 0.25 gives " (25%)". A per-tick
        // requirement of 1000 then reads "1000 mB <fluid name>/t (25%)".
        String chanceText = chance < 1.0f ? String.format(Locale.ROOT, " (%.0f%%)", chance * 100.0f) : "";
        return amount + " mB " + fluid.getDisplayName().getString() + (perTick() ? "/t" : "") + chanceText;
    }
}
