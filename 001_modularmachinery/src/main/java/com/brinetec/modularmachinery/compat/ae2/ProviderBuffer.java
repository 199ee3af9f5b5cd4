/*
 * Holds item, fluid and chemical amounts handed over by the network, each summed per key in
 * insertion order, and lets machines draw them out through extract-only item, fluid and gas
 * handlers that all route through take. Two counters track changes: revision moves on every change
 * and guards transactions, while keyRevision moves when the key set may change and refreshes the
 * handlers' cached slot lists. During a resource transaction, callers work on a shadow buffer
 * whose contents are copied back on commit or restored from a snapshot otherwise. Records that
 * cannot be read back on load are kept aside and written out again on save.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.PaidInputScope;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongBiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * Input materials received from an AE2 network by a pattern provider, exposed to machines through
 * extract-only item, fluid and (optionally) gas handlers.  Records whose key cannot be resolved are
 * kept as unresolved NBT so they survive saving.
 */
public final class ProviderBuffer implements ResourceTransaction.OpaquePort {
    /**
     * Until installGas runs, no chemical key is supported and gas() yields null.
     */
    private static Predicate<AEKey> chemicalKey = key -> false;
    private static Function<ProviderBuffer, Object> gasFactory = buffer -> null;

    /** Registers the test for chemical keys and the factory for the gas handler. */
    public static void installGas(Predicate<AEKey> isChemical, Function<ProviderBuffer, Object> factory) {
        chemicalKey = Objects.requireNonNull(isChemical);
        gasFactory = Objects.requireNonNull(factory);
    }

    /**
     * Iteration order fixes slot and tank indices; zero amounts stay here only in a buffer that
     * retains empty keys.
     */
    private final LinkedHashMap<AEKey, Long> contents = new LinkedHashMap<>();
    /**
     * Counted by isEmpty and shown as a single row by rowCount and preview, whatever its length.
     */
    private ListTag unresolved = new ListTag();
    private final Runnable changed;
    private final BooleanSupplier accessible;
    /**
     * Bumped on every change; transactionView compares it to decide whether the live buffer was
     * touched meanwhile.
     */
    private long revision;
    private long keyRevision;
    /**
     * True only for the shadow built in transactionView, so a key drained to zero keeps its slot
     * and later indices do not shift mid-transaction.
     */
    private final boolean retainEmptyKeys;
    private final Items items = new Items();
    private final Fluids fluids = new Fluids();
    private Object gas;
    /**
     * Default callback does nothing; it is handed to PaidInputScope whenever consumption is
     * observed.
     */
    private Supplier<Consumer<MachineControllerBlockEntity>> consumption = () -> controller -> {};

    public ProviderBuffer(Runnable changed, BooleanSupplier accessible) {
        this(changed, accessible, false);
    }

    /** The consumption supplier provides the callback passed along when input consumption is observed. */
    public ProviderBuffer(
            Runnable changed,
            BooleanSupplier accessible,
            Supplier<Consumer<MachineControllerBlockEntity>> consumption) {
        // Chains first so the fields are set, then replaces the default no-op consumption
        // callback.
        this(changed, accessible, false);
        this.consumption = consumption;
    }

    private ProviderBuffer(Runnable changed, BooleanSupplier accessible, boolean retainEmptyKeys) {
        this.changed = changed;
        this.accessible = accessible;
        this.retainEmptyKeys = retainEmptyKeys;
    }

    public boolean accessible() {
        return accessible.getAsBoolean();
    }

    /** Items, fluids and, when installed, chemical keys can be held. */
    public static boolean supports(AEKey key) {
        return key instanceof AEItemKey || key instanceof AEFluidKey || chemicalKey.test(key);
    }

    public long amount(AEKey key) {
        return contents.getOrDefault(key, 0L);
    }

    /**
     * Returns a detached copy with zero amounts left out, so callers such as returnToNetwork may
     * change the buffer while iterating it.
     */
    public Map<AEKey, Long> entries() {
        Map<AEKey, Long> result = new LinkedHashMap<>();
        contents.forEach(
                (key, amount) -> {
                    if (amount > 0) result.put(key, amount);
                });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Unlike entries, zero-amount keys are included, which keeps shadow slot lists stable.
     */
    public List<AEKey> keys(Predicate<AEKey> filter) {
        return contents.keySet().stream().filter(filter).toList();
    }

    public boolean isEmpty() {
        return unresolved.isEmpty() && contents.values().stream().noneMatch(amount -> amount > 0);
    }

    private void changed() {
        revision++;
        changed.run();
    }

    /** Adds all counters to the contents at once.  A negative amount, an unsupported key or an overflow
     * rejects the whole input and leaves the contents unchanged. */
    public boolean accept(KeyCounter[] holders) {
        // All counters are merged into a copy first, so an early return leaves the live contents
        // untouched; for example, 10 held plus Long.MAX_VALUE makes addExact throw and nothing is
        // added. Zero amounts are skipped.
        LinkedHashMap<AEKey, Long> next = new LinkedHashMap<>(contents);
        try {
            for (KeyCounter holder : holders) {
                for (Object2LongMap.Entry<AEKey> entry : holder) {
                    long amount = entry.getLongValue();
                    AEKey key = entry.getKey();
                    if (amount < 0 || !supports(key)) {
                        return false;
                    }
                    if (amount > 0) {
                        next.put(key, Math.addExact(next.getOrDefault(key, 0L), amount));
                    }
                }
            }
        } catch (ArithmeticException overflow) {
            return false;
        }
        contents.clear();
        contents.putAll(next);
        keyRevision++;
        changed();
        return true;
    }

    /**
     * Gives min(amount, held) and only changes state when executing: holding 5 and asking for 8
     * returns 5 and removes the key. An inaccessible buffer or a non-positive request gives 0, and
     * simulation returns the same figure without changing anything.
     */
    public long take(AEKey key, long amount, boolean execute) {
        if (!accessible() || amount <= 0) return 0;
        long moved = Math.min(amount, amount(key));
        if (moved > 0 && execute) {
            // Must run before updateAmount so its snapshot still holds the amounts from before the
            // take.
            observeConsumption();
            updateAmount(key, amount(key) - moved);
            changed();
        }
        return moved;
    }

    /** @param insert inserts up to the supplied amount into the network and returns how much was accepted */
    public long returnToNetwork(
            ToLongBiFunction<AEKey, Long> insert) {
        long total = 0;
        for (Map.Entry<AEKey, Long> entry : entries().entrySet()) {
            // The insert result is clamped to what is held: an answer of 100 for 40 held removes
            // 40, and a negative answer removes nothing.
            long inserted =
                    Math.max(0, Math.min(entry.getValue(), insert.applyAsLong(entry.getKey(), entry.getValue())));
            if (inserted > 0) {
                updateAmount(entry.getKey(), amount(entry.getKey()) - inserted);
                changed();
                // Saturates at Long.MAX_VALUE instead of wrapping.
                total = total > Long.MAX_VALUE - inserted ? Long.MAX_VALUE : total + inserted;
            }
        }
        return total;
    }

    private void updateAmount(AEKey key, long amount) {
        // Only the removal of a key bumps keyRevision; a new amount for an existing key keeps the
        // handlers' cached slot lists valid.
        if (amount == 0 && !retainEmptyKeys) {
            contents.remove(key);
            keyRevision++;
        } else {
            contents.put(key, amount);
        }
    }

    /**
     * Serves both as commit from the shadow and as restore from the snapshot; non-positive amounts
     * are dropped unless empty keys are retained.
     */
    private void replaceContents(Map<AEKey, Long> values, ListTag missing) {
        observeConsumption();
        contents.clear();
        values.forEach(
                (key, amount) -> {
                    if (amount > 0 || retainEmptyKeys) contents.put(key, amount);
                });
        unresolved = missing.m_6426_();
        keyRevision++;
        changed();
    }

    private void observeConsumption() {
        // Does nothing outside a capturing scope; the check given to the scope compares current
        // amounts with this snapshot, and a removed key reads as 0, so it counts as consumed.
        if (!PaidInputScope.capturing()) return;
        Map<AEKey, Long> before = new LinkedHashMap<>(contents);
        Consumer<MachineControllerBlockEntity> owner = consumption.get();
        PaidInputScope.observe(
                this,
                () -> before.entrySet().stream()
                        .anyMatch(entry -> amount(entry.getKey()) < entry.getValue()),
                owner);
    }

    public IItemHandler items() {
        return items;
    }

    public IFluidHandler fluids() {
        return fluids;
    }

    public Object gas() {
        // Built once per buffer; if the factory returns null, it is asked again on the next call.
        if (gas == null) gas = gasFactory.apply(this);
        return gas;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        // Only positive amounts are written, followed by the unresolved records.
        for (Map.Entry<AEKey, Long> entry : entries().entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128365_("key", entry.getKey().toTagGeneric());
            value.m_128356_("amount", entry.getValue());
            list.add(value);
        }
        // Preserve records that could not be resolved to a supported key.
        for (Tag value : unresolved) list.add(value.m_6426_());
        tag.m_128365_("entries", list);
        return tag;
    }

    /**
     * Rebuilds the state without running the change callback; only the counters move so caches and
     * transactions see the reload.
     */
    public void load(CompoundTag tag) {
        contents.clear();
        unresolved = new ListTag();
        for (Tag raw : tag.m_128437_("entries", 10)) {
            CompoundTag value = (CompoundTag) raw;
            long amount = value.m_128454_("amount");
            // Records with non-positive amounts are dropped, not kept as unresolved.
            if (amount <= 0) continue;
            AEKey key = AEKey.fromTagGeneric(value.m_128469_("key"));
            if (key == null
                    || !supports(key)
                    || amount(key) > Long.MAX_VALUE - amount) {
                // Unknown, unsupported or overflowing records are kept as unresolved.
                unresolved.add(value.m_6426_());
                continue;
            }
            contents.put(key, amount(key) + amount);
        }
        keyRevision++;
        revision++;
    }

    public int rowCount() {
        // Matches the rows preview can produce: one per positive entry plus one for all unresolved
        // records together.
        return (int)
                contents.values().stream().filter(amount -> amount > 0).count()
                        + (unresolved.isEmpty() ? 0 : 1);
    }

    /** Row snapshot for display: slot, amount, kind, serialized name and, for items, an icon. */
    public List<CompoundTag> preview(int slot, int limit) {
        return preview(slot, limit, 0);
    }

    /** Returns at most {@code limit} rows after skipping {@code skip} entries.  Oversized display names and
     * item icons are replaced by shorter forms. */
    public List<CompoundTag> preview(int slot, int limit, int skip) {
        List<CompoundTag> list = new ArrayList<>();
        for (Map.Entry<AEKey, Long> entry : entries().entrySet()) {
            // Skip counts entries, so the unknown row appears only when skip equals the entry
            // count or less: with 3 entries, skip 3 and limit 5, only that row is returned; with
            // skip 4, none.
            if (skip > 0) {
                skip--;
                continue;
            }
            if (list.size() >= limit) break;
            CompoundTag row = new CompoundTag();
            row.m_128405_("slot", slot);
            row.m_128356_("amount", entry.getValue());
            Component display = entry.getKey().getDisplayName();
            String displayJson = Component.Serializer.m_130703_(display);
            if (displayJson.length() > 2048) {
                String plain = display.getString();
                // A display JSON longer than 2048 characters is rebuilt from at most the first 256
                // characters of plain text plus an ellipsis.
                displayJson = Component.Serializer.m_130703_(Component.m_237113_(
                        plain.substring(0, Math.min(256, plain.length())) + "…"));
            }
            row.m_128359_("name", displayJson);
            // Keys that are neither items nor fluids are reported as gas.
            AEKey key = entry.getKey();
            row.m_128359_(
                    "kind",
                    key instanceof AEItemKey
                            ? "item"
                            : key instanceof AEFluidKey ? "fluid" : "gas");
            if (key instanceof AEItemKey item) {
                ItemStack stack = item.toStack();
                CompoundTag icon = stack.m_41739_(new CompoundTag());
                if (icon.m_263179_() > 4096) {
                    icon = new ItemStack(stack.m_41720_()).m_41739_(new CompoundTag());
                }
                row.m_128365_("icon", icon);
            }
            list.add(row);
        }
        if (!unresolved.isEmpty() && skip == 0 && list.size() < limit) {
            CompoundTag row = new CompoundTag();
            row.m_128405_("slot", slot);
            // Amount here is the number of unresolved records, not a quantity.
            row.m_128356_("amount", unresolved.size());
            row.m_128359_("kind", "unknown");
            row.m_128359_(
                    "name",
                    Component.Serializer.m_130703_(Component.m_237115_(
                            "gui.modular_machinery_reborn.mepatternprovider.unknown")));
            list.add(row);
        }
        return list;
    }

    @Override
    public Object transactionView(ResourceTransaction tx) {
        // The transaction works on a shadow copy.  The enlisted check requires that the live buffer is
        // unchanged and accessible; the recorded action copies the shadow's contents back.
        LinkedHashMap<AEKey, Long> before = new LinkedHashMap<>(contents);
        ListTag missing = unresolved.m_6426_();
        long expected = revision;
        // The shadow shares the accessibility test but has a no-op change callback, so work inside
        // the transaction never signals the owner.
        ProviderBuffer shadow = new ProviderBuffer(() -> {}, accessible, true);
        shadow.contents.putAll(before);
        shadow.unresolved = missing.m_6426_();
        tx.enlist(
                () -> revision == expected && accessible(),
                () -> replaceContents(before, missing));
        tx.record(
                () -> {
                    // On the live buffer, zero amounts left in the shadow are dropped here because
                    // it does not retain empty keys.
                    replaceContents(shadow.contents, shadow.unresolved);
                    return true;
                });
        return shadow;
    }

    /** Exposes the item keys as extract-only slots. */
    private final class Items implements IItemHandler, ResourceTransaction.OpaquePort {
        /**
         * Starts at -1 so the first call always builds the list, as keyRevision starts at 0.
         */
        private long cachedRevision = -1;
        private List<AEKey> cachedKeys = List.of();

        private List<AEKey> keys() {
            if (cachedRevision != keyRevision) {
                cachedKeys = ProviderBuffer.this.keys(key -> key instanceof AEItemKey);
                cachedRevision = keyRevision;
            }
            return cachedKeys;
        }

        @Override
        public int getSlots() {
            return keys().size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            List<AEKey> keys = keys();
            return accessible() && slot >= 0 && slot < keys.size()
                    ? ((AEItemKey) keys.get(slot)).toStack((int) Math.min(Integer.MAX_VALUE, amount(keys.get(slot))))
                    : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Inserting is refused by handing back the whole stack.
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            List<AEKey> keys = keys();
            if (slot < 0 || slot >= keys.size()) return ItemStack.f_41583_;
            AEItemKey key = (AEItemKey) keys.get(slot);
            // The cast cannot lose value because take never returns more than the int requested;
            // an inaccessible buffer yields an empty stack of the key.
            return key.toStack((int) take(key, amount, !simulate));
        }

        @Override
        public int getSlotLimit(int slot) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        public Object transactionView(ResourceTransaction tx) {
            // Inside a transaction, extraction goes to the shadow buffer's handler, not to the
            // live contents.
            return ((ProviderBuffer) tx.opaque(ProviderBuffer.this)).items();
        }
    }

    private final class Fluids implements IFluidHandler, ResourceTransaction.OpaquePort {
        private long cachedRevision = -1;
        private List<AEKey> cachedKeys = List.of();

        private List<AEKey> keys() {
            if (cachedRevision != keyRevision) {
                cachedKeys = ProviderBuffer.this.keys(key -> key instanceof AEFluidKey);
                cachedRevision = keyRevision;
            }
            return cachedKeys;
        }

        @Override
        public int getTanks() {
            return keys().size();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            List<AEKey> keys = keys();
            return accessible() && tank >= 0 && tank < keys.size()
                    ? ((AEFluidKey) keys.get(tank))
                            .toStack((int) Math.min(Integer.MAX_VALUE, amount(keys.get(tank))))
                    : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack stack, IFluidHandler.FluidAction action) {
            if (stack.isEmpty()) return FluidStack.EMPTY;
            // Draining by stack matches the exact fluid key, whether or not it sits in a tank
            // slot.
            AEFluidKey key = AEFluidKey.of(stack);
            return key == null
                    ? FluidStack.EMPTY
                    : key.toStack((int) take(key, stack.getAmount(), action.execute()));
        }

        @Override
        public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
            // Drains only from the first fluid key in slot order that still holds some amount; the
            // cast is bounded by the int request.
            for (AEKey key : keys()) {
                long moved = take(key, amount, action.execute());
                if (moved > 0) return ((AEFluidKey) key).toStack((int) moved);
            }
            return FluidStack.EMPTY;
        }

        @Override
        public Object transactionView(ResourceTransaction tx) {
            return ((ProviderBuffer) tx.opaque(ProviderBuffer.this)).fluids();
        }
    }
}
