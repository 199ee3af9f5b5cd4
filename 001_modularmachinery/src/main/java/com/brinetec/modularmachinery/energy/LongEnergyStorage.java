/*
 * A Forge EnergyStorage whose level, capacity and rates are longs. Every change of the stored level
 * runs the change callback given at construction.
 */
package com.brinetec.modularmachinery.energy;

import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraftforge.energy.EnergyStorage;

/**
 * The long fields hold the real state; the inherited int fields are kept only as a saturated copy
 * for code that reads EnergyStorage directly.
 */
public class LongEnergyStorage extends EnergyStorage implements LongEnergyAccess {
    private final long capacityL;
    private final long maxReceiveL;
    private final long maxExtractL;
    private final Runnable onChange;
    private long storedL;

    public LongEnergyStorage(long capacity, long maxReceive, long maxExtract, Runnable onChange) {
        super(EnergyAccess.asInt(capacity), EnergyAccess.asInt(maxReceive), EnergyAccess.asInt(maxExtract));
        this.capacityL = Math.max(0L, capacity);
        this.maxReceiveL = Math.max(0L, maxReceive);
        this.maxExtractL = Math.max(0L, maxExtract);
        // A null callback becomes a no-op, so setStored can run it without a check.
        this.onChange = onChange == null ? () -> { } : onChange;
    }

    public long maxReceiveL() {
        return maxReceiveL;
    }

    public long maxExtractL() {
        return maxExtractL;
    }

    /** Sets the level, clamped to 0..capacity; runs the callback only when it changes. */
    public void setStored(long value) {
        long clamped = Math.max(0L, Math.min(capacityL, value));
        if (clamped == storedL) return;
        storedL = clamped;
        // This keeps the inherited int level in step with storedL, saturated at Integer.MAX_VALUE.
        this.energy = EnergyAccess.asInt(clamped);
        onChange.run();
    }

    /**
     * Moves the level by delta, ignoring the per-operation rates but not the bounds; returns the
     * signed amount actually moved.
     */
    public long modify(long delta) {
        long before = storedL;
        // The bounds are checked without computing before + delta, so it cannot overflow. With
        // capacity 100, stored 90 and delta 20, room 10 < 20 gives a target of 100 and a return of
        // 10. With stored 30 and delta -50, the target is 0 and the return is -30. Long.MIN_VALUE
        // cannot be negated, so Long.MAX_VALUE stands in for it.
        long target = delta >= 0 ? (capacityL - before < delta ? capacityL : before + delta)
                : (before < -(delta == Long.MIN_VALUE ? Long.MAX_VALUE : -delta) ? 0L : before + delta);
        setStored(target);
        return storedL - before;
    }

    @Override
    public long receiveEnergyL(long maxReceive, boolean simulate) {
        if (!canReceive() || maxReceive <= 0) return 0L;
        // storedL stays within 0..capacity, so the room here is never negative. With stored 500 of
        // 1000, rate 100 and a request of 300, 100 moves.
        long moved = Math.min(capacityL - storedL, Math.min(maxReceiveL, maxReceive));
        if (!simulate && moved > 0) setStored(storedL + moved);
        return Math.max(0L, moved);
    }

    @Override
    public long extractEnergyL(long maxExtract, boolean simulate) {
        if (!canExtract() || maxExtract <= 0) return 0L;
        long moved = Math.min(storedL, Math.min(maxExtractL, maxExtract));
        if (!simulate && moved > 0) setStored(storedL - moved);
        return Math.max(0L, moved);
    }

    @Override
    public long getEnergyStoredL() {
        return storedL;
    }

    @Override
    public long getMaxEnergyStoredL() {
        return capacityL;
    }

    /**
     * These int methods go through the long logic, so the inherited int-only transfer code is not
     * used.
     */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return EnergyAccess.asInt(receiveEnergyL(maxReceive, simulate));
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        return EnergyAccess.asInt(extractEnergyL(maxExtract, simulate));
    }

    @Override
    public int getEnergyStored() {
        return EnergyAccess.asInt(storedL);
    }

    @Override
    public int getMaxEnergyStored() {
        return EnergyAccess.asInt(capacityL);
    }

    @Override
    public boolean canExtract() {
        // A rate of 0, including a negative rate clamped at construction, turns this direction
        // off.
        return maxExtractL > 0;
    }

    @Override
    public boolean canReceive() {
        return maxReceiveL > 0;
    }

    @Override
    public Tag serializeNBT() {
        return LongTag.m_128882_(storedL);
    }

    @Override
    public void deserializeNBT(Tag tag) {
        // Any numeric tag is read through setStored, so an out-of-range saved level is clamped to
        // capacity, and the callback runs if the level changes.
        if (tag instanceof NumericTag number) setStored(number.m_7046_());
    }
}
