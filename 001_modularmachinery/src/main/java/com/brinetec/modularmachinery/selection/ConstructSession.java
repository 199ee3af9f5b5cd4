/*
 * Per-player tool state: the selection, the current options, a pending box corner, the clicked
 * controller and a revision counter. Every mutation ends in changed(), which bumps the revision,
 * drops the preview draft and resets the page. The revision therefore names exactly one state,
 * which drafts and client requests are checked against. Automatic machine identities are
 * remembered so a new controller can get a fresh one without overwriting values the user typed.
 */
package com.brinetec.modularmachinery.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Construct tool state held on the server. */
public final class ConstructSession {
    public final StructureSelection selection = new StructureSelection();
    private ConstructOptions options = ConstructOptions.defaults();
    /**
     * First corner in BOX mode while it waits for the second click; null otherwise.
     */
    private BlockPos corner;
    private BlockPos controller;
    /**
     * Incremented by changed(); compared with Draft.revision and with the revision sent by client
     * requests.
     */
    private long revision;
    public ConstructExport.Draft draft;
    /**
     * Index into the draft's pages; reset to 0 on every change.
     */
    public int previewPage;
    /**
     * Game tick before which another preview is refused.
     */
    public long nextExpensiveTick;
    /**
     * Last automatic identity and the controller it was made for.
     */
    private BlockPos suggestedOrigin;
    private String suggestedId;
    private String suggestedName;

    public ConstructOptions options() { return options; }
    public BlockPos corner() { return corner; }
    public BlockPos controller() { return controller; }
    public long revision() { return revision; }
    /**
     * Changing options cancels a pending corner.
     */
    public void options(ConstructOptions value) { options = value; corner = null; changed(); }
    public void controller(BlockPos position) { controller = position.m_7949_(); changed(); }

    public void changed() { revision++; draft = null; previewPage = 0; }
    /**
     * With a pending corner, undo only cancels that corner and leaves the selection alone.
     */
    public void undo() { if (corner == null) { selection.undo(); } corner = null; changed(); }
    public void redo() { selection.redo(); corner = null; changed(); }
    public void clear() { selection.clear(); corner = null; changed(); }
    /** Keeps automatic values unique, but never replaces a manually supplied one. */
    public boolean needsIdentitySuggestion(BlockPos origin) {
        return options.machineId().equals("custom:machine") || Objects.equals(options.machineId(), suggestedId)
                && !origin.equals(suggestedOrigin);
    }

    public void suggestMachineIdentity(BlockPos origin, String id, String name) {
        if (!needsIdentitySuggestion(origin)) {
            return;
        }
        // A display name that differs from both the default and the last suggestion was set by the
        // user, so it is kept.
        String nextName = options.displayName().equals("Custom Machine")
                || Objects.equals(options.displayName(), suggestedName) ? name : options.displayName();
        options = new ConstructOptions(
                options.mode(), options.operation(),
                options.ignoreAir(), options.states(), options.matchingNbt(), options.previewNbt(),
                options.format(), id, nextName, options.replacements());
        changed();
        suggestedOrigin = origin.m_7949_();
        suggestedId = id;
        suggestedName = name;
    }

    public void click(Level world, BlockPos clicked) {
        BlockPos position = clicked.m_7949_();
        // In BOX mode the first click only stores the corner. In SINGLE mode first equals
        // position, which gives a 1x1x1 box.
        if (options.mode() == ConstructOptions.Mode.BOX && corner == null) {
            corner = position;
            changed();
            return;
        }
        BlockPos first = options.mode() == ConstructOptions.Mode.BOX ? corner : position;
        // Sizes are computed as long so large coordinate gaps cannot overflow: 32x32x32 = 32768
        // passes, while 32x32x33 = 33792 fails.
        long x = Math.abs((long) first.m_123341_() - position.m_123341_()) + 1;
        long y = Math.abs((long) first.m_123342_() - position.m_123342_()) + 1;
        long z = Math.abs((long) first.m_123343_() - position.m_123343_()) + 1;
        if (x > StructureSelection.MAX_BLOCKS || y > StructureSelection.MAX_BLOCKS || z > StructureSelection.MAX_BLOCKS || x * y * z > StructureSelection.MAX_BLOCKS) {
            throw new IllegalArgumentException("Box volume exceeds 32768 blocks");
        }
        List<BlockPos> edited = new ArrayList<>();
        // Every position is checked before anything is applied, so an unloaded chunk leaves the
        // selection unchanged.
        for (BlockPos target : BlockPos.m_121940_(first, position)) {
            if (!world.m_46749_(target)) {
                throw new IllegalArgumentException("A selection chunk is not loaded");
            }
            // Air is skipped when ignoreAir is set, except under REMOVE and under TOGGLE on a
            // position already selected, so air already in the selection can still be taken out.
            if (options.ignoreAir() && options.operation() != StructureSelection.Operation.REMOVE
                    && (options.operation() != StructureSelection.Operation.TOGGLE || !selection.contains(target))
                    && world.m_8055_(target).m_60795_()) {
                continue;
            }
            edited.add(target.m_7949_());
        }
        selection.apply(edited, options.operation());
        // Reached only on success; after an exception a pending corner is kept.
        corner = null;
        changed();
    }
}
