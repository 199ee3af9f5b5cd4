/*
 * Connects a LongEnergyStorage to a Flux Networks TransferHandler as either an input point or an
 * output point, with a budget for each cycle. Transfers work only between onCycleStart and
 * onCycleEnd. During that window, spent adds up the energy moved and shrinks what getRequest and
 * removeFromBuffer allow, and onCycleEnd turns it into mChange. mBuffer is re-read from the
 * storage after every change, so it always mirrors the stored energy.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import net.minecraft.nbt.CompoundTag;

import sonar.fluxnetworks.common.connection.TransferHandler;

public final class WirelessFluxTransfer extends TransferHandler {

    private final LongEnergyStorage storage;
    private final boolean input;
    private final BooleanSupplier active;
    private final LongSupplier hardwareLimit;
    private final IntSupplier pointCount;
    private final Runnable beforeCycle;
    /**
     * cycling is true only between onCycleStart and onCycleEnd or a network change, and spent
     * counts energy moved in that window.
     */
    private boolean cycling;
    private long spent;

    public WirelessFluxTransfer(LongEnergyStorage storage,
                                boolean input,
                                BooleanSupplier active,
                                LongSupplier hardwareLimit,
                                IntSupplier pointCount) {
        this(storage, input, active, hardwareLimit, pointCount, () -> {});
    }

    public WirelessFluxTransfer(LongEnergyStorage storage,
                                boolean input,
                                BooleanSupplier active,
                                LongSupplier hardwareLimit,
                                IntSupplier pointCount,
                                Runnable beforeCycle) {
        // Only the hardware limit read at construction reaches the superclass; budget() re-reads
        // the supplier on every call, so later changes still cap transfers.
        super(hardwareLimit.getAsLong());
        this.storage = storage;
        this.input = input;
        this.active = active;
        this.hardwareLimit = hardwareLimit;
        this.pointCount = pointCount;
        this.beforeCycle = beforeCycle;
    }

    /**
     * Long.MAX_VALUE split over pointCount points keeps all points' budgets, summed, within a
     * long, and zero or fewer points divide by 1. Example: hardware 1000, getLimit 500 and 4
     * points gives min(about 2.3e18, 1000, 500) = 500.
     */
    private long budget() {
        long safeShare = Long.MAX_VALUE / Math.max(1, this.pointCount.getAsInt());
        return Math.min(safeShare,
                Math.min(Math.max(0L, this.hardwareLimit.getAsLong()), Math.max(0L, getLimit())));
    }

    private long available() {
        // Outside a cycle spent is ignored, so the whole budget shows; the result never drops
        // below zero.
        return Math.max(0L, budget() - (cycling ? spent : 0L));
    }

    public void refresh() {
        mBuffer = storage.getEnergyStoredL();
    }

    public void onCycleStart() {
        // beforeCycle runs first so that the refresh after it captures any storage change it
        // makes.
        beforeCycle.run();
        refresh();
        spent = 0L;
        cycling = true;
        mChange = 0L;
    }

    public long getRequest() {
        return input && active.getAsBoolean()
                ? Math.min(storage.getMaxEnergyStoredL() - storage.getEnergyStoredL(), available())
                : 0L;
    }

    public void addToBuffer(long amount) {
        // The request already subtracts spent, so repeated calls cannot overshoot. Outputs always
        // request 0, so any positive amount on an output throws.
        if (!cycling || amount < 0L || amount > getRequest()) {
            throw new IllegalArgumentException("Flux transfer exceeds request");
        }
        storage.setStored(storage.getEnergyStoredL() + amount);
        spent += amount;
        refresh();
    }

    public long removeFromBuffer(long amount) {
        if (input || !cycling || !active.getAsBoolean() || amount <= 0L) {
            return 0L;
        }
        // Example: asked for 700 with 300 stored and 500 available, this moves 300.
        long moved = Math.min(amount, Math.min(storage.getEnergyStoredL(), available()));
        storage.setStored(storage.getEnergyStoredL() - moved);
        spent += moved;
        refresh();
        return moved;
    }

    public void onCycleEnd() {
        // Inputs report -spent and outputs +spent.
        mChange = input ? -spent : spent;
        cycling = false;
        refresh();
    }

    @Override
    public void onNetworkChanged() {
        super.onNetworkChanged();
        cycling = false;
        spent = 0L;
        refresh();
    }

    @Override
    public void writeCustomTag(CompoundTag tag, byte type) {
        super.writeCustomTag(tag, type);
        // Type 19 gets no buffer entry, and readCustomTag skips that type entirely.
        if (type != 19) {
            tag.m_128356_("buffer", storage.getEnergyStoredL());
        }
    }

    @Override
    public void readCustomTag(CompoundTag tag, byte type) {
        if (type == 19) {
            return;
        }
        super.readCustomTag(tag, type);
        // The mBuffer left by the superclass read, clamped at zero, becomes the stored energy. It
        // is reassigned last so mBuffer ends equal to it, and any open cycle is dropped.
        long receivedBuffer = Math.max(0L, mBuffer);
        storage.setStored(receivedBuffer);
        setLimit(getRawLimit());
        setPriority(getRawPriority());
        cycling = false;
        spent = 0L;
        mBuffer = receivedBuffer;
    }
}
