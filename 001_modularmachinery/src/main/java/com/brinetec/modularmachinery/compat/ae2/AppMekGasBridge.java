/*
 * Moves Mekanism gas between AE2 networks and machine gas ports through Applied Mekanistics keys.
 * registerProviderBuffers installs the gas port into ProviderBuffer, and the older register path
 * also installs pushGas as an extra pattern input. encodedGas turns an encoded item into a gas
 * entry. network wraps a grid node as a MeGasStorage.Network whose insert and extract share one
 * gated, clamped transfer.
 */
package com.brinetec.modularmachinery.compat.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.StorageHelper;

import com.brinetec.modularmachinery.block.MeGasStorage;
import com.brinetec.modularmachinery.compat.mekanism.MeGasTanks;
import com.brinetec.modularmachinery.machine.HatchCollection;

import javax.annotation.Nullable;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.Action;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The gas route through Applied Mekanistics. It references that mod's classes, so it
 * must only be touched when Applied Mekanistics is loaded.
 */
public final class AppMekGasBridge {

    private AppMekGasBridge() {}

    /**
     * Legacy registration: installs {@link #pushGas} as the additional pattern input and the
     * provider gas buffer. The live gas path is {@link #registerProviderBuffers()}.
     */
    @Deprecated(since = "0.121.79", forRemoval = false)
    public static void register() {
        PatternInputTransfer.setAdditionalInput(AppMekGasBridge::pushGas);
        // Also install the provider-side gas buffer
        registerProviderBuffers();
    }

    /**
     * Installs the gas port into the AE2 provider-side {@link ProviderBuffer} with
     * {@link ProviderGasPort}. Enqueued on the main thread from
     * {@code ModCompat.onCommonSetup}.
     */
    public static void registerProviderBuffers() {
        // ProviderGasPort::isGas is the test for gas keys, and ProviderGasPort::new builds the
        // port for a buffer.
        ProviderBuffer.installGas(ProviderGasPort::isGas, ProviderGasPort::new);
    }

    /**
     * Pushes a gas packet into the machine's gas input ports, in order, until it is used up.
     *
     * @return true if the gas ports took the whole packet
     */
    @Deprecated(since = "0.121.79", forRemoval = false)
    public static boolean pushGas(HatchCollection hatches, AEKey key, long amount) {
        // Form 0 is the gas form of a MekanismKey
        if (!(key instanceof MekanismKey chemical) || chemical.getForm() != 0
                || !(chemical.getStack() instanceof GasStack gas) || gas.isEmpty() || amount < 0L) {
            // Non-gas keys, other chemical forms, empty gas and negative amounts are refused; an
            // amount of 0 passes this check and ends up reported as fully taken.
            return false;
        }
        long remaining = amount;
        for (var port : hatches.gasInputs()) {
            // Ports that are not IGasHandler instances are skipped and do not reduce the amount.
            if (port instanceof IGasHandler handler) {
                // insertChemical returns the leftover, which becomes the request for the next
                // port; for example, 1000 with ports taking 600 and 500 leaves 400 after the first
                // port and 0 after the second.
                remaining = handler
                        .insertChemical(new GasStack(gas, remaining), Action.EXECUTE)
                        .getAmount();
                if (remaining == 0L) {
                    return true;
                }
            }
        }
        // Reached when the ports ran out before the packet did; gas already inserted with EXECUTE
        // stays in the ports, so false means a partial fill rather than none.
        return remaining == 0L;
    }

    /**
     * Reads an encoded gas {@link GenericStack} from an item, or null if it holds no gas.
     */
    public static @Nullable MeGasStorage.Entry encodedGas(ItemStack item) {
        // An item that carries no encoded stack yields null here and is caught by the first check
        // below.
        GenericStack stack = GenericStack.fromItemStack(item);
        if (stack == null
                || !(stack.what() instanceof MekanismKey chemical)
                || chemical.getForm() != 0
                || !(chemical.getStack() instanceof GasStack gas)
                || gas.isEmpty()
                || stack.amount() <= 0L) {
            // Uses the same gas-form filter as pushGas, but here a zero amount is refused as well.
            return null;
        }
        // The entry keeps the gas registry name, amount, display text and tint, so later code
        // needs no Mekanism types to show or resolve it.
        return new MeGasStorage.Entry(
                gas.getTypeRegistryName(), stack.amount(), gas.getTextComponent(),
                gas.getType().getTint());
    }

    /**
     * Gas storage access on the grid of {@code node}, acting as {@code host}. Transfers only
     * while the node is active and online.
     */
    public static MeGasStorage.Network network(IManagedGridNode node, IActionHost host) {
        return new MeGasStorage.Network() {

            private long transfer(ResourceLocation gasId, long amount, boolean insert) {
                // Resolve the registry name to a gas before building the key.
                Gas gas = MeGasTanks.resolve(gasId);
                IGrid grid = node.getGrid();
                // An unresolvable id, a non-positive amount, no grid, or a node that is inactive
                // or offline all move nothing and report 0.
                if (gas == null || amount <= 0L || grid == null
                        || !node.isActive() || !node.isOnline()) {
                    return 0L;
                }
                // A one-unit stack is enough to build the key; the requested amount goes to the
                // storage call separately.
                MekanismKey key = MekanismKey.of(new GasStack(gas, 1L));
                if (key == null) {
                    return 0L;
                }
                // MODULATE performs the transfer for real, and the powered helpers draw grid
                // energy for it.
                long moved = insert
                        ? StorageHelper.poweredInsert(
                                grid.getEnergyService(), grid.getStorageService().getInventory(),
                                key, amount, IActionSource.ofMachine(host), Actionable.MODULATE)
                        : StorageHelper.poweredExtraction(
                                grid.getEnergyService(), grid.getStorageService().getInventory(),
                                key, amount, IActionSource.ofMachine(host), Actionable.MODULATE);
                // Never report more than was asked, nor less than zero
                return Math.max(0L, Math.min(amount, moved));
            }

            @Override
            public long insert(ResourceLocation gasId, long amount) {
                // insert and extract differ only in the flag, so both share the same gating and
                // clamping.
                return transfer(gasId, amount, true);
            }

            @Override
            public long extract(ResourceLocation gasId, long amount) {
                return transfer(gasId, amount, false);
            }
        };
    }
}
