/*
 * What a structure preview shows of a machine: one block per position, with one state per
 * accepted alternative (a preview cycles through them by variant number) and the NBT its block
 * entity should load. Built from a pattern, plus the controller state at the origin when given.
 * Compared by identity, as previews cache their scenes per preview.
 */
package com.brinetec.modularmachinery.machine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class StructurePreview {
    private final List<Block> blocks;
    private final int variants;

    public StructurePreview(MachinePattern pattern, @Nullable BlockState controller) {
        List<Block> out = new ArrayList<>();
        if (controller != null) out.add(new Block(BlockPos.f_121853_, List.of(controller), null));
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : pattern.positions().entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            List<BlockState> states = entry.getValue().stream().map(BlockMatcher::representativeState).toList();
            MachinePattern.Rule rule = pattern.rule(entry.getKey());
            CompoundTag nbt = rule == null ? null : rule.previewNbt() != null ? rule.previewNbt() : rule.nbt();
            if (nbt == null) nbt = entry.getValue().get(0).nbt();
            out.add(new Block(entry.getKey(), states, nbt));
        }
        // Bottom layer first, so a layer-by-layer view can take a prefix of the list.
        out.sort(Comparator.comparingInt((Block b) -> b.pos().m_123342_())
                .thenComparingInt(b -> b.pos().m_123341_()).thenComparingInt(b -> b.pos().m_123343_()));
        this.blocks = List.copyOf(out);
        this.variants = out.stream().mapToInt(b -> b.states().size()).max().orElse(1);
    }

    /** The definition's fixed pattern with each dynamic pattern at its minimum size. */
    public static StructurePreview of(MachineDefinition definition, @Nullable BlockState controller) {
        MachinePattern pattern = definition.pattern();
        for (DynamicPattern dynamic : definition.dynamicPatterns()) {
            pattern = pattern.withMerged(dynamic.expand(dynamic.minSize(), 0));
        }
        return new StructurePreview(pattern, controller);
    }

    public List<Block> blocks() {
        return blocks;
    }

    /** The largest number of alternatives at one position; variant numbers cycle within it. */
    public int variants() {
        return variants;
    }

    /** One previewed block: its offset, its alternative states and the NBT to load, or null. */
    public record Block(BlockPos pos, List<BlockState> states, @Nullable CompoundTag previewNbt) {
        public Block {
            states = List.copyOf(states);
            if (states.isEmpty()) throw new IllegalArgumentException("A preview block needs a state");
        }

        /** The state shown for a variant number; each position cycles through its own states. */
        public BlockState variantState(int variant) {
            return states.get(Math.floorMod(variant, states.size()));
        }

        @Override
        @Nullable
        public CompoundTag previewNbt() {
            return previewNbt == null ? null : previewNbt.m_6426_();
        }
    }
}
