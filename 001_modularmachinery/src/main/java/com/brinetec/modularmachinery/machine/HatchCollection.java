/*
 * The ports a formed machine reads and fills: item handlers, fluid handlers, energy storages, gas
 * handlers and magic ports, each marked input or output, with the selector tag of the structure
 * position it came from and an input group (-1 = ungrouped). Requirements see a filtered copy:
 * withGroup keeps the ungrouped inputs plus that group's inputs (outputs are never grouped),
 * withSelectorTag keeps only ports carrying a tag. transactionView swaps every handler for its view
 * in a ResourceTransaction, so a whole recipe step can be checked and committed at once. A
 * collection never changes after build.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.block.HatchKind;
import com.brinetec.modularmachinery.compat.ModCompat;
import com.brinetec.modularmachinery.magic.MagicPort;
import com.brinetec.modularmachinery.recipe.ResourceTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class HatchCollection {
    public static final HatchCollection EMPTY = builder().build();

    /** One handler of a hatch, with its direction, structure tag and input group. */
    public record Port<T>(T handler, boolean input, @Nullable String tag, int group) {
        <R> Port<R> map(Function<T, R> view) {
            return new Port<>(view.apply(handler), input, tag, group);
        }
    }

    private final List<Port<IItemHandler>> items;
    private final List<Port<IFluidHandler>> fluids;
    private final List<Port<IEnergyStorage>> energy;
    private final List<Port<Object>> gases;
    private final List<Port<MagicPort>> magic;
    private final int hatchCount;
    private final Map<Integer, InputGroupBinding.Key> isolated;
    private final SmartInterfaceValueSource smartInterfaces;
    private final boolean transactionView;

    private HatchCollection(List<Port<IItemHandler>> items, List<Port<IFluidHandler>> fluids,
                            List<Port<IEnergyStorage>> energy, List<Port<Object>> gases, List<Port<MagicPort>> magic,
                            int hatchCount, Map<Integer, InputGroupBinding.Key> isolated,
                            SmartInterfaceValueSource smartInterfaces, boolean transactionView) {
        this.items = List.copyOf(items);
        this.fluids = List.copyOf(fluids);
        this.energy = List.copyOf(energy);
        this.gases = List.copyOf(gases);
        this.magic = List.copyOf(magic);
        this.hatchCount = hatchCount;
        this.isolated = Map.copyOf(isolated);
        this.smartInterfaces = smartInterfaces;
        this.transactionView = transactionView;
    }

    public static Builder builder() {
        return new Builder();
    }

    private static <T> List<T> handlers(List<Port<T>> ports, boolean input) {
        List<T> out = new ArrayList<>();
        for (Port<T> port : ports) if (port.input() == input) out.add(port.handler());
        return out;
    }

    public List<IItemHandler> itemInputs() {
        return handlers(items, true);
    }

    public List<IItemHandler> itemOutputs() {
        return handlers(items, false);
    }

    public List<IFluidHandler> fluidInputs() {
        return handlers(fluids, true);
    }

    public List<IFluidHandler> fluidOutputs() {
        return handlers(fluids, false);
    }

    public List<IEnergyStorage> energyInputs() {
        return handlers(energy, true);
    }

    public List<IEnergyStorage> energyOutputs() {
        return handlers(energy, false);
    }

    /** Gas handlers (Mekanism IGasHandler or a transaction view of one), as plain objects. */
    public List<Object> gasInputs() {
        return handlers(gases, true);
    }

    public List<Object> gasOutputs() {
        return handlers(gases, false);
    }

    public List<MagicPort> magicPorts() {
        List<MagicPort> out = new ArrayList<>(magic.size());
        for (Port<MagicPort> port : magic) out.add(port.handler());
        return out;
    }

    public SmartInterfaceValueSource smartInterfaces() {
        return smartInterfaces;
    }

    /** The number of hatches added through Builder.add. */
    public int hatchCount() {
        return hatchCount;
    }

    public boolean isTransactionView() {
        return transactionView;
    }

    /**
     * The input groups a recipe can be run in, ascending; [-1] (the ungrouped inputs only) when no
     * input carries a group.
     */
    public List<Integer> groupIds() {
        TreeSet<Integer> groups = new TreeSet<>();
        collectGroups(items, groups);
        collectGroups(fluids, groups);
        collectGroups(energy, groups);
        collectGroups(gases, groups);
        collectGroups(magic, groups);
        if (groups.isEmpty()) return List.of(-1);
        return List.copyOf(groups);
    }

    private static void collectGroups(List<? extends Port<?>> ports, TreeSet<Integer> groups) {
        for (Port<?> port : ports) if (port.input() && port.group() >= 0) groups.add(port.group());
    }

    /** The key an isolated group number stands for, or null when the number is not isolated. */
    @Nullable
    public InputGroupBinding.Key isolatedGroupKey(int group) {
        return isolated.get(group);
    }

    /** The current group number of an isolated key, or null when no group carries it now. */
    @Nullable
    public Integer isolatedGroupNumber(InputGroupBinding.Key key) {
        for (Map.Entry<Integer, InputGroupBinding.Key> entry : isolated.entrySet()) {
            if (entry.getValue().equals(key)) return entry.getKey();
        }
        return null;
    }

    private HatchCollection filtered(Predicate<Port<?>> keep) {
        return new HatchCollection(filter(items, keep), filter(fluids, keep), filter(energy, keep),
                filter(gases, keep), filter(magic, keep), hatchCount, isolated, smartInterfaces, transactionView);
    }

    private static <T> List<Port<T>> filter(List<Port<T>> ports, Predicate<Port<?>> keep) {
        List<Port<T>> out = new ArrayList<>();
        for (Port<T> port : ports) if (keep.test(port)) out.add(port);
        return out;
    }

    /** Every output, every ungrouped input and the inputs of this group. */
    public HatchCollection withGroup(int group) {
        return filtered(port -> !port.input() || port.group() < 0 || port.group() == group);
    }

    /** Only the ports whose structure position carries this selector tag. */
    public HatchCollection withSelectorTag(String tag) {
        return filtered(port -> Objects.equals(port.tag(), tag));
    }

    /** The same ports, each seen through the transaction; moves reach the real ports at commit. */
    public HatchCollection transactionView(ResourceTransaction transaction) {
        List<Port<IItemHandler>> itemViews = new ArrayList<>();
        for (Port<IItemHandler> port : items) itemViews.add(port.map(transaction::items));
        List<Port<IFluidHandler>> fluidViews = new ArrayList<>();
        for (Port<IFluidHandler> port : fluids) fluidViews.add(port.map(transaction::fluids));
        List<Port<IEnergyStorage>> energyViews = new ArrayList<>();
        for (Port<IEnergyStorage> port : energy) energyViews.add(port.map(transaction::energy));
        List<Port<Object>> gasViews = new ArrayList<>();
        for (Port<Object> port : gases) {
            gasViews.add(port.map(gas -> gas instanceof ResourceTransaction.OpaquePort ? transaction.opaque(gas) : gas));
        }
        List<Port<MagicPort>> magicViews = new ArrayList<>();
        for (Port<MagicPort> port : magic) magicViews.add(port.map(source -> source.transactionView(transaction)));
        return new HatchCollection(itemViews, fluidViews, energyViews, gasViews, magicViews, hatchCount,
                isolated, smartInterfaces, true);
    }

    /** One line per port, for /mm-diagnose. */
    public List<String> describePorts() {
        List<String> lines = new ArrayList<>();
        for (Port<IItemHandler> port : items) lines.add(line("item", port, port.handler().getSlots() + " slots"));
        for (Port<IFluidHandler> port : fluids) lines.add(line("fluid", port, port.handler().getTanks() + " tanks"));
        for (Port<IEnergyStorage> port : energy) {
            lines.add(line("energy", port, com.brinetec.modularmachinery.energy.EnergyAccess.stored(port.handler()) + "/"
                    + com.brinetec.modularmachinery.energy.EnergyAccess.capacity(port.handler()) + " FE"));
        }
        for (Port<Object> port : gases) lines.add(line("gas", port, port.handler().getClass().getSimpleName()));
        for (Port<MagicPort> port : magic) lines.add(line(port.handler().family().name().toLowerCase(java.util.Locale.ROOT), port, "magic"));
        return lines;
    }

    private static String line(String kind, Port<?> port, String detail) {
        return kind + " " + (port.input() ? "input" : "output")
                + " tag=" + (port.tag() == null ? "-" : port.tag())
                + " group=" + (port.group() < 0 ? "-" : String.valueOf(port.group()))
                + " " + detail;
    }

    @Override
    public String toString() {
        return "HatchCollection" + describePorts();
    }

    /** Collects the ports of a machine's hatches and providers; build makes the collection. */
    public static final class Builder {
        private final List<Port<IItemHandler>> items = new ArrayList<>();
        private final List<Port<IFluidHandler>> fluids = new ArrayList<>();
        private final List<Port<IEnergyStorage>> energy = new ArrayList<>();
        private final List<Port<Object>> gases = new ArrayList<>();
        private final List<Port<MagicPort>> magic = new ArrayList<>();
        private final Map<Integer, InputGroupBinding.Key> isolated = new HashMap<>();
        private SmartInterfaceValueSource smartInterfaces = SmartInterfaceValueSource.NONE;
        private int hatchCount;

        private Builder() {
        }

        private static String tag(@Nullable String tag) {
            return tag == null || tag.isEmpty() ? null : tag;
        }

        /**
         * One hatch: its kind gives the direction, and each handler it has (null for none) becomes
         * a port. Only inputs keep a group.
         */
        public Builder add(HatchKind kind, @Nullable IItemHandler itemHandler, @Nullable IFluidHandler fluidHandler,
                           @Nullable IEnergyStorage energyStorage, @Nullable String tag, int group) {
            hatchCount++;
            boolean input = kind.isInput();
            int inputGroup = input ? group : -1;
            if (itemHandler != null) items.add(new Port<>(itemHandler, input, tag(tag), inputGroup));
            if (fluidHandler != null) fluids.add(new Port<>(fluidHandler, input, tag(tag), inputGroup));
            if (energyStorage != null) energy.add(new Port<>(energyStorage, input, tag(tag), inputGroup));
            return this;
        }

        public Builder addItemPort(IItemHandler handler, boolean input, @Nullable String tag, int group) {
            items.add(new Port<>(handler, input, tag(tag), input ? group : -1));
            return this;
        }

        public Builder addFluidPort(IFluidHandler handler, boolean input, @Nullable String tag, int group) {
            fluids.add(new Port<>(handler, input, tag(tag), input ? group : -1));
            return this;
        }

        /** A gas handler; its type is left open so the collection needs no gas API. */
        public Builder addGasPort(Object handler, boolean input, @Nullable String tag, int group) {
            gases.add(new Port<>(handler, input, tag(tag), input ? group : -1));
            return this;
        }

        /** Every gas handler the compat port mappers find on the hatch's block entity. */
        public Builder gasPorts(Object hatch, boolean input, @Nullable String tag, int group) {
            for (Object handler : ModCompat.portHandlers(hatch, "gas")) addGasPort(handler, input, tag, group);
            return this;
        }

        /** A magic port; its direction is its own. Magic ports are never grouped. */
        public Builder addMagicPort(MagicPort port, @Nullable String tag) {
            magic.add(new Port<>(port, port.input(), tag(tag), -1));
            return this;
        }

        /** Marks a group number as an isolated group standing for the key. */
        public Builder isolatedGroup(int group, InputGroupBinding.Key key) {
            isolated.put(group, key);
            return this;
        }

        /** The machine the ports are collected for; the collection keeps nothing of it. */
        public Builder machine(MachineDefinition definition) {
            return this;
        }

        public Builder smartInterfaces(SmartInterfaceValueSource source) {
            this.smartInterfaces = source == null ? SmartInterfaceValueSource.NONE : source;
            return this;
        }

        public HatchCollection build() {
            return new HatchCollection(items, fluids, energy, gases, magic, hatchCount, isolated, smartInterfaces, false);
        }
    }
}
