/*
 * Pairs a block offset and the blocks accepted there with recipe modifiers, checking a block state
 * against the accepted list and turning the offset into the machine's rotated frame.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.recipe.RecipeModifier;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generic Modifiers that can be applied to Machines.
 */
public record MachineModifier(
        BlockPos offset,
        List<BlockMatcher> accepted,
        List<RecipeModifier> modifiers,
        String description
) {
    
    /**
     * The result depends only on state: true once any accepted matcher matches, false for an empty
     * list.
     */
    public boolean matches(Level level, BlockPos rotatedOffset, BlockState state) {
        for (BlockMatcher block : accepted) {
            if (block.matches(state)) {
                return true;
            }
        }
        return false;
    }

    public BlockPos rotatedOffset(int steps) {
        BlockPos pos = offset;
        for (int i = 0; i < steps; i++) {
            // Each step maps (x, y, z) to (z, y, -x), so (1, 0, 0) becomes (0, 0, -1), and four
            // steps restore it; zero or negative steps return the offset unchanged.
            pos = new BlockPos(pos.m_123343_(), pos.m_123342_(), -pos.m_123341_());
        }
        return pos;
    }
}
