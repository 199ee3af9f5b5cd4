/* Stand-in for AE2's Grid: connected nodes sharing one network inventory, one power buffer and the crafting patterns. */
package appeng.me;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import net.minecraft.network.chat.Component;

public final class Grid implements IGrid {
    final Set<GridNode<?>> nodes = new LinkedHashSet<>();
    private final Storage storage = new Storage();
    private final Energy energy = new Energy();
    private final Crafting crafting = new Crafting();

    @Override
    public IStorageService getStorageService() {
        return storage;
    }

    @Override
    public IEnergyService getEnergyService() {
        return energy;
    }

    @Override
    public ICraftingService getCraftingService() {
        return crafting;
    }

    @Override
    public Collection<IGridNode> getNodes() {
        return List.copyOf(nodes);
    }

    /** Moves every node, the stored items and the power of {@code other} into this grid. */
    void absorb(Grid other) {
        if (other == this) {
            return;
        }
        storage.contents.addAll(other.storage.contents);
        energy.stored = Math.min(energy.max, energy.stored + other.energy.stored);
        for (GridNode<?> node : List.copyOf(other.nodes)) {
            node.grid = this;
            nodes.add(node);
        }
        other.nodes.clear();
        notifyNodes(null);
    }

    void notifyNodes(IGridNodeListener.State state) {
        for (GridNode<?> node : List.copyOf(nodes)) {
            if (state == null) {
                node.gridChanged();
            } else {
                node.stateChanged(state);
            }
        }
    }

    final class Storage implements IStorageService, MEStorage {
        private final KeyCounter contents = new KeyCounter();

        @Override
        public MEStorage getInventory() {
            return this;
        }

        @Override
        public KeyCounter getCachedInventory() {
            KeyCounter copy = new KeyCounter();
            copy.addAll(contents);
            return copy;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Every positive amount is accepted in full, and a simulation reports the same, unlike
            // AE2, whose network inventory takes only what its attached storage can hold.
            if (what == null || amount <= 0) {
                return 0;
            }
            if (mode == Actionable.MODULATE) {
                contents.add(what, amount);
            }
            return amount;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (what == null || amount <= 0) {
                return 0;
            }
            long taken = Math.min(amount, contents.get(what));
            if (taken > 0 && mode == Actionable.MODULATE) {
                contents.remove(what, taken);
                contents.removeZeros();
            }
            return Math.max(0, taken);
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            out.addAll(contents);
        }

        @Override
        public Component getDescription() {
            return Component.m_237113_("ME Network");
        }
    }

    final class Energy implements IEnergyService {
        private double stored;
        /**
         * The buffer has this fixed capacity and no energy providers, unlike AE2, where stored and
         * maximum power are summed from the energy storages on the grid.
         */
        private double max = Double.MAX_VALUE / 4;

        @Override
        public double extractAEPower(double amt, Actionable mode, PowerMultiplier usePowerMultiplier) {
            double wanted = usePowerMultiplier.multiply(Math.max(0, amt));
            double taken = Math.min(wanted, stored);
            if (mode == Actionable.MODULATE && taken > 0) {
                boolean wasPowered = isNetworkPowered();
                stored -= taken;
                if (wasPowered != isNetworkPowered()) {
                    notifyNodes(IGridNodeListener.State.POWER);
                }
            }
            return usePowerMultiplier.divide(taken);
        }

        @Override
        public double getStoredPower() {
            return stored;
        }

        @Override
        public double getMaxStoredPower() {
            return max;
        }

        @Override
        public double injectPower(double amt, Actionable mode) {
            double fits = Math.min(Math.max(0, amt), max - stored);
            if (mode == Actionable.MODULATE && fits > 0) {
                boolean wasPowered = isNetworkPowered();
                stored += fits;
                if (wasPowered != isNetworkPowered()) {
                    notifyNodes(IGridNodeListener.State.POWER);
                }
            }
            return Math.max(0, amt) - fits;
        }

        @Override
        public boolean isNetworkPowered() {
            return stored > 0;
        }
    }

    final class Crafting implements ICraftingService {
        private List<ICraftingProvider> providers() {
            List<ICraftingProvider> out = new ArrayList<>();
            for (GridNode<?> node : nodes) {
                ICraftingProvider provider = node.getService(ICraftingProvider.class);
                if (provider != null && node.isActive()) {
                    out.add(provider);
                }
            }
            return out;
        }

        @Override
        public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
            List<IPatternDetails> out = new ArrayList<>();
            for (ICraftingProvider provider : providers()) {
                for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                    for (GenericStack output : pattern.getOutputs()) {
                        if (output.what().equals(whatToCraft)) {
                            out.add(pattern);
                            break;
                        }
                    }
                }
            }
            return out;
        }

        @Override
        public boolean isCraftable(AEKey what) {
            return !getCraftingFor(what).isEmpty();
        }

        @Override
        public Collection<ICraftingProvider> getProviders(IPatternDetails pattern) {
            List<ICraftingProvider> out = new ArrayList<>();
            for (ICraftingProvider provider : providers()) {
                if (provider.getAvailablePatterns().contains(pattern)) {
                    out.add(provider);
                }
            }
            return out;
        }

        @Override
        public void refreshNodeCraftingProvider(IGridNode node) {
            // patterns are read live from the providers
        }
    }
}
