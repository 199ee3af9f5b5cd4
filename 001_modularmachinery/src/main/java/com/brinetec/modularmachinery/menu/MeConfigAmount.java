/*
 * The mouse-wheel amount control of the ME input bus's config grid. The screen packs a scroll over a
 * marked row into one menu-button id (action); the server's MeItemBusMenu.m_6366_ hands that id to
 * apply, which changes the kept amount of the row's one mark (item, gas or fluid) through the
 * bus's own setters, so their clamps and failure resets hold. A plain wheel step adds or removes
 * one unit (1 item, 1000 mB); with shift the step is ten units; with control the amount is doubled
 * or halved. Items stay within 1..their stack size, fluids within 1..the bus's tank capacity, gases
 * within 1..72000 mB.
 */
package com.brinetec.modularmachinery.menu;

import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.block.MeGasStorage;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public final class MeConfigAmount {

    public static final int SLOTS = 16;
    /** One fluid or gas unit in mB. */
    public static final int BUCKET = 1000;
    /** Upper bound of a fluid mark when the bus reports no tanks, and of every gas mark. */
    public static final int MAX_VOLUME = 72_000;

    private static final int UP = 1;
    private static final int SHIFT = 2;
    private static final int CONTROL = 4;
    private static final int FLAGS = 8;

    private MeConfigAmount() {
    }

    /** The menu-button id for a wheel step over {@code slot}. */
    public static int action(int slot, boolean up, boolean shift, boolean control) {
        return slot * FLAGS + (up ? UP : 0) + (shift ? SHIFT : 0) + (control ? CONTROL : 0);
    }

    /** Whether row {@code slot} holds a mark whose amount the wheel can change. */
    public static boolean hasMark(@Nullable MeBusAccess bus, int slot) {
        if (bus == null || slot < 0 || slot >= SLOTS) return false;
        ItemStack item = bus.configItemAt(slot);
        if (item != null && !item.m_41619_()) return true;
        if (gasMark(bus, slot) != null) return true;
        return !bus.fluidMarkStackAt(slot).isEmpty();
    }

    /**
     * Applies a button id from {@link #action} to the bus. False for an id outside the grid, a row
     * without a mark, or a step that leaves the amount as it was.
     */
    public static boolean apply(MeBusAccess bus, int action) {
        if (action < 0) return false;
        int slot = action / FLAGS;
        if (slot >= SLOTS) return false;
        boolean up = (action & UP) != 0;
        boolean shift = (action & SHIFT) != 0;
        boolean control = (action & CONTROL) != 0;

        ItemStack item = bus.configItemAt(slot);
        if (item != null && !item.m_41619_()) {
            int count = step(item.m_41613_(), 1, up, shift, control, Math.max(1, item.m_41741_()));
            if (count == item.m_41613_()) return false;
            bus.setConfigItem(slot, item.m_255036_(count));
            return true;
        }
        MeGasStorage.Entry gas = gasMark(bus, slot);
        if (gas != null) {
            int old = (int) Math.min(gas.amount(), MAX_VOLUME);
            int amount = step(old, BUCKET, up, shift, control, MAX_VOLUME);
            if (amount == old) return false;
            bus.setConfigGas(slot, gas.id(), amount);
            return true;
        }
        FluidStack fluid = bus.fluidMarkStackAt(slot);
        if (!fluid.isEmpty()) {
            int max = bus.fluidTanks() == null ? MAX_VOLUME : bus.fluidTanks().totalCapacity();
            int amount = step(fluid.getAmount(), BUCKET, up, shift, control, max);
            if (amount == fluid.getAmount()) return false;
            bus.setConfigFluidStack(slot, new FluidStack(fluid, amount));
            return true;
        }
        return false;
    }

    @Nullable
    private static MeGasStorage.Entry gasMark(MeBusAccess bus, int slot) {
        MeGasStorage gas = bus.gasTanks();
        return gas == null ? null : gas.mark(slot);
    }

    /**
     * The next amount: control doubles or halves; otherwise one unit (ten with shift) is added or
     * removed, landing on a multiple of the step. Example with unit 1000: 1500 up gives 2000, 1500
     * down gives 1000, 500 down gives 1.
     */
    static int step(int amount, int unit, boolean up, boolean shift, boolean control, int max) {
        long next;
        if (control) {
            next = up ? (long) amount * 2 : amount / 2;
        } else {
            long size = (long) unit * (shift ? 10 : 1);
            next = up ? (amount / size + 1) * size : ((amount + size - 1) / size - 1) * size;
        }
        return (int) Math.max(1, Math.min(max, next));
    }
}
