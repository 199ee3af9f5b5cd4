package com.brinetec.modularmachinery.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;

/**
 * Tick logic for a ME fluid bus, kept separate from the Forge holders and
 * the AE2 storage. The input side follows each marked fluid's configured
 * target volume and returns any unmarked fluid to the network; the output
 * side sends everything held to the network. A mark is a fluid stack: its fluid
 * and NBT name what it keeps, its amount the target volume.
 */
public final class MeFluidBusLogic {

    /** The slice of the ME network the bus needs. */
    public interface Storage {

        /** Inserts as much as the network accepts and returns the accepted volume. */
        int insert(FluidStack stack);

        /** Extracts up to {@code amount} of the prototype's fluid (and NBT) and returns the moved volume. */
        int extract(FluidStack prototype, int amount);
    }

    private MeFluidBusLogic() {
    }

    /**
     * Pulls toward each marked fluid's target volume and returns anything
     * held that is not in the selection to the network.
     */
    public static boolean tickInput(
            MeFluidTanks tanks, FluidStack[] selection, Storage storage,
            int[] failures, boolean ambientFlush) {
        boolean moved = false;
        // A fluid named by several marks is handled once, at its first mark, so its backoff
        // counter lives at that mark's index.
        List<FluidStack> done = new ArrayList<>();

        // Every mark is ticked, whatever the tank count: the tanks are pooled, not one per mark.
        for (int i = 0; i < selection.length; i++) {
            FluidStack fluid = selection[i];
            if (fluid == null || fluid.isEmpty() || done.stream().anyMatch(fluid::isFluidEqual)) {
                continue;
            }
            done.add(fluid);
            // Re-arm a backed-off mark only on the ambient flush; the
            // ordinary pass must not clear the adaptive backoff.
            if (ambientFlush && i < failures.length) {
                failures[i] = 0;
            }
            // A mark with a recorded failure stays idle on ordinary passes until the next ambient
            // flush resets it.
            if (!ambientFlush && i < failures.length && failures[i] > 0) {
                continue;
            }

            // The target is the sum over every mark naming this fluid.
            long rawTarget = 0;
            for (FluidStack mark : selection) {
                if (mark != null && mark.isFluidEqual(fluid)) {
                    rawTarget += mark.getAmount();
                }
            }
            // Capped at the total tank capacity.
            int target = (int) Math.min(Math.max(0, rawTarget), tanks.totalCapacity());
            int held = held(tanks, fluid);

            if (held < target) {
                int missing = target - held;
                // Only what the tanks will take is pulled, so nothing is
                // extracted and dropped.
                int room = 0;
                // Each tank is simulated with only the still-unplaced volume, and tanks holding
                // another fluid report 0, so room never goes past missing by more than the last
                // fill.
                for (int j = 0; j < tanks.tankCount(); j++) {
                    room += tanks.tank(j).fill(
                            new FluidStack(fluid, missing - room), IFluidHandler.FluidAction.SIMULATE);
                    if (room >= missing) {
                        break;
                    }
                }
                // The pour below is given only the volume the simulated fill found room for.
                int pulled = extract(storage, fluid, Math.min(missing, room));
                if (pulled > 0) {
                    pour(tanks, fluid, pulled);
                    moved = true;
                }
                // Any shortfall counts as a failure, even when the tanks had no room and nothing
                // was requested.
                if (pulled < missing && i < failures.length) {
                    failures[i]++;
                }
            } else if (held > target) {
                int surplus = held - target;
                int returned = pushBack(tanks, storage, fluid, surplus);
                if (returned > 0) {
                    moved = true;
                }
                if (returned < surplus && i < failures.length) {
                    failures[i]++;
                }
            }
        }

        // pushUnmarked is evaluated before moved, so it runs every tick; swapping the operands
        // would skip it whenever a mark moved fluid.
        return pushUnmarked(tanks, storage, selection) || moved;
    }

    /** Sends every tank with volume to the network and empties it. */
    public static boolean tickOutput(MeFluidTanks tanks, Storage storage, int[] failures, boolean ambientFlush) {
        boolean moved = false;
        for (int i = 0; i < tanks.tankCount(); i++) {
            // A tank with a recorded failure is skipped until an ambient flush clears the counter.
            if (!ambientFlush && i < failures.length && failures[i] > 0) {
                continue;
            }
            if (ambientFlush && i < failures.length) {
                failures[i] = 0;
            }
            FluidTank tank = tanks.tank(i);
            FluidStack content = tank.getFluid();
            if (content.isEmpty()) {
                continue;
            }
            int sent = insert(storage, content);
            if (sent > 0) {
                tank.drain(sent, IFluidHandler.FluidAction.EXECUTE);
                moved = true;
            }
            // Anything still left in the tank after the insert counts as a failure, even if part
            // of it was sent.
            if (!tank.getFluid().isEmpty() && i < failures.length) {
                failures[i]++;
            }
        }
        return moved;
    }

    /**
     * Sums the fluid across all tanks, not just the one at the mark's index.
     */
    private static int held(MeFluidTanks tanks, FluidStack fluid) {
        int held = 0;
        for (int i = 0; i < tanks.tankCount(); i++) {
            FluidStack content = tanks.getFluidInTank(i);
            if (!content.isEmpty() && content.isFluidEqual(fluid)) {
                held += content.getAmount();
            }
        }
        return held;
    }

    /**
     * Fills tanks already holding the fluid before it touches empty ones, so a fluid keeps to as
     * few tanks as it can.
     */
    private static void pour(MeFluidTanks tanks, FluidStack fluid, int amount) {
        int left = amount;
        // Same fluid tanks first, then empty ones.
        for (int i = 0; i < tanks.tankCount() && left > 0; i++) {
            FluidTank tank = tanks.tank(i);
            if (!tank.getFluid().isEmpty() && tank.getFluid().isFluidEqual(fluid)) {
                left -= tank.fill(new FluidStack(fluid, left), IFluidHandler.FluidAction.EXECUTE);
            }
        }
        for (int i = 0; i < tanks.tankCount() && left > 0; i++) {
            if (tanks.tank(i).getFluid().isEmpty()) {
                left -= tanks.tank(i).fill(new FluidStack(fluid, left), IFluidHandler.FluidAction.EXECUTE);
            }
        }
    }

    /**
     * Returns up to {@code amount} of the fluid to the network. The network
     * insert runs first, and only the volume it accepted is drained from
     * the tanks.
     */
    private static int pushBack(MeFluidTanks tanks, Storage storage, FluidStack fluid, int amount) {
        // Counts at most the requested amount, so no more than amount is offered to the network.
        int available = 0;
        for (int i = 0; i < tanks.tankCount() && available < amount; i++) {
            FluidStack content = tanks.tank(i).getFluid();
            if (!content.isEmpty() && content.isFluidEqual(fluid)) {
                available += Math.min(content.getAmount(), amount - available);
            }
        }
        if (available <= 0) {
            return 0;
        }
        int taken = insert(storage, new FluidStack(fluid, available));
        if (taken <= 0) {
            return 0;
        }
        // Only the accepted volume is drained, spread over the matching tanks in index order.
        int left = taken;
        for (int i = 0; i < tanks.tankCount() && left > 0; i++) {
            FluidStack content = tanks.tank(i).getFluid();
            if (content.isEmpty() || !content.isFluidEqual(fluid)) {
                continue;
            }
            int part = Math.min(content.getAmount(), left);
            tanks.tank(i).drain(part, IFluidHandler.FluidAction.EXECUTE);
            left -= part;
        }
        return taken;
    }

    /**
     * Tanks whose fluid appears anywhere in the selection are left alone, and refusals here add no
     * failures.
     */
    private static boolean pushUnmarked(MeFluidTanks tanks, Storage storage, FluidStack[] selection) {
        boolean moved = false;
        for (int i = 0; i < tanks.tankCount(); i++) {
            FluidStack content = tanks.tank(i).getFluid();
            if (content.isEmpty() || isMarked(selection, content)) {
                continue;
            }
            int sent = insert(storage, content);
            if (sent > 0) {
                tanks.tank(i).drain(sent, IFluidHandler.FluidAction.EXECUTE);
                moved = true;
            }
        }
        return moved;
    }

    private static boolean isMarked(FluidStack[] selection, FluidStack fluid) {
        for (FluidStack slot : selection) {
            if (slot != null && !slot.isEmpty() && slot.isFluidEqual(fluid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a stack into the network. The reported amount is clamped
     * between zero and the stack's volume.
     */
    private static int insert(Storage storage, FluidStack stack) {
        // Storage reports below zero or above the stack's volume are clamped, so a drain never
        // exceeds what the tank holds.
        return Math.max(0, Math.min(stack.getAmount(), storage.insert(stack.copy())));
    }

    /** Same clamping as {@link #insert}, for volume pulled from the network. */
    private static int extract(Storage storage, FluidStack fluid, int amount) {
        // A zero or negative request never reaches the storage.
        if (amount <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(amount, storage.extract(new FluidStack(fluid, amount), amount)));
    }
}
