package com.brinetec.modularmachinery.machine;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Describes a pattern whose length is made of repetitions of another pattern.
 */
public final class DynamicPattern {
    /**
     * Not read by match, matchesSize or expand; those use partRotations and endPartRotations.
     */
    private final String name;

    private final Set<Direction> faces;

    private final int minSize;

    private final int maxSize;

    private final MachinePattern part;
    @Nullable
    private final MachinePattern endPart;

    /**
     * The first {@code part} repetition relative to the controller, in the default (unrotated)
     * frame.
     */
    private final BlockPos startOffset;

    /**
     * The step from one {@code part} repetition to the next, in the default frame.
     */
    private final BlockPos stepOffset;

    /**
     * A {@link #part} rotated into every machine rotation, indexed by rotation steps. Computed
     * once.
     */
    private final MachinePattern[] partRotations;

    /**
     * A {@link #endPart} rotated into every machine rotation, indexed by rotation steps,
     * mirroring {@link #partRotations}, or {@code null} when there is no end.
     */
    @Nullable
    private final MachinePattern[] endPartRotations;

    /**
     * All four rotations of part and endPart are built here so match only indexes them. faces is
     * an unmodifiable copy in declared order, so later changes to the caller's set do not reach
     * it.
     */
    public DynamicPattern(
            String name, Set<Direction> faces, int minSize, int maxSize,
            MachinePattern part, @Nullable MachinePattern endPart,
            BlockPos startOffset, BlockPos stepOffset) {
        this.name = name;
        this.faces = Collections.unmodifiableSet(new LinkedHashSet<>(faces));
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.part = part;
        this.endPart = endPart;
        this.startOffset = startOffset;
        this.stepOffset = stepOffset;
        this.partRotations = rotateAll(part);
        this.endPartRotations = endPart == null ? null : rotateAll(endPart);
    }

    /**
     * Index 0 is the section itself; index i holds i rotation steps from rotatedSection, matching
     * the rotationSteps & 3 lookup in match.
     */
    private static MachinePattern[] rotateAll(MachinePattern section) {
        MachinePattern[] rotations = new MachinePattern[4];
        rotations[0] = section;
        for (int i = 1; i < 4; i++) {
            rotations[i] = rotatedSection(section, i);
        }
        return rotations;
    }

    public String name() {
        return name;
    }

    public Set<Direction> faces() {
        return faces;
    }

    public int minSize() {
        return minSize;
    }

    public int maxSize() {
        return maxSize;
    }

    public MachinePattern part() {
        return part;
    }

    @Nullable
    public MachinePattern endPart() {
        return endPart;
    }

    public BlockPos startOffset() {
        return startOffset;
    }

    public BlockPos stepOffset() {
        return stepOffset;
    }

    public boolean hasEnd() {
        return endPart != null;
    }

    /**
     * Measures this pattern against the world for one rotation: tries each true facing and keeps
     * the best match reaching {@link #minSize}.
     */
    public MatchResult match(Level level, BlockPos controller, int rotationSteps) {
        Set<Direction> actual = trueFacing(faces, rotationSteps);
        BlockPos start = rotate(startOffset, rotationSteps);
        BlockPos step = rotate(stepOffset, rotationSteps);

        // Masking keeps any step count within the four prebuilt rotations, e.g. 5 steps uses index
        // 1.
        int index = rotationSteps & 3;
        MachinePattern part = partRotations[index];
        // Without an end part the end predicate below is always false.
        MachinePattern endPart = endPartRotations == null ? null : endPartRotations[index];

        MatchResult best = MatchResult.NO_MATCH;

        for (Direction face : actual) {
            int size = matchesSize(
                    pos -> part.matches(level, pos),
                    pos -> endPart != null && endPart.matches(level, pos),
                    controller, start, step
            );
            // A negative size means no match or more than maxSize repetitions. Both it and sizes
            // below minSize are skipped, so best stays NO_MATCH when no face qualifies.
            if (size < 0) {
                continue;
            }
            if (size < minSize) {
                continue;
            }
            MatchResult candidate = new MatchResult(size, face);
            // The first qualifying candidate always replaces NO_MATCH. Later ones replace it only
            // with a strictly larger size, so on a tie the earlier face in set order is kept.
            if (candidate.betterThan(best)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The largest valid size, or -1 when the pattern does not match or exceeds
     * {@code maxSize}.
     */
    public int matchesSize(
            Predicate<BlockPos> partAt, Predicate<BlockPos> endPartAt,
            BlockPos controller, BlockPos start, BlockPos step) {
        BlockPos offset = controller.m_121955_(start);
        int count = 0;
        // Counts consecutive part repetitions from start. With maxSize 3, a fourth matching
        // repetition rejects the whole run (-1) instead of stopping at 3.
        while (true) {
            if (!partAt.test(offset)) {
                break;
            }
            count++;
            if (count > maxSize) {
                return -1;
            }
            // Go one more step for the next iteration
            offset = offset.m_121955_(step);
        }

        // The field endPart, not the predicate, decides whether an end is required.
        if (endPart != null) {
            if (endPartAt.test(offset)) {
                return count;
            }

            // Also check if the previous position is the end part
            offset = offset.m_121996_(step);
            // Here the last counted repetition is taken as the end, giving count - 1. With count 0
            // this returns -1, the same as no match.
            if (endPartAt.test(offset)) {
                return count - 1;
            }
            return -1;
        }
        return count;
    }

    /**
     * Expands the matched size into a concrete pattern by stamping {@code part} at each position
     * (and {@code endPart} at the end), rotated by {@code rotationSteps}.
     */
    public MachinePattern expand(int size, int rotationSteps) {
        MachinePattern.Builder builder = MachinePattern.builder();
        BlockPos offset = rotate(startOffset, rotationSteps);
        BlockPos step = rotate(stepOffset, rotationSteps);
        for (int i = 0; i < size; i++) {
            // The first stamp sits at start itself. After the loop, offset is the last stamp's
            // anchor.
            if (i > 0) {
                offset = offset.m_121955_(step);
            }
            addSection(builder, part, offset, rotationSteps, i, false);
        }
        if (endPart != null) {
            // The end follows the last part by one step. It sits at start when size is 0, so size
            // 3 places it 3 steps from start. This matches where matchesSize finds it.
            BlockPos endAnchor = size == 0 ? offset : offset.m_121955_(step);
            // The index is not used for the end, because the end flag selects endTag.
            addSection(builder, endPart, endAnchor, rotationSteps, 0, true);
        }
        return builder.build();
    }

    /**
     * Adds one stamp of {@code section} at {@code offset}, rotated into the machine rotation.
     * Selector tags are namespaced by pattern name and segment index.
     */
    private void addSection(
            MachinePattern.Builder builder, MachinePattern section, BlockPos offset,
            int rotationSteps, int index, boolean end) {
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : section.positions().entrySet()) {
            // The tag is looked up with the unrotated key, so only the stamped position is
            // rotated.
            BlockPos pos = rotate(entry.getKey(), rotationSteps).m_121955_(offset);
            builder.add(pos, entry.getValue());
            String selectorTag = section.tag(entry.getKey());
            if (selectorTag != null) {
                // Tags stay distinct per repetition, e.g. selector "in", pattern "tower", index 2
                // gives "in_tower_2", and the end gives "in_tower_end".
                builder.tag(pos, end ? endTag(selectorTag, name) : segmentTag(selectorTag, name, index));
            }
        }
    }

    /**
     * Resolves the pattern's nominal {@code faces} into the true world-relative facing(s) for a
     * given machine rotation. Vertical ('UP'/'DOWN') faces are kept as they are.
     */
    public static Set<Direction> trueFacing(Set<Direction> declared, int rotationSteps) {
        Set<Direction> out = new LinkedHashSet<>(); // we want to prevent duplicates and maintain order
        for (Direction face : declared) {
            // Rotation about Y leaves vertical faces unchanged.
            if (face == Direction.UP || face == Direction.DOWN) {
                out.add(face);
                continue;
            }
            Direction rotated = face;
            for (int i = 0; i < rotationSteps; i++) {
                rotated = rotated.m_122428_();
            }
            out.add(rotated);
        }
        return out;
    }

    /**
     * Rotates a section about Y by the machine's rotation steps.
     */
    public static MachinePattern rotatedSection(MachinePattern section, int rotationSteps) {
        MachinePattern out = section;
        // Masked, so 5 steps rotates once.
        for (int i = 0; i < (rotationSteps & 3); i++) {
            out = out.rotateYCounterClockwise();
        }
        return out;
    }

    /**
     * Rotates a position counter-clockwise around Y, once per rotation step.
     */
    public static BlockPos rotate(BlockPos pos, int rotationSteps) {
        BlockPos rotated = pos;
        for (int i = 0; i < rotationSteps; i++) {
            rotated = new BlockPos(rotated.m_123343_(), rotated.m_123342_(), -rotated.m_123341_());
        }
        return rotated;
    }

    /**
     * A match result: its size, and the winning real facing ({@code null} when nothing matched).
     */
    public record MatchResult(int size, @Nullable Direction face) {
        /**
         * The null face marks no match. Size 0 alone is not the signal.
         */
        public static final MatchResult NO_MATCH = new MatchResult(0, null);

        public boolean isMatched() {
            return face != null;
        }

        public boolean betterThan(MatchResult other) {
            // Any result beats one with a null face; otherwise only a strictly larger size wins.
            return other.face == null || this.size > other.size();
        }
    }

    /**
     * A pattern's matched state: its size and the matched {@code face}.
     */
    public record Status(String patternName, int size, Direction face) {
    }

    public static String segmentTag(String selectorTag, String patternName, int index) {
        return selectorTag + "_" + patternName + "_" + index;
    }

    public static String endTag(String selectorTag, String patternName) {
        return selectorTag + "_" + patternName + "_end";
    }
}
