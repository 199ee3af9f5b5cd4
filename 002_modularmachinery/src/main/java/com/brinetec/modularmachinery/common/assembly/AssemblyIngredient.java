package com.brinetec.modularmachinery.common.assembly;

import com.brinetec.modularmachinery.machine.BlockMatcher;
import com.brinetec.modularmachinery.machine.MachinePattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block the {@link MachineAssembly} still needs to place.
 *
 * <p>Keeps only what the place step needs (relative position, the candidate block states,
 * and whether the block is a liquid). The first alternative is used as the place representative.
 */
public record AssemblyIngredient(
        BlockPos relPos,
        List<BlockState> candidates,
        boolean fluidBlock
) {

    /** Builds the ingredient list from a parsed structure. */
    public static List<AssemblyIngredient> of(MachinePattern structure) {
        Map<BlockPos, List<BlockState>> solids = new LinkedHashMap<>();
        Map<BlockPos, List<BlockState>> fluids = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : structure.positions().entrySet()) {
            List<BlockState> alternatives = new ArrayList<>();
            for (BlockMatcher matcher : entry.getValue()) {
                BlockState representative = matcher.representativeState();
                // Skips matchers without a representative state or failing the m_60795_ check.
                // Duplicates are dropped while the matcher order is kept.
                if (representative == null) continue;
                if (representative.m_60795_()) continue;
                if (alternatives.contains(representative)) continue;
                alternatives.add(representative);
            }
            // A position with no placeable alternative never becomes an ingredient.
            if (alternatives.isEmpty()) continue;
            BlockPos rel = entry.getKey().m_7949_();
            // Only the first alternative decides whether the whole position is treated as fluid or
            // solid.
            if (alternatives.get(0).m_60734_() instanceof LiquidBlock) {
                fluids.put(rel, alternatives);
            } else {
                solids.put(rel, alternatives);
            }
        }
        // Solids first, fluids second.
        List<AssemblyIngredient> out = new ArrayList<>(solids.size() + fluids.size());
        solids.forEach((p, c) -> out.add(new AssemblyIngredient(p, c, false)));
        fluids.forEach((p, c) -> out.add(new AssemblyIngredient(p, c, true)));
        return List.copyOf(out);
    }

    /** Returns the subset of {@link #of(MachinePattern)} that the world currently matches no alternative of. */
    public static List<AssemblyIngredient> missing(MachinePattern structure, Level level, BlockPos ctrlPos) {
        return of(structure).stream().filter(ing -> {
            // Checks against every matcher, not just the representatives, so any accepted variant
            // already in the world counts as present.
            List<BlockMatcher> matchers = structure.positions().get(ing.relPos());
            for (BlockMatcher m : matchers) {
                if (m.matches(level.m_8055_(ctrlPos.m_121955_(ing.relPos())))) return false;
            }
            return true;
        }).toList();
    }
}
