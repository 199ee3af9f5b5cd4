/*
 * Keeps the hidden block positions for one world and publishes them as an immutable Snapshot
 * through a volatile field, so a reader always gets a world and both sets that belong together.
 * replace rebuilds both sets from a map whose keys are packed controller positions and whose
 * values are their packed part positions. It then compares the result with the previous snapshot
 * to return the chunk sections that must be rebuilt.
 */
package com.brinetec.modularmachinery.render;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public final class WorldVisibilityIndex {
    public record Snapshot(Object world, LongSet models, LongSet components) {
        /**
         * Worlds are compared by identity, and a null world never matches, so the initial empty
         * snapshot hides nothing.
         */
        public boolean matches(Object candidate) { return world != null && world == candidate; }
    }

    private volatile Snapshot snapshot = new Snapshot(null, LongSets.EMPTY_SET, LongSets.EMPTY_SET);
    private Map<Long, LongSet> owners = Map.of();

    public Snapshot snapshot() { return snapshot; }

    /** Replaces the hidden positions with frozen copies and returns the chunk sections that need rebuilding. */
    public LongSet replace(Object world, Map<Long, LongSet> contributions) {
        Snapshot before = snapshot;
        // The same world with equal contributions would give identical sets, so no section is
        // reported.
        if (before.world() == world && owners.equals(contributions)) return LongSets.EMPTY_SET;

        Map<Long, LongSet> frozen = new HashMap<>();
        LongSet models = new LongOpenHashSet();
        LongSet components = new LongOpenHashSet();
        contributions.forEach((key, parts) -> {
            LongSet copy = LongSets.unmodifiable(new LongOpenHashSet(parts));
            frozen.put(key, copy);
            models.add(key.longValue());
            components.addAll(copy);
        });
        // models ends up as every key plus every part, while components drops every key, so a
        // position that is both a key and a part counts only as a model; e.g. {A: {B, C}} gives
        // models {A, B, C} and components {B, C}.
        models.addAll(components);
        for (long key : frozen.keySet()) components.remove(key);

        owners = Map.copyOf(frozen);
        Snapshot after = new Snapshot(world, LongSets.unmodifiable(models), LongSets.unmodifiable(components));
        snapshot = after;

        LongSet changed = new LongOpenHashSet();
        // On a world change every position in the new models set is marked, which also covers the
        // components, since models holds them all.
        if (before.world() == world) {
            difference(before.models(), after.models(), changed);
            difference(before.components(), after.components(), changed);
        } else {
            changed.addAll(after.models());
        }

        LongSet sections = new LongOpenHashSet();
        for (long packed : changed) {
            int x = BlockPos.m_121983_(packed);
            int y = BlockPos.m_122008_(packed);
            int z = BlockPos.m_122015_(packed);
            // Covers every section touched by the block or any block one step away, diagonals
            // included: x=15 spans (14>>4)=0 to (16>>4)=1, x=8 stays in section 0, and x=0 spans
            // -1 to 0.
            for (int sx = (x - 1) >> 4; sx <= (x + 1) >> 4; sx++)
                for (int sy = (y - 1) >> 4; sy <= (y + 1) >> 4; sy++)
                    for (int sz = (z - 1) >> 4; sz <= (z + 1) >> 4; sz++)
                        sections.add(SectionPos.m_123209_(sx, sy, sz));
        }
        return sections;
    }

    /**
     * Adds the symmetric difference of a and b to changed.
     */
    private static void difference(LongSet a, LongSet b, LongSet changed) {
        for (long pos : a) if (!b.contains(pos)) changed.add(pos);
        for (long pos : b) if (!a.contains(pos)) changed.add(pos);
    }
}
