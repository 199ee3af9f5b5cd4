/*
 * Connects Mekanism's gas capability to machine hatches and ME gas buses. The Mapper answers
 * capability queries: a bus with gas storage hands out that storage, and a hatch with a fluid tank
 * gets a HybridGasTank, created on first request and cached per hatch in a weak, synchronized map
 * until the hatch is removed.
 * The save, menu and description helpers only read that cache, while load and capability requests
 * may create the tank. Calls into Mekanism are wrapped so that a failure gives null, an empty map
 * or a fallback value instead of an exception.
 */
package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.MeBusAccess;
import com.brinetec.modularmachinery.compat.BlockEntityPortMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalType;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Mekanism gas support for machine hatches and ME gas buses: the gas capability port mapper,
 * the per-hatch gas tanks and the gas read-outs used by tooltips and menus.
 */
final class MekanismAnchor {
    /**
     * The kind this mapper accepts in handlers; any other non-null kind gets an empty list.
     */
    static final String GAS_FAMILY = "gas";

    private MekanismAnchor() {
    }

    /** The port mapper that answers Mekanism's gas capability. */
    static BlockEntityPortMapper portMapper() {
        return new Mapper();
    }

    private static final class Mapper implements BlockEntityPortMapper {
        @Override
        @Nullable
        public LazyOptional<?> map(Capability<?> cap, Object be) {
            // A null result means this mapper does not claim the capability; LazyOptional.empty
            // further down means it claims it but the entity has no gas handler.
            Capability<IGasHandler> mine = MekanismCapabilities.gasHandler();
            if (mine == null) {
                MekanismProbe.map("no Mekanism capability object (Capabilities.GAS_HANDLER is null)", be);
                return null;
            }
            if (cap != mine) {
                MekanismProbe.map("not mine", be);
                return null;
            }
            // A gas bus answers from its own gas storage.
            if (be instanceof MeBusAccess bus && bus.gasTanks() != null) {
                // The storage is looked up again when the optional resolves, not captured at this
                // point.
                return LazyOptional.of(() -> (IGasHandler) bus.gasTanks().handler());
            }
            // For a hatch with a fluid tank this creates and caches its gas tank; other entities
            // give null.
            HybridGasTank tank = MekanismAnchor.tankOf(be);
            if (tank == null) {
                MekanismProbe.map("mine, but this entity has no gas side", be);
                return LazyOptional.empty();
            }
            MekanismProbe.map("mine -> gas handler", be);
            return LazyOptional.of(tank::handler);
        }

        @Override
        public List<?> handlers(Object be, @Nullable String kind) {
            // A null kind means no filter is applied.
            if (kind != null && !GAS_FAMILY.equals(kind)) return List.of();
            if (be instanceof MeBusAccess bus && bus.gasTanks() != null) {
                return List.of(bus.gasTanks().handler());
            }
            HybridGasTank tank = MekanismAnchor.tankOf(be);
            MekanismProbe.handlers(be, tank == null ? 0 : 1);
            return tank == null ? List.of() : List.of(tank.handler());
        }

        @Override
        public void save(CompoundTag tag, Object be) {
            // Entities that are not hatches are left alone; for a hatch, nothing is written unless
            // its tank already exists.
            if (be instanceof MachineHatchBlockEntity hatch) {
                MekanismAnchor.saveGasTo(hatch, tag);
            }
        }

        @Override
        public void load(CompoundTag tag, Object be) {
            if (be instanceof MachineHatchBlockEntity hatch) {
                // Loading goes through tankOf and creates the tank if needed, so saved gas is
                // restored even before any capability request.
                MekanismAnchor.loadGasFrom(hatch, tag);
            }
        }

        @Override
        public void release(Object be) {
            // The tank holds its hatch, so the weak key alone would never clear.
            TANKS.remove(be);
        }

        @Override
        public Map<String, String> namedValues(Object be) {
            Map<String, String> map = MekanismAnchor.namedValues(be);
            // A hatch with no tank yet yields an empty map rather than null.
            return map == null ? Map.of() : map;
        }

        @Override
        public Map<String, String> capabilityNames() {
            try {
                Capability<IGasHandler> mine = MekanismCapabilities.gasHandler();
                if (mine == null) return Map.of();
                // Keyed by the capability object's string form; the value joins the constant name
                // with the gas chemical type's name.
                return Map.of(String.valueOf(mine), "GAS_HANDLER / mekanism:" + ChemicalType.GAS.m_7912_() + "（这就是气体端口认领的能力）");
            } catch (Throwable ignored) {
                return Map.of();
            }
        }
    }

    static boolean gasHandlerAvailable() {
        return MekanismCapabilities.gasHandler() != null;
    }

    /** Readable name of a Mekanism chemical capability, or null for any other capability. */
    @Nullable
    static String capabilityName(Object capability) {
        // Gas is compared through the guarded accessor, while infusion, pigment and slurry use the
        // constants directly. All of this sits inside the catch, so any failure gives null.
        if (!(capability instanceof Capability<?> cap)) return null;
        try {
            if (cap == MekanismCapabilities.gasHandler()) {
                return "GAS_HANDLER（" + chemicalTypeName("GAS") + "）";
            }
            if (cap == Capabilities.INFUSION_HANDLER) {
                return "INFUSION_HANDLER（" + chemicalTypeName("INFUSION") + "）";
            }
            if (cap == Capabilities.PIGMENT_HANDLER) {
                return "PIGMENT_HANDLER（" + chemicalTypeName("PIGMENT") + "）";
            }
            if (cap != Capabilities.SLURRY_HANDLER) return null;
            return "SLURRY_HANDLER（" + chemicalTypeName("SLURRY") + "）";
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String chemicalTypeName(String constant) {
        // Falls back to the constant's own name when the lookup fails.
        try {
            return ChemicalType.valueOf(constant).m_7912_();
        } catch (Throwable ignored) {
            return constant;
        }
    }

    /** Gas amount and capacity of a hatch's existing tank, keyed for the chip's named values. */
    @Nullable
    static Map<String, String> namedValues(Object owner) {
        String[] tank = menuGas(owner);
        // Null when the hatch has no tank yet, since menuGas never creates one.
        if (tank == null) return null;
        return Map.of("gas.amount", tank[0], "gas.capacity", tank[1]);
    }

    /** {@code [id, amount, capacity]} of the gas saved in a hatch's data, or null when it holds none. */
    @Nullable
    static String[] gasTooltip(Object owner) {
        // Reads the gas compound's id and amount from the tag the block entity returns, not from
        // the live tank, so it works even when no tank is cached. An amount of 0 or less, or an
        // empty id, gives null.
        if (!(owner instanceof MachineHatchBlockEntity hatch) || !(owner instanceof BlockEntity be)) return null;
        CompoundTag tag = be.m_187482_();
        if (!tag.m_128441_("gas")) return null;
        CompoundTag machineGas = tag.m_128469_("gas");
        long amount = machineGas.m_128454_("amount");
        String gasId = machineGas.m_128461_("id");
        if (amount <= 0 || gasId.isEmpty()) return null;
        long capacity = 0;
        FluidTank fluid = hatch.fluidTank();
        // Capacity comes from the fluid tank and is at least 1, so a capacity of 0 shows as 1; a
        // hatch without a fluid tank reports 0.
        if (fluid != null) capacity = Math.max(1L, fluid.getCapacity());
        return new String[] { gasId, Long.toString(amount), Long.toString(capacity) };
    }

    /** {@code [amount, capacity]} of a hatch's existing gas tank, or null when it has none. */
    @Nullable
    static String[] menuGas(Object owner) {
        if (!(owner instanceof MachineHatchBlockEntity hatch)) return null;
        HybridGasTank tank;
        // Uses a plain get rather than tankOf, so showing a menu never creates a tank.
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        return tank == null ? null : new String[] {
                Long.toString(tank.amountForMenu()),
                Long.toString(tank.capacity()) };
    }

    /** Gas tanks per hatch; an entry goes when its hatch is removed. */
    private static final Map<MachineHatchBlockEntity, HybridGasTank> TANKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A {@code MachineHatchBlockEntity}'s gas tank, created on first use, or null when the
     * hatch has no fluid side.
     */
    @Nullable
    static HybridGasTank tankOf(Object owner) {
        if (owner instanceof MachineHatchBlockEntity hatch) {
            net.minecraftforge.fluids.capability.templates.FluidTank fluidTank = hatch.fluidTank();
            if (fluidTank == null) return null;
            // The explicit lock makes lookup and creation one step, so two threads cannot each
            // build a tank for the same hatch. The cached tank keeps the fluid tank seen on the
            // first call.
            synchronized (TANKS) {
                // Changes are reported through the hatch's own markStorageChanged.
                return TANKS.computeIfAbsent(hatch, h -> new HybridGasTank(h, fluidTank, h::markStorageChanged));
            }
        }
        return null;
    }

    static void saveGasTo(MachineHatchBlockEntity hatch, CompoundTag tag) {
        HybridGasTank tank;
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        // Saving never creates a tank, so a hatch that never had a tank writes no gas data.
        if (tank != null) tank.writeToNbt(tag);
    }

    static void loadGasFrom(MachineHatchBlockEntity hatch, CompoundTag tag) {
        HybridGasTank tank = tankOf(hatch);
        if (tank != null) tank.readFromNbt(tag);
    }

    /**
     * Describes the cached tank's contents; gives null when the owner is not a hatch or has no
     * tank yet, and this lookup never creates one.
     */
    @Nullable
    static String describeExistingTank(Object owner) {
        if (owner instanceof MachineHatchBlockEntity hatch) {
            HybridGasTank tank;
            synchronized (TANKS) {
                tank = TANKS.get(hatch);
            }
            if (tank == null) return null;
            return tank.describeContents();
        }
        return null;
    }

    /**
     * Uses the same lookup without creation as describeExistingTank, returning the tank's insert
     * description instead.
     */
    @Nullable
    static String describeTankInserts(Object owner) {
        if (owner instanceof MachineHatchBlockEntity hatch) {
            HybridGasTank tank;
            synchronized (TANKS) {
                tank = TANKS.get(hatch);
            }
            return tank == null ? null : tank.describeInserts();
        }
        return null;
    }

    /** Tint of the named gas, or a neutral gray when it cannot be resolved. */
    static int gasTint(String registryName) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(registryName);
            // A null id, an unknown gas or any exception returns the fallback tint; a known gas
            // gives the tint of a one-unit stack of it.
            if (id == null) return 10395294;
            Gas gas = lookupByRegistryName(id);
            return gas == null ? 10395294 : new GasStack(gas, 1L).getChemicalTint();
        } catch (Throwable ignored) {
            return 10395294;
        }
    }

    @Nullable
    static Component gasDisplayName(String registryName) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(registryName);
            if (id == null) return null;
            Gas gas = lookupByRegistryName(id);
            return gas == null ? null : gas.getTextComponent();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Gas lookupByRegistryName(ResourceLocation id) {
        try {
            IForgeRegistry<Gas> registry = MekanismAPI.gasRegistry();
            if (registry == null) return null;
            Gas gas = registry.getValue(id);
            // The empty gas counts as not found, so callers never show or tint it.
            return gas == MekanismAPI.EMPTY_GAS ? null : gas;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final class MekanismCapabilities {
        @Nullable
        static Capability<IGasHandler> gasHandler() {
            // Reading the constant is wrapped so that any failure gives null, which callers treat
            // as gas support being unavailable.
            try {
                return Capabilities.GAS_HANDLER;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
