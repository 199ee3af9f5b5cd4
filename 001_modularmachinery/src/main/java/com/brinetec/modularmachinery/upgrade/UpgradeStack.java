/*
 * Some counted items of one upgrade type in a bus: the mapping they came through, how many count
 * and the item data they carry (kept as a private copy; customDataCopy hands out fresh copies).
 * A Bag is everything one bus holds, as UpgradeEffects.read builds it.
 */
package com.brinetec.modularmachinery.upgrade;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class UpgradeStack {
    private final UpgradeTarget target;
    private final int count;
    private final CompoundTag customData;

    public UpgradeStack(UpgradeTarget target, int count) {
        this(target, count, null);
    }

    public UpgradeStack(UpgradeTarget target, int count, @Nullable CompoundTag customData) {
        if (target == null) throw new IllegalArgumentException("An upgrade stack needs a target");
        this.target = target;
        this.count = Math.max(0, count);
        this.customData = customData == null ? new CompoundTag() : customData.m_6426_();
    }

    public UpgradeTarget target() {
        return target;
    }

    public UpgradeType type() {
        return target.upgrade();
    }

    public int count() {
        return count;
    }

    public CompoundTag customDataCopy() {
        return customData.m_6426_();
    }

    @Override
    public String toString() {
        return count + "x " + type().id();
    }

    /** The upgrades one bus holds, in slot order. */
    public static final class Bag {
        public static final Bag EMPTY = new Bag(List.of());

        private final List<UpgradeStack> stacks;

        public Bag(List<UpgradeStack> stacks) {
            this.stacks = List.copyOf(stacks);
        }

        public List<UpgradeStack> stacks() {
            return stacks;
        }

        public boolean isEmpty() {
            return stacks.isEmpty();
        }

        /** The entries whose type works in the machine, in bag order. */
        public List<UpgradeStack> compatibleWith(@Nullable ResourceLocation machine) {
            return stacks.stream().filter(stack -> stack.type().compatibleWith(machine)).toList();
        }

        @Override
        public String toString() {
            return stacks.toString();
        }
    }
}
