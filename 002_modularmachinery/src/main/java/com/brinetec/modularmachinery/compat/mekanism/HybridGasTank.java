/*
 * Gas tank for a machine hatch that shares the hatch with a fluid tank: gas is accepted only while
 * the hatch holds no fluid, and setting gas directly empties the fluid. The gas type is kept as a
 * one-unit stack, with the real quantity in a separate long, and mutations report through the
 * onChanged callback. For recipe transactions, transactionView returns a working copy whose
 * executed inserts and extracts are recorded as replays against this tank, plus a snapshot of gas
 * and fluid that the transaction can check and restore. It also keeps diagnostic counters for
 * inserts and for restoring saved gas.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.registries.IForgeRegistry;

final class HybridGasTank implements IGasHandler, ResourceTransaction.OpaquePort {
    private static final int TANKS = 1;

    private final MachineHatchBlockEntity hatch;
    private final FluidTank fluid;
    private final long capacity;
    private final Runnable onChanged;

    private GasStack stored = GasStack.EMPTY;
    private long amount;

    HybridGasTank(MachineHatchBlockEntity hatch, FluidTank fluid, Runnable onChanged) {
        this.hatch = hatch;
        this.fluid = fluid;
        this.onChanged = onChanged;
        // Capacity is read from the fluid tank once, at construction, and is at least 1.
        this.capacity = Math.max(1L, fluid.getCapacity());
    }

    boolean isValid() {
        return hatch != null && fluid != null;
    }

    @Override
    public int getTanks() {
        return TANKS;
    }

    @Override
    public Object transactionView(ResourceTransaction transaction) {
        // Snapshots of the real gas and fluid taken before any change; the check and the restore
        // handed to enlist compare against these and write them back.
        GasStack before = current().copy();
        FluidStack fluidBefore = hatch.realFluidStack();

        IFluidHandler fluidView = transaction.fluids(fluid);

        // Changes only its copy working; the real tank changes only when the transaction runs the
        // recorded replays.
        class GasView implements IGasHandler {
            private GasStack working = before.copy();

            @Override
            public int getTanks() {
                return TANKS;
            }

            @Override
            public GasStack getChemicalInTank(int tank) {
                return tank == 0 ? working.copy() : GasStack.EMPTY;
            }

            @Override
            public void setChemicalInTank(int tank, GasStack stack) {
                throw new UnsupportedOperationException("Recipe transactions use insert/extract");
            }

            @Override
            public long getTankCapacity(int tank) {
                return HybridGasTank.this.getTankCapacity(tank);
            }

            @Override
            public boolean isValid(int tank, GasStack stack) {
                return HybridGasTank.this.isValid(tank, stack);
            }

            @Override
            public GasStack insertChemical(int tank, GasStack stack, Action action) {
                // Refuses when the transaction's fluid view shows fluid, matching the real tank's
                // rule against holding gas alongside fluid, and when the working gas is of another
                // type.
                if (tank != 0 || stack.isEmpty()
                        || !fluidView.getFluidInTank(0).isEmpty()
                        || (!working.isEmpty() && !working.isTypeEqual(stack))) {
                    return stack;
                }
                // Accepts up to the free space: with capacity 1000, 800 working and 500 offered,
                // it accepts 200 and returns 300.
                long n = Math.min(stack.getAmount(), Math.max(0L, capacity - working.getAmount()));
                if (n <= 0L) {
                    return stack;
                }
                if (action.execute()) {
                    working = new GasStack(stack, working.getAmount() + n);
                    // The replay succeeds only if the real tank takes all n.
                    transaction.record(
                            () -> HybridGasTank.this.insertChemical(tank, new GasStack(stack, n), Action.EXECUTE).isEmpty());
                }
                return n == stack.getAmount() ? GasStack.EMPTY : new GasStack(stack, stack.getAmount() - n);
            }

            @Override
            public GasStack extractChemical(int tank, long requested, Action action) {
                if (tank != 0 || requested <= 0L || working.isEmpty()) {
                    return GasStack.EMPTY;
                }
                long n = Math.min(working.getAmount(), requested);
                GasStack result = new GasStack(working, n);
                if (action.execute() && n > 0L) {
                    working = working.getAmount() == n ? GasStack.EMPTY : new GasStack(working, working.getAmount() - n);
                    // The replay succeeds only if the real tank gives back exactly n.
                    transaction.record(() -> HybridGasTank.this.extractChemical(tank, n, Action.EXECUTE).getAmount() == n);
                }
                return result;
            }
        }

        GasView view = new GasView();
        // Couples the fluid tank to this view with a condition that holds while the working copy
        // contains gas.
        transaction.coupleFluidTank(fluid, () -> !view.working.isEmpty());
        transaction.enlist(() -> {
            GasStack now = current();
            // Gas counts as unchanged when both snapshots are empty, or both hold the same type
            // and amount; the fluid must also be identical to its snapshot.
            boolean gasUnchanged = before.isEmpty()
                    ? now.isEmpty()
                    : !now.isEmpty() && before.isTypeEqual(now) && before.getAmount() == now.getAmount();
            return gasUnchanged && fluidBefore.isFluidStackIdentical(hatch.realFluidStack());
        }, () -> {
            // Gas is restored first because setGas empties the fluid tank; setting the fluid
            // afterwards puts the fluid snapshot back.
            setChemicalInTank(0, before.copy());
            fluid.setFluid(fluidBefore.copy());
        });
        return view;
    }

    @Override
    public GasStack getChemicalInTank(int tank) {
        return tank == 0 ? current() : GasStack.EMPTY;
    }

    @Override
    public void setChemicalInTank(int tank, GasStack stack) {
        if (tank != 0) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            clear();
        } else {
            setGas(stack);
        }
    }

    @Override
    public long getTankCapacity(int tank) {
        return tank == 0 ? capacity : 0L;
    }

    @Override
    public boolean isValid(int tank, GasStack stack) {
        return tank == 0;
    }

    /** Counts what {@link #insertChemical} was offered and why it refused. */
    private final InsertTally insertTally = new InsertTally();

    /**
     * Tallies for {@link #insertChemical}: how often it was called, how many calls were accepted,
     * how many of those executed, and the rejection reasons with their counts.
     */
    static final class InsertTally {
        private int calls;
        private int successful;
        private int withExecute;
        private final Map<String, Integer> rejections = new LinkedHashMap<>();

        /**
         * Notes that begin with the same marker the accepted branch writes count as successes.
         * Every other note is a rejection keyed by its full text, so rejections that embed amounts
         * or gas names are counted separately.
         */
        synchronized void note(String note) {
            calls++;
            if (note.startsWith("受理")) {
                successful++;
            } else {
                rejections.merge(note, 1, Integer::sum);
            }
        }

        synchronized void noteExecute() {
            withExecute++;
        }

        synchronized String describe() {
            if (calls == 0) {
                return "从未被调用（管道没有往里灌过）";
            }
            return "调用 " + calls + " 次，受理 " + successful + " 次"
                + (withExecute > 0 ? "（其中 EXECUTE " + withExecute + " 次）" : "")
                + (rejections.isEmpty() ? "" : "，拒绝明细 " + rejections);
        }
    }

    /**
     * Delegates to insertChemicalInternal, then passes a one-line record of the request, the tank
     * state after it and the result to MekanismProbe.insert.
     */
    @Override
    public GasStack insertChemical(int tank, GasStack stack, Action action) {
        GasStack result = insertChemicalInternal(tank, stack, action);
        MekanismProbe.insert("tank=" + tank + " stack=" + describe(stack) + " action=" + action
            + " stored=" + describe(stored) + " amount=" + amount + " capacity=" + getTankCapacity(0)
            + " -> " + describe(result));
        return result;
    }

    private GasStack insertChemicalInternal(int tank, GasStack stack, Action action) {
        // A null stack returns EMPTY; an empty stack, or any tank other than 0, gets the stack
        // back unchanged.
        if (tank != 0 || stack == null || stack.isEmpty()) {
            insertTally.note("参数不对（tank=" + tank + " 或空栈）");
            return stack == null ? GasStack.EMPTY : stack;
        }
        // Checks the hatch's real fluid amount, so gas is refused while any fluid is present.
        if (hatch.realFluidAmount() > 0) {
            insertTally.note("被拒：仓内仍有流体");
            return stack;
        }
        if (!sameType(stack)) {
            insertTally.note("被拒：罐里是别种气体（现在 " + describe(stored) + "，来的是 " + describe(stack) + "）");
            return stack;
        }

        long free = capacity - amount;
        if (free <= 0L) {
            insertTally.note("被拒：气罐已满（容量 " + capacity + "，已存 " + amount
                + "，来的是 " + describe(stack) + "）");
            return stack;
        }
        // Example: capacity 1000, 700 stored and 500 offered accept 300 and return 200.
        long accepted = Math.min(free, stack.getAmount());
        if (accepted <= 0L) {
            insertTally.note("被拒：可接受量为 0");
            return stack;
        }
        if (action.execute()) {
            insertTally.noteExecute();
            amount += accepted;
            // Only the type is kept, at amount 1; the quantity lives in amount.
            stored = new GasStack(stack, 1L);
            changed();
        }
        // Simulated acceptances are noted as accepted too; only noteExecute counts the executed
        // ones.
        insertTally.note("受理 " + describe(stack) + " 的 " + accepted + " mB（" + action + "）");
        long leftover = stack.getAmount() - accepted;
        return leftover <= 0L ? GasStack.EMPTY : new GasStack(stack, leftover);
    }

    private static String describe(@Nullable GasStack stack) {
        if (stack == null) {
            return "null";
        }
        if (stack.isEmpty()) {
            return "EMPTY";
        }
        return stack.getTypeRegistryName() + " x" + stack.getAmount();
    }

    String describeContents() {
        return describeShort() + " / 容量 " + capacity + " mB";
    }

    String describeShort() {
        return amount > 0L && !stored.isEmpty() ? describe(stored) + " x" + amount + " mB" : "空";
    }

    long capacity() {
        return capacity;
    }

    /** Colour shown when the tank is empty or the gas tint cannot be read. */
    private static final int EMPTY_TINT = 0x9E9E9E;

    int tint() {
        if (amount <= 0L || stored.isEmpty()) {
            return EMPTY_TINT;
        }
        try {
            return stored.getChemicalTint();
        } catch (Throwable unavailable) {
            // Fall back to the empty colour if the tint is not available.
            return EMPTY_TINT;
        }
    }

    /** The stored amount in mB, for the hatch menu. */
    long amountForMenu() {
        return amount;
    }

    /** See {@link #insertChemical}: the insert tallies described in one line. */
    String describeInserts() {
        return insertTally.describe();
    }

    @Override
    public GasStack extractChemical(int tank, long amount, Action action) {
        if (tank != 0 || amount <= 0L || this.amount <= 0L) {
            return GasStack.EMPTY;
        }
        // Takes at most what is stored and labels it with the stored type; a request of 0 or an
        // empty tank gives EMPTY.
        long taken = Math.min(amount, this.amount);
        GasStack out = new GasStack(stored, taken);
        if (action.execute()) {
            this.amount -= taken;
            // Reaching zero clears the type as well, so the next insert may bring any gas.
            if (this.amount <= 0L) {
                clear();
            } else {
                changed();
            }
        }
        return out;
    }

    void writeToNbt(CompoundTag tag) {
        // An empty tank writes nothing, so readFromNbt finds no gas tag and leaves the tank empty.
        if (amount <= 0L || stored.isEmpty()) {
            return;
        }
        CompoundTag gas = new CompoundTag();
        gas.m_128359_("id", String.valueOf(stored.getTypeRegistryName()));
        gas.m_128356_("amount", amount);
        tag.m_128365_(TAG_GAS, gas);
    }

    void readFromNbt(CompoundTag tag) {
        // Resets first, so a tag with no gas, a non-positive amount or an unknown gas leaves the
        // tank empty instead of keeping old contents.
        stored = GasStack.EMPTY;
        amount = 0L;
        if (!tag.m_128441_(TAG_GAS)) {
            return;
        }
        CompoundTag gas = tag.m_128469_(TAG_GAS);
        long saved = gas.m_128454_("amount");
        if (saved <= 0L) {
            return;
        }
        String idText = gas.m_128461_("id");
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        Gas type = id == null ? null : lookup(id);
        if (type == null) {
            // Unknown gas: record what was seen and leave the tank empty.
            lastUnreadable = idText + " x" + saved + " mB（" + (id == null ? "id 无法解析" : "注册表此刻没有它") + "）";
            UNREADABLE.incrementAndGet();
            return;
        }
        stored = new GasStack(type, 1L);
        // A saved amount above the current capacity is cut down: 12000 saved into an 8000 tank
        // gives 8000.
        amount = Math.min(saved, capacity);
        RESTORED.incrementAndGet();
    }

    /**
     * How often stored gas was read back from a saved hatch, how often it named a gas that could not
     * be found (see {@link #readFromNbt}), and the last such entry.
     */
    private static final AtomicInteger UNREADABLE = new AtomicInteger();
    private static final AtomicInteger RESTORED = new AtomicInteger();
    private static volatile String lastUnreadable = "（没有）";

    /**
     * The counters are static, so they cover every tank of this class together.
     */
    static String restoreCounters() {
        return "读盘恢复成功 " + RESTORED.get() + " 次 / **存档里有却读不出来** " + UNREADABLE.get()
            + " 次；最近一次读不出来的是: " + lastUnreadable;
    }

    /**
     * Returns null when the registry is missing, when the id maps to the empty gas, or when the
     * lookup throws, so readFromNbt handles each of these cases as an unknown gas.
     */
    @Nullable
    private static Gas lookup(ResourceLocation id) {
        try {
            IForgeRegistry<Gas> registry = MekanismAPI.gasRegistry();
            if (registry == null) {
                return null;
            }
            Gas gas = registry.getValue(id);
            return gas == MekanismAPI.EMPTY_GAS ? null : gas;
        } catch (Throwable unavailable) {
            return null;
        }
    }

    /**
     * Builds the full stack from type and amount; a positive amount with no type, or a type with
     * no amount, reads as EMPTY.
     */
    private GasStack current() {
        return amount > 0L && !stored.isEmpty() ? new GasStack(stored, amount) : GasStack.EMPTY;
    }

    /**
     * An empty tank accepts any type.
     */
    private boolean sameType(GasStack stack) {
        return stored.isEmpty() || stored.isTypeEqual(stack);
    }

    /**
     * Clamps the amount to capacity and empties the fluid tank, since the hatch holds either gas
     * or fluid.
     */
    private void setGas(GasStack stack) {
        stored = new GasStack(stack, 1L);
        amount = Math.min(stack.getAmount(), capacity);
        fluid.setFluid(FluidStack.EMPTY);
        changed();
    }

    private void clear() {
        stored = GasStack.EMPTY;
        amount = 0L;
        changed();
    }

    private void changed() {
        // onChanged may be null, in which case changes are not reported.
        if (onChanged != null) {
            onChanged.run();
        }
    }

    IGasHandler handler() {
        return this;
    }

    static final String TAG_GAS = "gas";
}
