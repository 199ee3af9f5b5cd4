/*
 * Describes a machine section that repeats a variable number of times in a straight line, and
 * matches or expands it for a controller turned by one of four rotations. Rotated copies of the
 * section and end section are built once in the constructor; inspect and expand pick them by
 * rotation index and rotate the start and step offsets the same way. measure walks the run probe
 * by probe and returns -1 for runs that are too long or not closed correctly, and inspect turns
 * that into a MatchResult plus an unloaded flag. expand produces a fixed MachinePattern whose
 * selector tags carry the pattern name and copy index.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Repeats a fixed section along a constant step offset, starting at an offset from the controller.
 * The number of copies is bounded by {@code minSize} and {@code maxSize}, and an optional end
 * section may close the run. Rotations of the sections are precomputed for all four turns.
 */
public final class DynamicPattern {

    private final String name;
    private final Set<Direction> faces;
    private final int minSize;
    private final int maxSize;
    private final MachinePattern part;
    @Nullable
    private final MachinePattern endPart;
    private final BlockPos startOffset;
    private final BlockPos stepOffset;
    /**
     * Index n holds the section turned n times by rotatedSection; index 0 is the section itself.
     */
    private final MachinePattern[] partRotations;
    @Nullable
    private final MachinePattern[] endPartRotations;

    public DynamicPattern(
            String name,
            Set<Direction> faces,
            int minSize,
            int maxSize,
            MachinePattern part,
            @Nullable MachinePattern endPart,
            BlockPos startOffset,
            BlockPos stepOffset) {
        // For example minSize 2 with maxSize 1 throws, while 0 and 0 is allowed.
        if (minSize < 0 || maxSize < minSize) {
            throw new IllegalArgumentException("Dynamic pattern sizes require 0 <= minSize <= maxSize");
        }
        // With maxSize 0 the run never steps to a second copy, so only repeating patterns need a
        // nonzero step.
        if (maxSize > 0 && BlockPos.f_121853_.equals(stepOffset)) {
            throw new IllegalArgumentException("Repeating dynamic pattern '" + name + "' requires a nonzero step offset");
        }
        this.name = name;
        // An unmodifiable snapshot in declared order, so later changes to the caller's set do not
        // affect the declared faces.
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

    private static MachinePattern[] rotateAll(MachinePattern section) {
        MachinePattern[] rotations = new MachinePattern[4];
        rotations[0] = section;
        for (int steps = 1; steps < 4; steps++) {
            rotations[steps] = rotatedSection(section, steps);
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

    public MatchResult match(Level level, BlockPos controller, int rotationSteps) {
        return inspect(level, controller, rotationSteps).match();
    }

    /**
     * Tries every declared face and keeps the longest valid run. The result is flagged as unloaded
     * only when no face matched and some probe touched an unloaded position.
     */
    public Inspection inspect(Level level, BlockPos controller, int rotationSteps) {
        rotationSteps = Math.floorMod(rotationSteps, 4);
        Set<Direction> actual = trueFacing(faces, rotationSteps);
        BlockPos start = rotate(startOffset, rotationSteps);
        BlockPos step = rotate(stepOffset, rotationSteps);
        // Only the low two bits pick the precomputed rotation, e.g. 5 selects index 1.
        int index = rotationSteps & 3;
        MachinePattern part = this.partRotations[index];
        MachinePattern endPart = this.endPartRotations == null ? null : this.endPartRotations[index];

        MatchResult best = MatchResult.NO_MATCH;
        boolean unloaded = false;
        for (Direction face : actual) {
            Measurement measured = measure(
                    at -> part.inspect(level, at),
                    at -> endPart == null
                            ? new MachinePattern.Inspection(false, false)
                            : endPart.inspect(level, at),
                    controller,
                    start,
                    step);
            int size = measured.size();
            unloaded |= measured.unloaded();
            // Only properly terminated runs (size not -1) that reach minSize become candidates; a
            // rejected face still contributes its unloaded flag.
            if (size >= 0 && size >= minSize) {
                MatchResult candidate = new MatchResult(size, face);
                // betterThan needs a strictly larger size once best has a face, so on a tie the
                // earlier face in trueFacing's order is kept.
                if (candidate.betterThan(best)) {
                    best = candidate;
                }
            }
        }
        // Unloaded is reported only when nothing matched, so any match hides unloaded probes.
        return new Inspection(best, !best.isMatched() && unloaded);
    }

    /**
     * Number of repeated sections found with plain predicates, or -1 when the run is not
     * terminated correctly.
     */
    public int matchesSize(
            Predicate<BlockPos> partAt,
            Predicate<BlockPos> endPartAt,
            BlockPos controller,
            BlockPos start,
            BlockPos step) {
        // Wrapping the predicates with unloaded false reuses measure for plain true or false
        // tests; only the size is returned.
        return measure(
                at -> new MachinePattern.Inspection(partAt.test(at), false),
                at -> new MachinePattern.Inspection(endPartAt.test(at), false),
                controller,
                start,
                step).size();
    }

    /**
     * size is the number of repeated copies, or -1 when the run is too long or badly terminated;
     * unloaded tells whether an unloaded probe may explain the outcome.
     */
    private record Measurement(int size, boolean unloaded) {}

    private Measurement measure(
            Function<BlockPos, MachinePattern.Inspection> partAt,
            Function<BlockPos, MachinePattern.Inspection> endPartAt,
            BlockPos controller,
            BlockPos start,
            BlockPos step) {
        // Repeats the zero-step guard for the step actually passed in, since matchesSize takes its
        // step from the caller.
        if (maxSize > 0 && BlockPos.f_121853_.equals(step)) {
            return new Measurement(-1, false);
        }
        BlockPos offset = controller.m_121955_(start);
        int count = 0;
        MachinePattern.Inspection section;
        // Each round probes the part at the current offset; count is the number of copies already
        // accepted before it.
        for (;;) {
            section = partAt.apply(offset);
            if (!section.matched()) {
                break;
            }
            // Reached when another part matches after maxSize copies. With maxSize 3, parts at
            // steps 0, 1 and 2 give count 3, and a part at step 3 lands here. Without an end
            // section the run is too long; with one, the end is tried at that same position, so a
            // position matching both counts as the end.
            if (count >= maxSize) {
                if (endPart == null) {
                    return new Measurement(-1, false);
                }
                MachinePattern.Inspection end = endPartAt.apply(offset);
                return end.matched() ? new Measurement(count, false) : new Measurement(-1, end.unloaded());
            }
            count++;
            offset = offset.m_121955_(step);
        }
        if (endPart == null) {
            // unloaded is raised only when the failing probe was unloaded and the run is still
            // short of minSize, since loading that position could lengthen the run.
            return new Measurement(count, section.unloaded() && count < minSize);
        }
        // The end section is first expected at the position where the part stopped matching.
        MachinePattern.Inspection end = endPartAt.apply(offset);
        if (end.matched()) {
            return new Measurement(count, section.unloaded() && count < minSize);
        }
        // Otherwise the last matched copy may really be the end section. Example: parts match at
        // steps 0, 1 and 2 and fail at 3, no end at 3 but an end at 2, giving 2 copies. With count
        // 0 this yields -1.
        BlockPos back = offset.m_121996_(step);
        MachinePattern.Inspection previousEnd = endPartAt.apply(back);
        if (previousEnd.matched()) {
            return new Measurement(count - 1, section.unloaded() && count - 1 < minSize);
        }
        // Any unloaded probe involved in the failed termination is reported, since loading it
        // could change the outcome.
        return new Measurement(-1, section.unloaded() || end.unloaded() || previousEnd.unloaded());
    }

    /**
     * Builds an ordinary finite pattern with {@code size} copies of the section, followed by the
     * end section if one is present.
     */
    public MachinePattern expand(int size, int rotationSteps) {
        MachinePattern.Builder builder = MachinePattern.builder();
        // floorMod keeps negative counts in 0 to 3, e.g. -1 becomes 3, so turns is both a valid
        // index and a loop count.
        int turns = Math.floorMod(rotationSteps, 4);
        BlockPos offset = rotate(startOffset, turns);
        BlockPos step = rotate(stepOffset, turns);
        MachinePattern part = this.partRotations[turns];

        // The first copy sits at the start offset and each later one a step further, e.g. start
        // (0,0,2), step (0,0,1) and size 3 place copies at z 2, 3 and 4.
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                offset = offset.m_121955_(step);
            }
            addSection(builder, part, offset, index, false);
        }
        if (endPart != null) {
            // The end goes one step past the last copy (z 5 in that example), or at the start
            // offset when there are no copies.
            BlockPos endAnchor = size == 0 ? offset : offset.m_121955_(step);
            addSection(builder, this.endPartRotations[turns], endAnchor, 0, true);
        }
        return builder.build();
    }

    private void addSection(
            MachinePattern.Builder builder, MachinePattern section, BlockPos offset, int index, boolean end) {
        // Section positions are relative to the section's anchor and are shifted by offset;
        // matchers and rules are copied, while tags are renamed per copy so each copy's selector
        // stays distinct.
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : section.positions().entrySet()) {
            BlockPos pos = entry.getKey().m_121955_(offset);
            builder.add(pos, entry.getValue());
            builder.rule(pos, section.rule(entry.getKey()));
            String selectorTag = section.tag(entry.getKey());
            if (selectorTag != null) {
                builder.tag(pos, end ? endTag(selectorTag, name) : segmentTag(selectorTag, name, index));
            }
        }
    }

    public static Set<Direction> trueFacing(Set<Direction> declared, int rotationSteps) {
        Set<Direction> out = new LinkedHashSet<>();
        // LinkedHashSet keeps the declared order, which decides ties in inspect.
        for (Direction face : declared) {
            // Vertical faces are unaffected by rotation; only horizontal faces are turned once per
            // step.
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

    public static MachinePattern rotatedSection(MachinePattern section, int rotationSteps) {
        MachinePattern out = section;
        // Only the low two bits of rotationSteps are used, so 4 returns the section itself and 5
        // turns it once.
        for (int i = 0; i < (rotationSteps & 3); i++) {
            out = out.rotateYCounterClockwise();
        }
        return out;
    }

    public static BlockPos rotate(BlockPos pos, int rotationSteps) {
        BlockPos rotated = pos;
        for (int i = 0; i < rotationSteps; i++) {
            // Each step maps (x, y, z) to (z, y, -x), e.g. (1,0,0) becomes (0,0,-1) and then
            // (-1,0,0); four steps return to the start.
            rotated = new BlockPos(rotated.m_123343_(), rotated.m_123342_(), -rotated.m_123341_());
        }
        return rotated;
    }

    public record MatchResult(int size, @Nullable Direction face) {

        /**
         * Zero size with no face, so any candidate beats it.
         */
        public static final MatchResult NO_MATCH = new MatchResult(0, null);

        public boolean isMatched() {
            return face != null;
        }

        public boolean betterThan(MatchResult other) {
            // Any result beats one without a face; otherwise only a strictly larger size wins.
            return other.face == null || size > other.size;
        }
    }

    public record Inspection(MatchResult match, boolean unloaded) {}

    public record Status(String patternName, int size, Direction face) {}

    public static String segmentTag(String selectorTag, String patternName, int index) {
        // e.g. selector "port", pattern "column" and index 2 give "port_column_2", and endTag
        // gives "port_column_end".
        return selectorTag + "_" + patternName + "_" + index;
    }

    public static String endTag(String selectorTag, String patternName) {
        return selectorTag + "_" + patternName + "_end";
    }
}
