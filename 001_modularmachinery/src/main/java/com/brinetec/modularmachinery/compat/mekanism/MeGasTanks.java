/*
 * Holds the gas of an ME gas bus in nine fixed tanks and keeps sixteen stocking marks. It exposes
 * them both as a Mekanism gas handler and as MeGasStorage entries for display. Each tick compares
 * the amount held of every gas with its summed marks, returns any surplus to the network, then
 * simulates an insert so it pulls only the shortfall that fits. Every change to tank contents runs
 * the changed callback. save and load keep one list element per tank and per mark, so positions
 * survive a round trip, and transactionView gives recipes a detached copy whose final tanks are
 * copied back.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.block.MeGasStorage;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;

/**
 * ME gas bus storage: nine 8000 mB tanks plus sixteen marks, each naming a gas and the amount
 * to keep stocked from the network. Recipe transactions reach this store through
 * {@link #transactionView}.
 */
public final class MeGasTanks implements MeGasStorage, IGasHandler, ResourceTransaction.OpaquePort {
    /** Per-tank capacity in mB. */
    private static final long MAX = 8000L;
    private static final int TANKS = 9;
    private static final int SLOTS = 16;
    /** Upper bound of a single mark's amount. */
    private static final int SLOT_CAP = 72000;

    /**
     * Never holds null: the constructor and load fill it with GasStack.EMPTY, and writes store
     * EMPTY for an emptied tank, so callers can test isEmpty directly.
     */
    private final GasStack[] tanks = new GasStack[TANKS];
    /**
     * A null entry marks an unused slot; amounts holds the matching count, which is 0 for unused
     * slots.
     */
    private final Gas[] marks = new Gas[SLOTS];
    private final int[] amounts = new int[SLOTS];
    /**
     * Runs after each change to tank contents; setMark does not run it.
     */
    private final Runnable changed;

    public MeGasTanks(Runnable changed) {
        this.changed = changed;
        Arrays.fill(tanks, GasStack.EMPTY);
    }

    /**
     * Gives null for a null id, an id the gas registry does not know, or one that resolves to the
     * empty gas type, so callers can treat null as no usable gas.
     */
    @Nullable public static Gas resolve(@Nullable ResourceLocation id) {
        Gas gas = id == null ? null : MekanismAPI.gasRegistry().getValue(id);
        return gas == null || gas.isEmptyType() ? null : gas;
    }

    private static Entry entry(GasStack stack) {
        return new Entry(stack.getTypeRegistryName(), stack.getAmount(),
                stack.getTextComponent(), stack.getType().getTint());
    }

    @Override public Entry contents(int tank) {
        // Both an out-of-range index and an empty tank give null rather than an entry.
        return tank >= 0 && tank < TANKS && !tanks[tank].isEmpty() ? entry(tanks[tank]) : null;
    }

    @Override public Entry mark(int slot) {
        return slot >= 0 && slot < SLOTS && marks[slot] != null
                ? entry(new GasStack(marks[slot], amounts[slot])) : null;
    }

    @Override public boolean setMark(int slot, @Nullable ResourceLocation id, int amount) {
        if (slot < 0 || slot >= SLOTS) return false;
        Gas gas = resolve(id);
        // A non-null id that does not resolve is rejected and the slot keeps its old mark; a null
        // id instead clears the slot.
        if (id != null && gas == null) return false;
        marks[slot] = gas;
        // Amounts are clamped to 1..SLOT_CAP, so 0 becomes 1 and 100000 becomes 72000; a cleared
        // slot stores 0.
        amounts[slot] = gas == null ? 0 : Math.max(1, Math.min(amount, SLOT_CAP));
        return true;
    }

    @Override public Entry containedGas(ItemStack stack) {
        Capability<IGasHandler> capability = Capabilities.GAS_HANDLER;
        if (stack.m_41619_() || capability == null) return null;
        IGasHandler item = stack.getCapability(capability).orElse(null);
        if (item == null) return null;
        // Reports only the first non-empty tank of the item's gas handler; any later gases in the
        // item are ignored.
        for (int i = 0; i < item.getTanks(); i++) {
            GasStack gas = item.getChemicalInTank(i);
            if (!gas.isEmpty()) return entry(gas);
        }
        return null;
    }

    @Override public Object handler() { return this; }

    // ===== IGasHandler =====

    @Override public int getTanks() { return TANKS; }
    @Override public GasStack getChemicalInTank(int tank) {
        return tank >= 0 && tank < TANKS ? tanks[tank].copy() : GasStack.EMPTY;
    }

    @Override
    public void setChemicalInTank(int tank, GasStack stack) {
        if (tank < 0 || tank >= TANKS) return;
        // Replaces the tank without a type check and trims the amount to MAX, so a 9000 mB stack
        // is stored as 8000.
        tanks[tank] = stack.isEmpty() ? GasStack.EMPTY : new GasStack(stack, Math.min(MAX, stack.getAmount()));
        changed.run();
    }

    @Override public long getTankCapacity(int tank) { return tank >= 0 && tank < TANKS ? MAX : 0; }
    @Override public boolean isValid(int tank, GasStack stack) {
        return tank >= 0 && tank < TANKS && !stack.isEmpty();
    }

    @Override
    public GasStack insertChemical(int tank, GasStack stack, Action action) {
        if (!isValid(tank, stack)) return stack.copy();
        GasStack mine = tanks[tank];
        // A tank holding a different gas refuses the whole offer and returns a copy of the stack.
        if (!mine.isEmpty() && !mine.isTypeEqual(stack)) return stack.copy();
        long room = MAX - mine.getAmount();
        // With 6000 mB held and 5000 offered, room is 2000, so 2000 moves and 3000 comes back;
        // SIMULATE returns the same remainder and leaves the tank unchanged.
        long moved = Math.min(room, stack.getAmount());
        if (moved > 0 && action.execute()) {
            // The new stack takes its type from the incoming stack, which also covers a tank that
            // was empty.
            tanks[tank] = new GasStack(stack, mine.getAmount() + moved);
            changed.run();
        }
        if (moved == stack.getAmount()) return GasStack.EMPTY;
        return new GasStack(stack, stack.getAmount() - moved);
    }

    @Override
    public GasStack insertChemical(GasStack stack, Action action) {
        // Works on a copy so the caller's stack is left as it was; each per-tank call returns the
        // remainder, which is offered to the next tank until nothing is left.
        GasStack rest = stack.copy();
        // Fill tanks that already hold gas first, empty tanks only after.
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < TANKS && !rest.isEmpty(); i++)
                if ((pass == 0) == !tanks[i].isEmpty())
                    rest = insertChemical(i, rest, action);
        return rest;
    }

    @Override
    public GasStack extractChemical(int tank, long amount, Action action) {
        // Non-positive amounts, bad indexes and empty tanks all yield EMPTY.
        if (tank < 0 || tank >= TANKS || amount <= 0 || tanks[tank].isEmpty()) return GasStack.EMPTY;
        GasStack mine = tanks[tank];
        long moved = Math.min(amount, mine.getAmount());
        GasStack out = new GasStack(mine, moved);
        if (action.execute()) {
            // Draining the exact amount resets the tank to EMPTY, which frees it for a different
            // gas.
            tanks[tank] = moved == mine.getAmount() ? GasStack.EMPTY : new GasStack(mine, mine.getAmount() - moved);
            changed.run();
        }
        return out;
    }

    // ===== Bus-loop logic =====

    private long held(Gas gas) {
        // Sums every tank holding this gas, comparing each tank's type to the Gas object by
        // identity.
        long total = 0;
        for (GasStack gasStack : tanks)
            if (!gasStack.isEmpty() && gasStack.getType() == gas) total += gasStack.getAmount();
        return total;
    }

    private long returnGas(Gas gas, long amount, Network network) {
        // The network's reply is only trusted within 0..amount, so an odd report cannot remove
        // more than was offered; only what the network accepted is then taken out of the tanks.
        long put = Math.max(0, Math.min(amount, network.insert(gas.getRegistryName(), amount)));
        if (put > 0) extractChemical(new GasStack(gas, put), Action.EXECUTE);
        return put;
    }

    /** Returns surplus gas to the network, then pulls what the marks still lack. */
    @Override
    public boolean tick(boolean enabled, Network network) {
        // Marks for the same gas are added together and capped at SLOT_CAP, so marks of 50000 and
        // 40000 give 72000. When the bus is disabled the map stays empty, so all held gas counts
        // as surplus and is sent back.
        Map<Gas, Long> desired = new LinkedHashMap<>();
        if (enabled) {
            for (int slot = 0; slot < SLOTS; slot++)
                if (marks[slot] != null)
                    desired.merge(marks[slot], (long) amounts[slot], (a, b) -> Math.min((long) SLOT_CAP, a + b));
        }
        boolean transferred = false;

        Map<Gas, Long> held = new LinkedHashMap<>();
        for (GasStack stack : tanks)
            if (!stack.isEmpty()) held.merge(stack.getType(), stack.getAmount(), Long::sum);
        for (Map.Entry<Gas, Long> entry : held.entrySet()) {
            // A gas without a mark has a desired amount of 0, so its whole held amount is surplus.
            long surplus = entry.getValue() - desired.getOrDefault(entry.getKey(), 0L);
            if (surplus > 0) transferred |= returnGas(entry.getKey(), surplus, network) > 0;
        }
        for (Map.Entry<Gas, Long> entry : desired.entrySet()) {
            // The held amount is counted again here because the surplus step may already have
            // drained tanks.
            long need = entry.getValue() - held(entry.getKey());
            if (need <= 0) continue;
            GasStack wanted = new GasStack(entry.getKey(), need);
            // Marks of 5000 and 4000 want 9000. With 3000 in one tank the need is 6000; the
            // simulated insert tops that tank up to 8000 and puts 1000 into an empty tank, so
            // space is 6000. Tanks full of other gases lower space.
            long space = need - insertChemical(wanted, Action.SIMULATE).getAmount();
            if (space <= 0) continue;
            // The network's answer is clamped to 0..space, so the following insert cannot go past
            // what the simulation said fits.
            long drained = Math.max(0, Math.min(space, network.extract(entry.getKey().getRegistryName(), space)));
            if (drained > 0) {
                insertChemical(new GasStack(entry.getKey(), drained), Action.EXECUTE);
                transferred = true;
            }
        }
        // True when any gas moved in either direction.
        return transferred;
    }

    // ===== Persistence =====

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag content = new ListTag();
        // An empty tank still gets an empty compound, so each list index matches its tank index on
        // load.
        for (GasStack stack : tanks) content.add(stack.isEmpty() ? new CompoundTag() : stack.write(new CompoundTag()));
        tag.m_128365_("tanks", content);
        ListTag mark = new ListTag();
        for (int i = 0; i < SLOTS; i++) {
            CompoundTag pair = new CompoundTag();
            // Unused marks are also written as empty compounds, which keeps every slot in its
            // position.
            if (marks[i] != null) {
                pair.m_128359_("gas", marks[i].getRegistryName().toString());
                pair.m_128405_("amount", amounts[i]);
            }
            mark.add(pair);
        }
        tag.m_128365_("marks", mark);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        // Everything is reset first, so tanks and marks that are missing from the tag end up empty
        // rather than keeping old values.
        Arrays.fill(tanks, GasStack.EMPTY);
        Arrays.fill(marks, null);
        Arrays.fill(amounts, 0);
        ListTag content = tag.m_128437_("tanks", 10);
        for (int i = 0; i < TANKS && i < content.size(); i++) {
            GasStack stack = GasStack.readFromNBT(content.m_128728_(i));
            // Loaded amounts are trimmed to MAX, the same rule setChemicalInTank applies.
            if (!stack.isEmpty()) tanks[i] = new GasStack(stack, Math.min(MAX, stack.getAmount()));
        }
        ListTag mark = tag.m_128437_("marks", 10);
        for (int i = 0; i < SLOTS && i < mark.size(); i++) {
            CompoundTag pair = mark.m_128728_(i);
            // Marks go through setMark, so saved data gets the same id check and amount clamp.
            setMark(i, ResourceLocation.m_135820_(pair.m_128461_("gas")), pair.m_128451_("amount"));
        }
    }

    // ===== ResourceTransaction.OpaquePort: snapshot, rollback and commit =====

    private GasStack[] snapshot() {
        // Copies each stack so later changes to the tanks do not reach the snapshot.
        return Arrays.stream(tanks).map(GasStack::copy).toArray(GasStack[]::new);
    }

    private void restore(GasStack[] snapshot) {
        // Copies again so the snapshot can be restored more than once; the array must hold at
        // least TANKS entries.
        for (int i = 0; i < TANKS; i++) tanks[i] = snapshot[i].copy();
        changed.run();
    }

    private boolean unchanged(GasStack[] snapshot) {
        // Two tanks match when their amounts agree and, if the snapshot tank is not empty, the gas
        // type is the same; an empty snapshot tank only requires the amount to match.
        for (int i = 0; i < TANKS; i++)
            if (snapshot[i].getAmount() != tanks[i].getAmount()
                    || !snapshot[i].isEmpty() && !snapshot[i].isTypeEqual(tanks[i]))
                return false;
        return true;
    }

    @Override
    public Object transactionView(ResourceTransaction transaction) {
        // The shadow starts as a copy of the current tanks and has a no-op callback, so work on it
        // during the transaction neither touches this store nor reports changes.
        GasStack[] snapshot = snapshot();
        MeGasTanks shadow = new MeGasTanks(() -> {});
        shadow.restore(snapshot);
        // Registers a check that the real tanks still match the snapshot, and a step that puts
        // them back to it.
        transaction.enlist(() -> unchanged(snapshot), () -> restore(snapshot));
        // The recorded step copies the shadow's final tanks into this store and runs changed;
        // marks are not carried over by this copy.
        transaction.record(() -> { restore(shadow.snapshot()); return true; });
        return shadow;
    }
}
