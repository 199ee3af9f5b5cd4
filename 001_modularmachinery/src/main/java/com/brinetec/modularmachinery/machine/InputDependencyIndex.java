/*
 * Records which owners depend on which block positions in each world, and lets callers report a
 * change to a position or a whole chunk, which marks every watching owner dirty. watch replaces an
 * owner's set, forget undoes it, and takeDirty reads and clears the flag, so an owner watches and
 * then polls takeDirty to learn whether any input changed since its last poll. Worlds and owners
 * are held as WeakHashMap keys, and every public method is synchronized on the index.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Sparse reverse index from watched positions and their chunks to the weakly retained owners that
 * watch them. A change marks the affected owners dirty until they take the flag.
 */
public final class InputDependencyIndex<T> {

    /**
     * Per-world tables: listeners and chunks map positions and packed chunk keys to their
     * watchers, positions is the reverse map forget needs, and dirty holds owners with an untaken
     * change.
     */
    private static final class World<T> {
        final Map<BlockPos, WeakHashMap<T, Boolean>> listeners = new HashMap<>();
        final Map<Long, WeakHashMap<T, Boolean>> chunks = new HashMap<>();
        final WeakHashMap<T, Set<BlockPos>> positions = new WeakHashMap<>();
        final WeakHashMap<T, Boolean> dirty = new WeakHashMap<>();
    }

    private final WeakHashMap<Object, World<T>> worlds = new WeakHashMap<>();

    public synchronized void watch(Object world, T owner, Collection<BlockPos> positions) {
        // Clearing first makes watch a full replacement; positions from a previous call are not
        // kept, and a pending dirty flag is dropped.
        forget(world, owner);
        if (positions.isEmpty()) {
            return;
        }
        World<T> state = worlds.computeIfAbsent(world, ignored -> new World<>());
        // Duplicate positions in the collection collapse, so each is registered once.
        Set<BlockPos> keys = Set.copyOf(positions);
        state.positions.put(owner, keys);
        for (BlockPos key : keys) {
            state.listeners
                    .computeIfAbsent(key, ignored -> new WeakHashMap<>())
                    .put(owner, Boolean.TRUE);
            state.chunks
                    .computeIfAbsent(chunk(key), ignored -> new WeakHashMap<>())
                    .put(owner, Boolean.TRUE);
        }
    }

    public synchronized void forget(Object world, T owner) {
        World<T> state = worlds.get(world);
        if (state == null) {
            return;
        }
        Set<BlockPos> positions = state.positions.remove(owner);
        state.dirty.remove(owner);
        if (positions != null) {
            for (BlockPos key : positions) {
                WeakHashMap<T, Boolean> listeners = state.listeners.get(key);
                if (listeners != null) {
                    listeners.remove(owner);
                    // Empty listener maps are removed so the tables hold only positions someone
                    // still watches.
                    if (listeners.isEmpty()) {
                        state.listeners.remove(key);
                    }
                }
                long chunk = chunk(key);
                WeakHashMap<T, Boolean> chunkListeners = state.chunks.get(chunk);
                if (chunkListeners != null) {
                    chunkListeners.remove(owner);
                    if (chunkListeners.isEmpty()) {
                        state.chunks.remove(chunk);
                    }
                }
            }
        }
        // A world with no watching owner left is dropped; the next watch creates fresh state.
        if (state.positions.isEmpty()) {
            worlds.remove(world);
        }
    }

    public synchronized void changed(Object world, BlockPos position) {
        World<T> state = worlds.get(world);
        if (state == null) {
            return;
        }
        WeakHashMap<T, Boolean> listeners = state.listeners.get(position);
        if (listeners == null) {
            return;
        }
        for (T owner : listeners.keySet()) {
            if (owner != null) {
                // Several changes before the owner polls leave a single flag, so takeDirty reports
                // them together.
                state.dirty.put(owner, Boolean.TRUE);
            }
        }
    }

    /**
     * x and z are chunk coordinates, not block coordinates, matching the key built by chunk.
     */
    public synchronized void changedChunk(Object world, int x, int z) {
        World<T> state = worlds.get(world);
        if (state == null) {
            return;
        }
        WeakHashMap<T, Boolean> listeners = state.chunks.get(ChunkPos.m_45589_(x, z));
        if (listeners == null) {
            return;
        }
        for (T owner : listeners.keySet()) {
            if (owner != null) {
                state.dirty.put(owner, Boolean.TRUE);
            }
        }
    }

    private static long chunk(BlockPos position) {
        // Shifting block coordinates right by 4 gives chunk coordinates rounded down, e.g. x 35
        // gives 2 and x -1 gives -1.
        return ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);
    }

    public synchronized boolean takeDirty(Object world, T owner) {
        World<T> state = worlds.get(world);
        // Removing the flag means a second call returns false until another change arrives.
        return state != null && state.dirty.remove(owner) != null;
    }
}
