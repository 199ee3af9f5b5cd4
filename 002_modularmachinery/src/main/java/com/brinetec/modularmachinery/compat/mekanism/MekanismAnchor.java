package com.brinetec.modularmachinery.compat.mekanism;

import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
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
 * Where the gas requirement meets the fluid hatches that already exist.
 *
 * <p>A gas hatch is not a new block: the gas side hangs off a fluid hatch, and the gas store is
 * backed by that hatch's fluid tank.</p>
 *
 * <p>Identity. The same hatch must always hand back the same gas store, so the store lives in a
 * map keyed by the hatch entity, and leaves it when the hatch is removed.</p>
 */
final class MekanismAnchor {

    /** The family tag the gas port answers to. */
    static final String GAS_FAMILY = "gas";

    /** Weak on the hatch, and synchronized; an entry leaves when its hatch is removed. */
    private static final Map<MachineHatchBlockEntity, HybridGasTank> TANKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * No instances; all state is static and shared through TANKS.
     */
    private MekanismAnchor() {
    }

    /** The gas face of the fluid hatches. */
    static BlockEntityPortMapper portMapper() {
        // A new mapper on each call holds no state of its own, so every instance reads the same
        // TANKS.
        return new Mapper();
    }

    /**
     * The gas store behind one hatch, created on first use, or {@code null} when the entity is not
     * a hatch or has no fluid tank.
     */
    @Nullable
    static HybridGasTank tankOf(Object entity) {
        // Anything that is not a hatch has no gas side, and no map entry is made for it.
        if (!(entity instanceof MachineHatchBlockEntity hatch)) {
            return null;
        }
        FluidTank fluid = hatch.fluidTank();
        // A hatch without a fluid tank gets no gas store and nothing is cached, so a later call
        // checks again.
        if (fluid == null) {
            return null;
        }
        // This is the synchronized map's own lock, so check-and-create is one step and two threads
        // asking for the same hatch get the same store. Only the first call's fluid tank reaches
        // the constructor; later calls return the cached store.
        synchronized (TANKS) {
            return TANKS.computeIfAbsent(hatch, h -> new HybridGasTank(h, fluid, h::markStorageChanged));
        }
    }

    /** Persist a hatch's gas into its own save data, if it has a gas store. */
    static void saveGasTo(MachineHatchBlockEntity hatch, CompoundTag tag) {
        // This only reads the map, so a hatch whose store was never created writes no gas into its
        // tag.
        HybridGasTank tank;
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        if (tank != null) {
            tank.writeToNbt(tag);
        }
    }

    /**
     * Loading goes through tankOf, unlike saving, so it creates the store that the saved gas then
     * fills.
     */
    static void loadGasFrom(MachineHatchBlockEntity hatch, CompoundTag tag) {
        HybridGasTank tank = tankOf(hatch);
        if (tank != null) {
            tank.readFromNbt(tag);
        }
    }

    /** Reads Mekanism's gas capability, or {@code null} when it cannot be reached. */
    private static final class MekanismCapabilities {
        @Nullable
        static Capability<IGasHandler> gasHandler() {
            try {
                return Capabilities.GAS_HANDLER;
            } catch (Throwable notInstalled) {
                return null;
            }
        }
    }

    private static final class Mapper implements BlockEntityPortMapper {

        @Override
        @Nullable
        public LazyOptional<?> map(Capability<?> capability, Object entity) {
            // This is checked first, so without Mekanism every query is declined with null before
            // any store is created.
            Capability<IGasHandler> gas = MekanismCapabilities.gasHandler();
            if (gas == null) {
                MekanismProbe.map("no Mekanism capability object (Capabilities.GAS_HANDLER is null)", entity);
                return null;
            }
            if (capability != gas) {
                MekanismProbe.map("not mine", entity);
                // Null means this mapper does not claim the capability. LazyOptional.empty below
                // claims it but offers nothing.
                return null;
            }
            HybridGasTank tank = tankOf(entity);
            if (tank == null) {
                MekanismProbe.map("mine, but this entity has no gas side", entity);
                return LazyOptional.empty();
            }
            MekanismProbe.map("mine -> gas handler", entity);
            // The method reference fetches the handler only when the optional is resolved.
            return LazyOptional.of(tank::handler);
        }

        @Override
        public List<?> handlers(Object entity, @Nullable String kind) {
            // A null kind asks for every family. Any kind other than "gas" gets an empty list
            // without creating a store.
            if (kind != null && !GAS_FAMILY.equals(kind)) {
                return List.of();
            }
            HybridGasTank tank = tankOf(entity);
            MekanismProbe.handlers(entity, tank == null ? 0 : 1);
            // A hatch yields at most one gas handler, and this call creates its store if needed.
            return tank == null ? List.of() : List.of(tank.handler());
        }

        @Override
        public void save(CompoundTag tag, Object entity) {
            if (entity instanceof MachineHatchBlockEntity hatch) {
                saveGasTo(hatch, tag);
            }
        }

        @Override
        public void load(CompoundTag tag, Object entity) {
            if (entity instanceof MachineHatchBlockEntity hatch) {
                loadGasFrom(hatch, tag);
            }
        }

        @Override
        public void release(Object entity) {
            // The store holds its hatch, so the weak key alone would never clear.
            TANKS.remove(entity);
        }

        @Override
        public Map<String, String> namedValues(Object entity) {
            Map<String, String> values = MekanismAnchor.namedValues(entity);
            return values == null ? Map.of() : values;
        }

        @Override
        public Map<String, String> capabilityNames() {
            // Labels the gas capability object this mapper claims.
            try {
                Capability<IGasHandler> gas = MekanismCapabilities.gasHandler();
                // The key is the capability object's string form.
                return gas == null ? Map.of() : Map.of(
                        String.valueOf(gas), "GAS_HANDLER / mekanism:" + ChemicalType.GAS.m_7912_()
                                + "（这就是气体端口认领的能力）");
            } catch (Throwable notInstalled) {
                return Map.of();
            }
        }
    }

    // ---- presentation -----------------------------------------------------------------------

    static boolean gasHandlerAvailable() {
        // True only when Mekanism's gas capability can be read right now.
        return MekanismCapabilities.gasHandler() != null;
    }

    /**
     * A readable name for one of Mekanism's chemical capabilities, or {@code null} when the object
     * is none of them.
     */
    @Nullable
    static String capabilityName(Object obj) {
        if (!(obj instanceof Capability<?> cap)) {
            return null;
        }
        // Reading the Capabilities fields can throw when Mekanism's classes are absent, and that
        // gives null like a non-match.
        try {
            // gasHandler() may be null, but cap is non-null here, so an unavailable gas capability
            // simply fails to match.
            if (cap == MekanismCapabilities.gasHandler()) {
                return "GAS_HANDLER（" + chemicalTypeName("GAS") + "）";
            }
            if (cap == Capabilities.INFUSION_HANDLER) {
                return "INFUSION_HANDLER（" + chemicalTypeName("INFUSION") + "）";
            }
            if (cap == Capabilities.PIGMENT_HANDLER) {
                return "PIGMENT_HANDLER（" + chemicalTypeName("PIGMENT") + "）";
            }
            if (cap == Capabilities.SLURRY_HANDLER) {
                return "SLURRY_HANDLER（" + chemicalTypeName("SLURRY") + "）";
            }
        } catch (Throwable notInstalled) {
            return null;
        }
        return null;
    }

    /** The chemical type's own serialized name, or the constant itself when it cannot be read. */
    private static String chemicalTypeName(String type) {
        try {
            return ChemicalType.valueOf(type).m_7912_();
        } catch (Throwable notInstalled) {
            return type;
        }
    }

    /** What is already in this entity's gas tank; creates no tank. */
    @Nullable
    static String describeExistingTank(Object entity) {
        if (!(entity instanceof MachineHatchBlockEntity hatch)) {
            return null;
        }
        HybridGasTank tank;
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        return tank == null ? null : tank.describeContents();
    }

    /** The tank's own account of its inserts, or {@code null} when this hatch has no gas store yet. */
    @Nullable
    static String describeTankInserts(Object entity) {
        if (!(entity instanceof MachineHatchBlockEntity hatch)) {
            return null;
        }
        HybridGasTank tank;
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        return tank == null ? null : tank.describeInserts();
    }

    /** The live gas amount and capacity of an existing tank, or {@code null}; creates nothing. */
    @Nullable
    static Map<String, String> namedValues(Object entity) {
        String[] gas = menuGas(entity);
        if (gas == null) {
            return null;
        }
        return Map.of("gas.amount", gas[0], "gas.capacity", gas[1]);
    }

    /**
     * A hatch's saved gas, read from the block entity's save data — {@code {id, amount, capacity}}
     * as strings, or {@code null} when no gas is saved. The capacity is the fluid tank's.
     */
    @Nullable
    static String[] gasTooltip(Object entity) {
        if (!(entity instanceof MachineHatchBlockEntity hatch)) {
            return null;
        }
        if (!(entity instanceof BlockEntity be)) {
            return null;
        }
        CompoundTag tag = be.m_187482_();
        if (!tag.m_128441_("gas")) {
            return null;
        }
        CompoundTag gas = tag.m_128469_("gas");
        long amount = gas.m_128454_("amount");
        String id = gas.m_128461_("id");
        // A zero or negative amount, or an empty id, counts as no saved gas.
        if (amount <= 0 || id.isEmpty()) {
            return null;
        }
        // Capacity stays 0 when the hatch has no fluid tank. Otherwise it is at least 1, so a tank
        // reporting capacity 0 shows "1".
        long capacity = 0;
        FluidTank fluid = hatch.fluidTank();
        if (fluid != null) {
            capacity = Math.max(1, fluid.getCapacity());
        }
        return new String[] {id, Long.toString(amount), Long.toString(capacity)};
    }

    /**
     * The stored gas for a menu: {@code {amount, capacity}} as strings, or {@code null} when this
     * hatch has no gas store. Creates nothing.
     */
    @Nullable
    static String[] menuGas(Object entity) {
        if (!(entity instanceof MachineHatchBlockEntity hatch)) {
            return null;
        }
        HybridGasTank tank;
        synchronized (TANKS) {
            tank = TANKS.get(hatch);
        }
        if (tank == null) {
            return null;
        }
        return new String[] {Long.toString(tank.amountForMenu()), Long.toString(tank.capacity())};
    }

    /**
     * The tint a stored gas is drawn with, from Mekanism's own {@link GasStack#getChemicalTint()}.
     * Falls back to gray when the id is malformed, unknown, or anything fails.
     */
    static int gasTint(String gasId) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(gasId);
            if (id == null) {
                // This gray is also returned for an unknown id and for any failure below.
                return 0x9E9E9E;
            }
            Gas gas = lookupByRegistryName(id);
            if (gas == null) {
                return 0x9E9E9E;
            }
            // A one-unit stack is built only to ask Mekanism for the tint.
            return new GasStack(gas, 1).getChemicalTint();
        } catch (Throwable notInstalled) {
            return 0x9E9E9E;
        }
    }

    /**
     * A stored gas's display name from Mekanism's own object ({@link Gas#getTextComponent()}), or
     * {@code null} when it cannot be resolved.
     */
    @Nullable
    static Component gasDisplayName(String gasId) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(gasId);
            if (id == null) {
                return null;
            }
            Gas gas = lookupByRegistryName(id);
            return gas == null ? null : gas.getTextComponent();
        } catch (Throwable notInstalled) {
            return null;
        }
    }

    /** The Mekanism gas a registry id names, or {@code null} — shared by the two read-only lookups. */
    @Nullable
    private static Gas lookupByRegistryName(ResourceLocation id) {
        try {
            IForgeRegistry<Gas> registry = MekanismAPI.gasRegistry();
            if (registry == null) {
                return null;
            }
            Gas gas = registry.getValue(id);
            // An id the registry answers with EMPTY_GAS counts as unknown, so callers never
            // receive the empty gas.
            return gas == MekanismAPI.EMPTY_GAS ? null : gas;
        } catch (Throwable notInstalled) {
            return null;
        }
    }
}
