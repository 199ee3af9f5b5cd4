/*
 * Holds an ordered, duplicate-free set of block positions with bounded undo and redo. Every edit
 * goes through apply, which builds the next set, validates its size and, only if it differs,
 * snapshots the old set onto undo and clears redo. Undo and redo swap whole snapshots between the
 * two deques, each trimmed by remember.
 */
package com.brinetec.modularmachinery.selection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Bounded construct-tool selection session with a compact undo model. */
public final class StructureSelection {
    public static final int MAX_BLOCKS = 32768;
    private static final int MAX_HISTORY = 32;
    /**
     * The limit covers the summed sizes of all snapshots in one deque, not a single snapshot.
     */
    private static final int MAX_HISTORY_POSITIONS = 262_144;

    public enum Operation { TOGGLE, ADD, REMOVE }

    private final LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
    private final Deque<List<BlockPos>> undo = new ArrayDeque<>();
    private final Deque<List<BlockPos>> redo = new ArrayDeque<>();

    public static StructureSelection of(Collection<BlockPos> positions) {
        StructureSelection selection = new StructureSelection();
        positions.forEach(pos -> selection.positions.add(pos.m_7949_()));
        return selection;
    }

    public boolean toggle(BlockPos pos) {
        apply(List.of(pos), Operation.TOGGLE);
        // Returns whether the position is selected after the toggle.
        return contains(pos);
    }

    public void apply(Collection<BlockPos> changed, Operation operation) {
        LinkedHashSet<BlockPos> next = new LinkedHashSet<>(positions);
        // Duplicates in the input are removed first, so toggling the list [p, p] flips p once
        // instead of cancelling out.
        for (BlockPos source : new LinkedHashSet<>(changed)) {
            BlockPos pos = source.m_7949_();
            switch (operation) {
                case ADD -> next.add(pos);
                case REMOVE -> next.remove(pos);
                case TOGGLE -> {
                    if (!next.remove(pos)) next.add(pos);
                }
            }
        }
        // An oversized result throws before any field changes, so the selection and both histories
        // stay as they were.
        if (next.size() > MAX_BLOCKS) {
            throw new IllegalArgumentException("Selection exceeds " + MAX_BLOCKS + " blocks");
        }
        // An edit that changes nothing records no history and keeps the redo stack.
        if (positions.equals(next)) return;

        // The old set is saved before being replaced. Clearing redo drops the undone branch once a
        // new edit is made.
        remember(undo, positions());
        redo.clear();
        positions.clear();
        positions.addAll(next);
    }

    private static void remember(Deque<List<BlockPos>> history, List<BlockPos> snapshot) {
        history.addLast(snapshot);
        int positions = history.stream().mapToInt(List::size).sum();
        // History has both a fixed entry bound and a stored-position bound.
        // A single large snapshot may therefore be the only retained entry
        // rather than consuming unbounded memory behind the entry limit.
        while (history.size() > MAX_HISTORY || (history.size() > 1
                && positions > MAX_HISTORY_POSITIONS)) {
            // Oldest snapshots go first. With 32 snapshots of 10,000 positions (320,000 in total),
            // six are dropped, leaving 260,000.
            positions -= history.removeFirst().size();
        }
    }

    public boolean undo() {
        return restore(undo, redo);
    }

    public boolean redo() {
        return restore(redo, undo);
    }

    /**
     * The current set is pushed onto the opposite deque before the last snapshot is popped, so an
     * undo followed by a redo restores the same set. Neither path clears the other deque.
     */
    private boolean restore(Deque<List<BlockPos>> from, Deque<List<BlockPos>> to) {
        if (from.isEmpty()) return false;
        remember(to, positions());
        positions.clear();
        positions.addAll(from.removeLast());
        return true;
    }

    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }
    public boolean contains(BlockPos pos) { return positions.contains(pos); }
    public int size() { return positions.size(); }
    public boolean isEmpty() { return positions.isEmpty(); }
    public List<BlockPos> positions() { return new ArrayList<>(positions); }
    /**
     * Clearing goes through apply, so it can be undone like any other edit.
     */
    public void clear() {
        if (!positions.isEmpty()) apply(positions(), Operation.REMOVE);
    }

    /**
     * Takes the per-axis minimum and maximum over all positions to form two corners. The result
     * need not be a selected block.
     */
    public String boundsText() {
        if (positions.isEmpty()) return "-";
        int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE;
        int x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
        for (var pos : positions) {
            x1 = Math.min(x1, pos.m_123341_()); y1 = Math.min(y1, pos.m_123342_()); z1 = Math.min(z1, pos.m_123343_());
            x2 = Math.max(x2, pos.m_123341_()); y2 = Math.max(y2, pos.m_123342_()); z2 = Math.max(z2, pos.m_123343_());
        }
        return new BlockPos(x1,y1,z1).m_123344_() + " → " + new BlockPos(x2,y2,z2).m_123344_();
    }

    @Override
    public String toString() { return positions.toString(); }
}
