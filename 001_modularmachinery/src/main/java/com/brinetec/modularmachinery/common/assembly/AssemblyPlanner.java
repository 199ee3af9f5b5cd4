/*
 * Chooses, for each structure cell, one candidate block state and the inventory stock that pays
 * for it, working only on copies of the player's inventory. When no candidate is a liquid block,
 * cells are matched to stacks by augmenting-path bipartite matching, where each stack can serve as
 * many cells as its count. When a liquid is involved, a greedy pass seeds a best result and a
 * bounded depth-first search tries to place more cells. Every step charges one shared Budget, and
 * running it out makes the whole call return an incomplete plan.
 */
package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.item.PropertyBlockItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Builds one placement plan before real resources are removed. Planning is bounded by a work
 * budget; when it runs out, an incomplete plan is returned.
 */
final class AssemblyPlanner {
    /**
     * Default number of work units; each loop iteration, stack copy and search call costs one
     * unit.
     */
    private static final int WORK_LIMIT = 250000;
    /** Maximum number of cells that will be planned at all. */
    private static final int CELL_LIMIT = 16384;
    /**
     * The full search is tried only for lists up to this size; a larger list that greedy cannot
     * fully place yields an incomplete plan.
     */
    private static final int TRANSITION_DEPTH_LIMIT = 96;

    /**
     * resolved keeps the input order, holding the narrowed cell when it was placed and the
     * original otherwise; missing holds the unplaced cells; fluidInputs maps each liquid cell's
     * relative position to its recorded source stack; complete is false only from incomplete().
     */
    record Plan(List<AssemblyIngredient> resolved, List<AssemblyIngredient> missing,
            Map<BlockPos, ItemStack> fluidInputs, boolean complete) {
        static Plan incomplete() { return new Plan(List.of(), List.of(), Map.of(), false); }
    }

    /**
     * Thrown by Budget.use to unwind deep recursion at once; the constructor arguments turn off
     * suppression and stack-trace capture, which keeps each throw inexpensive.
     */
    private static final class Exhausted extends RuntimeException {
        Exhausted() {
            super("Assembly planning budget exhausted", null, false, false);
        }
    }

    private static final class Budget {
        int left;
        Budget(int left) { this.left = left; }
        /**
         * The counter is decremented before the check, so with left at 2 the third call throws (2
         * to 1, 1 to 0, 0 to -1).
         */
        void use() { if (--left < 0) throw new Exhausted(); }
    }

    private AssemblyPlanner() {}

    static Plan plan(Inventory inventory, List<AssemblyIngredient> ingredients) {
        return plan(inventory, ingredients, WORK_LIMIT);
    }

    static Plan plan(Inventory inventory, List<AssemblyIngredient> ingredients, int workLimit) {
        // Lists over CELL_LIMIT are rejected before any budget is spent.
        if (ingredients.size() > CELL_LIMIT) return Plan.incomplete();
        Budget budget = new Budget(workLimit);
        try {
            List<ItemStack> stock = new ArrayList<>();
            // Non-empty slots are copied in slot order, so planned consumption never touches the
            // real inventory, and earlier slots are preferred.
            for (int i = 0; i < inventory.m_6643_(); i++) { budget.use();
                ItemStack stack = inventory.m_8020_(i);
                if (!stack.m_41619_()) stock.add(stack.m_41777_());
            }
            boolean transitions = false;
            for (AssemblyIngredient cell : ingredients) { budget.use();
                for (BlockState state : cell.candidates()) { budget.use();
                    // A single liquid candidate anywhere sends the whole list to the search path,
                    // because liquid cells are paid through consumeFluidAt rather than one
                    // matching item.
                    if (state.m_60734_() instanceof LiquidBlock) transitions = true;
                }
            }
            if (!transitions) return solids(ingredients, stock, budget);
            return new Transitions(ingredients, budget).solve(stock);
        } catch (Exhausted exhausted) {
            return Plan.incomplete();
        }
    }

    /**
     * Plain ingredients are independent: augmenting-path matching of cells to stock items finds a
     * maximum assignment directly. The search below is only used when fluid blocks are involved.
     */
    private static Plan solids(List<AssemblyIngredient> cells, List<ItemStack> stock, Budget budget) {
        // assignment holds the stock index paying each cell, or -1; owners holds the cells charged
        // to each slot, at most the slot's count; seenCell stores root+1 for cells visited from
        // the current root, so it never needs resetting.
        int[] assignment = new int[cells.size()];
        java.util.Arrays.fill(assignment, -1);
        AssemblyIngredient[] chosen = new AssemblyIngredient[cells.size()];
        int[] seenCell = new int[cells.size()];
        List<Set<Integer>> owners = new ArrayList<>();
        for (int i = 0; i < stock.size(); i++) owners.add(new LinkedHashSet<>());
        // Greedy first pass: each cell takes its first candidate whose item matches a slot that
        // still has spare count.
        for (int cell = 0; cell < cells.size(); cell++) {
            for (BlockState state : cells.get(cell).candidates()) { budget.use();
                ItemStack item = PropertyBlockItem.stackForState(state);
                if (item.m_41619_()) continue;
                for (int slot = 0; slot < stock.size(); slot++) { budget.use();
                    // A slot with count 3 can own at most three cells.
                    if (owners.get(slot).size() < stock.get(slot).m_41613_()
                            && ItemStack.m_150942_(item, stock.get(slot))) {
                        assignment[cell] = slot;
                        owners.get(slot).add(cell);
                        chosen[cell] = single(cells.get(cell), state);
                        break;
                    }
                }
                if (assignment[cell] >= 0) break;
            }
        }
        // For each unassigned root cell, a breadth-first search follows alternating paths: cell to
        // matching slot, and from a full slot to the cells it already serves, until a slot with
        // spare count is found.
        for (int root = 0; root < cells.size(); root++) { budget.use();
            if (assignment[root] >= 0) continue;
            int[] fromCell = new int[stock.size()];
            java.util.Arrays.fill(fromCell, -1);
            BlockState[] edgeState = new BlockState[stock.size()];
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(root);
            seenCell[root] = root + 1;
            int free = -1;
            while (!queue.isEmpty() && free < 0) {
                int cell = queue.remove();
                for (BlockState state : cells.get(cell).candidates()) { budget.use();
                    ItemStack item = PropertyBlockItem.stackForState(state);
                    if (item.m_41619_()) continue;
                    for (int slot = 0; slot < stock.size(); slot++) { budget.use();
                        // fromCell lets each slot be entered once per root and records the cell
                        // that reached it; edgeState keeps the candidate state used on that edge.
                        if (fromCell[slot] >= 0 || !ItemStack.m_150942_(item, stock.get(slot))) continue;
                        fromCell[slot] = cell;
                        edgeState[slot] = state;
                        if (owners.get(slot).size() < stock.get(slot).m_41613_()) { free = slot; break; }
                        for (int previous : owners.get(slot)) { budget.use();
                            if (seenCell[previous] == root + 1) continue;
                            seenCell[previous] = root + 1;
                            queue.add(previous);
                        }
                    }
                    if (free >= 0) break;
                }
            }
            while (free >= 0) { budget.use();
                int cell = fromCell[free];
                int previous = assignment[cell];
                if (previous >= 0) owners.get(previous).remove(cell);
                assignment[cell] = free;
                owners.get(free).add(cell);
                chosen[cell] = single(cells.get(cell), edgeState[free]);
                free = previous;
            }
        }
        // Solid plans never record sources, so their fluidInputs is always empty.
        return result(cells, chosen, new ItemStack[cells.size()]);
    }

    private static AssemblyIngredient single(AssemblyIngredient cell, BlockState state) {
        // Narrows a cell to the one chosen state; the third argument flags whether that state is a
        // liquid.
        return new AssemblyIngredient(cell.relPos(), List.of(state), state.m_60734_() instanceof LiquidBlock);
    }

    private static Plan result(List<AssemblyIngredient> cells, AssemblyIngredient[] chosen, ItemStack[] sources) {
        List<AssemblyIngredient> resolved = new ArrayList<>(cells.size());
        List<AssemblyIngredient> missing = new ArrayList<>();
        Map<BlockPos, ItemStack> inputs = new LinkedHashMap<>();
        for (int i = 0; i < cells.size(); i++) {
            // An unplaced cell keeps all of its candidates in resolved and is also listed in
            // missing.
            resolved.add(chosen[i] == null ? cells.get(i) : chosen[i]);
            if (chosen[i] == null) missing.add(cells.get(i));
            else if (sources[i] != null) inputs.put(chosen[i].relPos(), sources[i].m_255036_(1));
        }
        return new Plan(List.copyOf(resolved), List.copyOf(missing), Map.copyOf(inputs), true);
    }

    /**
     * path and sources describe the current depth-first branch; best, bestSources and bestCount
     * hold the best branch found so far.
     */
    private static final class Transitions {
        final List<AssemblyIngredient> cells;
        final Budget budget;
        final AssemblyIngredient[] path;
        final ItemStack[] sources;
        AssemblyIngredient[] best;
        ItemStack[] bestSources;
        int bestCount;

        Transitions(List<AssemblyIngredient> cells, Budget budget) {
            this.cells = cells;
            this.budget = budget;
            this.path = new AssemblyIngredient[cells.size()];
            this.sources = new ItemStack[cells.size()];
            // best starts all null, so result reports every cell missing until something is
            // placed.
            this.best = path.clone();
            this.bestSources = sources.clone();
        }

        List<ItemStack> copy(List<ItemStack> stock) {
            List<ItemStack> result = new ArrayList<>(stock.size());
            for (ItemStack stack : stock) { budget.use(); result.add(stack.m_41777_()); }
            return result;
        }

        Plan solve(List<ItemStack> stock) {
            // Greedy works on its own copy, leaving stock untouched for the search.
            List<ItemStack> greedy = copy(stock);
            for (int i = 0; i < cells.size(); i++) {
                // Seed the incumbent. The DFS then only needs to prove improvements.
                boolean found = false;
                for (BlockState state : cells.get(i).candidates()) { budget.use();
                    for (int slot = 0; slot < greedy.size(); slot++) { budget.use();
                        // input is captured before consume changes the slot, so the recorded
                        // source reflects the stack before use.
                        ItemStack input = greedy.get(slot).m_255036_(1);
                        if (consume(greedy, slot, state)) {
                            best[i] = single(cells.get(i), state);
                            bestSources[i] = best[i].fluidBlock() ? input : null;
                            bestCount++;
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }
            // If greedy places every cell, nothing can beat it, so the search is skipped.
            if (bestCount == cells.size()) return result(cells, best, bestSources);
            // Beyond the depth limit, a greedy shortfall is returned as incomplete rather than as
            // a partial plan.
            if (cells.size() > TRANSITION_DEPTH_LIMIT) return Plan.incomplete();
            search(0, stock, 0);
            return result(cells, best, bestSources);
        }

        boolean consume(List<ItemStack> stock, int slot, BlockState state) {
            ItemStack stack = stock.get(slot);
            if (stack.m_41619_()) return false;
            if (state.m_60734_() instanceof LiquidBlock) {
                // A liquid candidate costs 1000 units of its fluid, drawn from that slot through
                // consumeFluidAt, which acts on the list passed in.
                return MachineAssembly.consumeFluidAt(stock, new FluidStack(state.m_60819_().m_76152_(),
                        1000), slot, IFluidHandler.FluidAction.EXECUTE);
            }
            ItemStack item = PropertyBlockItem.stackForState(state);
            // A solid candidate costs one matching item from the slot.
            if (!item.m_41619_() && ItemStack.m_150942_(stack, item)) {
                stack.m_41774_(1);
                return true;
            }
            return false;
        }

        /**
         * Returns true only when a branch places every cell, which ends the whole search because
         * nothing better can exist.
         */
        boolean search(int index, List<ItemStack> stock, int count) {
            budget.use();
            if (index == cells.size()) {
                // The strict comparison keeps the earlier plan, the greedy seed included, when
                // counts tie.
                if (count > bestCount) {
                    bestCount = count;
                    best = path.clone();
                    bestSources = sources.clone();
                }
                return count == cells.size();
            }
            // Prunes the branch when placing every remaining cell still could not beat the best.
            // Example: with 10 cells, index 6, count 3 and bestCount 7, 3 + 4 = 7, which is at
            // most 7, so the branch is pruned.
            if (count + (cells.size() - index) <= bestCount) return false;
            for (BlockState state : cells.get(index).candidates()) { budget.use();
                for (int slot = 0; slot < stock.size(); slot++) { budget.use();
                    if (stock.get(slot).m_41619_()) continue;
                    // Each attempt consumes from a fresh copy, so sibling branches see unchanged
                    // stock; every copied stack costs budget.
                    List<ItemStack> trial = copy(stock);
                    ItemStack input = stock.get(slot).m_255036_(1);
                    if (!consume(trial, slot, state)) continue;
                    path[index] = single(cells.get(index), state);
                    sources[index] = path[index].fluidBlock() ? input : null;
                    if (search(index + 1, trial, count + 1)) return true;
                }
            }
            // Once all candidates fail, this cell is left empty and the search continues with it
            // missing, so partial plans are still explored.
            path[index] = null;
            sources[index] = null;
            return search(index + 1, stock, count);
        }
    }
}
