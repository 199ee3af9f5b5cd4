/*
 * A fixed structure around a controller at the origin: for each offset the blocks accepted there,
 * an optional selector tag (which names the port for recipes) and an optional rule with the NBT the
 * block entity must carry and the NBT a preview shows. Immutable; rotated and withMerged return new
 * patterns. A position matches when any of its matchers takes the placed state and the block
 * entity carries the NBT asked for.
 */
package com.brinetec.modularmachinery.machine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MachinePattern {
    public static final MachinePattern EMPTY = new MachinePattern(Map.of(), Map.of(), Map.of());

    private final Map<BlockPos, List<BlockMatcher>> positions;
    private final Map<BlockPos, String> tags;
    private final Map<BlockPos, Rule> rules;

    private MachinePattern(Map<BlockPos, List<BlockMatcher>> positions, Map<BlockPos, String> tags, Map<BlockPos, Rule> rules) {
        this.positions = Collections.unmodifiableMap(new LinkedHashMap<>(positions));
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        this.rules = Collections.unmodifiableMap(new LinkedHashMap<>(rules));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * NBT of one position: {@code nbt} must be contained in the placed block entity's data,
     * {@code previewNbt} is what previews load into their block entity. Either may be null.
     */
    public record Rule(@Nullable CompoundTag nbt, @Nullable CompoundTag previewNbt) {
        public boolean isEmpty() {
            return nbt == null && previewNbt == null;
        }
    }

    /** Whether the structure matched, and whether an unloaded position may explain a miss. */
    public record Inspection(boolean matched, boolean unloaded) {}

    /** Offsets from the controller to the blocks accepted there, in the order they were added. */
    public Map<BlockPos, List<BlockMatcher>> positions() {
        return positions;
    }

    /** Offsets that carry a selector tag. */
    public Map<BlockPos, String> tags() {
        return tags;
    }

    public boolean hasTags() {
        return !tags.isEmpty();
    }

    @Nullable
    public String tag(BlockPos offset) {
        return tags.get(offset);
    }

    @Nullable
    public Rule rule(BlockPos offset) {
        return rules.get(offset);
    }

    /** Lowest corner of the structure, the controller's origin included. */
    public BlockPos min() {
        int x = 0, y = 0, z = 0;
        for (BlockPos pos : positions.keySet()) {
            x = Math.min(x, pos.m_123341_());
            y = Math.min(y, pos.m_123342_());
            z = Math.min(z, pos.m_123343_());
        }
        return new BlockPos(x, y, z);
    }

    /** Highest corner of the structure, the controller's origin included. */
    public BlockPos max() {
        int x = 0, y = 0, z = 0;
        for (BlockPos pos : positions.keySet()) {
            x = Math.max(x, pos.m_123341_());
            y = Math.max(y, pos.m_123342_());
            z = Math.max(z, pos.m_123343_());
        }
        return new BlockPos(x, y, z);
    }

    /** One quarter turn: (x, y, z) becomes (z, y, -x), as DynamicPattern.rotate. */
    public MachinePattern rotateYCounterClockwise() {
        Builder out = builder();
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : positions.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockPos turned = new BlockPos(pos.m_123343_(), pos.m_123342_(), -pos.m_123341_());
            out.add(turned, entry.getValue().stream().map(BlockMatcher::rotateYCounterClockwise).toList());
            out.tag(turned, tags.get(pos));
            out.rule(turned, rules.get(pos));
        }
        return out.build();
    }

    /** Turned {@code steps} quarter turns; negative steps turn the other way. */
    public MachinePattern rotated(int steps) {
        MachinePattern out = this;
        for (int i = 0; i < Math.floorMod(steps, 4); i++) {
            out = out.rotateYCounterClockwise();
        }
        return out;
    }

    /**
     * This pattern with another laid over it. Where both have a position, the other's matchers
     * are added as further alternatives, and its tag and rule, when it has them, win.
     */
    public MachinePattern withMerged(MachinePattern other) {
        if (other == null || other.positions.isEmpty()) return this;
        Builder out = builder();
        out.positions.putAll(positions);
        out.tags.putAll(tags);
        out.rules.putAll(rules);
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : other.positions.entrySet()) {
            List<BlockMatcher> mine = out.positions.get(entry.getKey());
            if (mine == null) {
                out.positions.put(entry.getKey(), entry.getValue());
            } else {
                List<BlockMatcher> both = new java.util.ArrayList<>(mine);
                for (BlockMatcher matcher : entry.getValue()) if (!both.contains(matcher)) both.add(matcher);
                out.positions.put(entry.getKey(), List.copyOf(both));
            }
        }
        out.tags.putAll(other.tags);
        out.rules.putAll(other.rules);
        return out.build();
    }

    public boolean matches(Level level, BlockPos controller) {
        return inspect(level, controller).matched();
    }

    /** Every position passes the test with its absolute position and its matchers. */
    public boolean matches(BlockPos controller, BiPredicate<BlockPos, List<BlockMatcher>> at) {
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : positions.entrySet()) {
            if (!at.test(controller.m_121955_(entry.getKey()), entry.getValue())) return false;
        }
        return true;
    }

    /**
     * Checks every position around {@code controller}. A loaded position that fails makes the
     * result a plain miss; otherwise any unloaded position gives a miss flagged as unloaded.
     */
    public Inspection inspect(Level level, BlockPos controller) {
        boolean unloaded = false;
        for (Map.Entry<BlockPos, List<BlockMatcher>> entry : positions.entrySet()) {
            BlockPos pos = controller.m_121955_(entry.getKey());
            if (!level.m_46749_(pos)) {
                unloaded = true;
                continue;
            }
            if (!matchesAt(level, pos, entry.getValue(), rules.get(entry.getKey()))) {
                return new Inspection(false, false);
            }
        }
        return unloaded ? new Inspection(false, true) : new Inspection(true, false);
    }

    private static boolean matchesAt(Level level, BlockPos pos, List<BlockMatcher> matchers, @Nullable Rule rule) {
        BlockState state = level.m_8055_(pos);
        CompoundTag data = null;
        boolean read = false;
        boolean any = false;
        for (BlockMatcher matcher : matchers) {
            if (!matcher.matches(state)) continue;
            CompoundTag wanted = matcher.nbt();
            if (wanted != null) {
                if (!read) {
                    data = blockEntityData(level, pos);
                    read = true;
                }
                if (!contains(wanted, data)) continue;
            }
            any = true;
            break;
        }
        if (!any) return false;
        if (rule == null || rule.nbt() == null) return true;
        if (!read) data = blockEntityData(level, pos);
        return contains(rule.nbt(), data);
    }

    @Nullable
    private static CompoundTag blockEntityData(Level level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        return entity == null ? null : entity.m_187482_();
    }

    /**
     * Whether {@code actual} holds everything in {@code expected}: compounds key by key, lists
     * element by element (each expected element found somewhere), other tags by equality.
     */
    static boolean contains(@Nullable Tag expected, @Nullable Tag actual) {
        if (expected == null) return true;
        if (actual == null) return false;
        if (expected instanceof CompoundTag want) {
            if (!(actual instanceof CompoundTag have)) return false;
            for (String key : want.m_128431_()) {
                if (!contains(want.m_128423_(key), have.m_128423_(key))) return false;
            }
            return true;
        }
        if (expected instanceof ListTag want) {
            if (!(actual instanceof ListTag have)) return false;
            for (Tag element : want) {
                boolean found = false;
                for (Tag candidate : have) {
                    if (contains(element, candidate)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }

    @Override
    public String toString() {
        return "MachinePattern" + positions;
    }

    public static final class Builder {
        private final Map<BlockPos, List<BlockMatcher>> positions = new LinkedHashMap<>();
        private final Map<BlockPos, String> tags = new LinkedHashMap<>();
        private final Map<BlockPos, Rule> rules = new LinkedHashMap<>();

        private Builder() {}

        /** Sets the accepted blocks of a position, replacing any set before. */
        public Builder add(BlockPos offset, List<BlockMatcher> accepted) {
            positions.put(offset.m_7949_(), List.copyOf(accepted));
            return this;
        }

        /** Sets the selector tag of a position; null clears it. */
        public Builder tag(BlockPos offset, @Nullable String tag) {
            if (tag == null) tags.remove(offset.m_7949_());
            else tags.put(offset.m_7949_(), tag);
            return this;
        }

        /** Sets the NBT rule of a position; null or an empty rule clears it. */
        public Builder rule(BlockPos offset, @Nullable Rule rule) {
            if (rule == null || rule.isEmpty()) rules.remove(offset.m_7949_());
            else rules.put(offset.m_7949_(), rule);
            return this;
        }

        public MachinePattern build() {
            return new MachinePattern(positions, tags, rules);
        }
    }
}
