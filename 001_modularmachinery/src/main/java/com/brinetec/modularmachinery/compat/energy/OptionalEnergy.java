/*
 * Bridges this mod's Forge energy storages with optional long-width energy capabilities from other
 * mods, which are found by reflection. Loading checks which mod ids are present, then looks up
 * each API's interface, its energy methods and its capability constant, and keeps only the APIs
 * that resolve completely. Handle exposes a local IEnergyStorage under those capabilities through
 * a dynamic proxy built by adapter, and it caches one LazyOptional per capability until it is
 * invalidated. find works the other way round: it wraps a neighbour's foreign capability object in
 * External, so callers see a LongEnergyAccess.
 */
package com.brinetec.modularmachinery.compat.energy;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.config.ModConfig;
import com.brinetec.modularmachinery.energy.EnergyAccess;
import com.brinetec.modularmachinery.energy.EnergyPort;
import com.brinetec.modularmachinery.energy.LongEnergyAccess;
import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModList;

/**
 * Creates implementation-local adapters for other providers' long-width energy APIs.
 */
public final class OptionalEnergy {
    private OptionalEnergy() {}

    /**
     * One resolved external API: its capability, its interface, the names of its four energy
     * methods, and a name-keyed map of the reflected Method for each of those names plus
     * canExtract and canReceive.
     */
    private record Api(Capability<?> capability, Class<?> type, String receive, String extract,
                       String stored, String capacity, Map<String, Method> methods) {}

    /**
     * Holder class: APIS is computed by load only when Loaded is first touched, not when
     * OptionalEnergy initializes, and JVM class initialization runs it once.
     */
    private static final class Loaded {
        static final List<Api> APIS = load();
    }

    /**
     * Checking ModList here also keeps Loaded from initializing while ModList.get() is null, since
     * load calls ModList.get() without a null check.
     */
    private static List<Api> apis() {
        // Without a mod list no optional API can be present.
        return ModList.get() == null ? List.of() : Loaded.APIS;
    }

    private static boolean enabled(Api api) {
        // Only the API whose receive method is receiveEnergyL is gated by the config switch; the
        // other is always enabled once loaded. The switch is read on every call, so toggling it
        // needs no reload of APIS.
        return !api.receive.equals("receiveEnergyL") || ModConfig.enableFluxNetworksIntegration();
    }

    private static List<Api> load() {
        List<Api> result = new ArrayList<>();
        if (ModList.get().isLoaded("fluxnetworks")) {
            add(result, "sonar.fluxnetworks.api.FluxCapabilities", "FN_ENERGY_STORAGE",
                    "sonar.fluxnetworks.api.energy.IFNEnergyStorage",
                    "receiveEnergyL", "extractEnergyL", "getEnergyStoredL", "getMaxEnergyStoredL");
        }
        if (ModList.get().isLoaded("draconicevolution")) {
            add(result, "com.brandon3055.brandonscore.capability.CapabilityOP", "OP",
                    "com.brandon3055.brandonscore.api.power.IOPStorage",
                    "receiveOP", "extractOP", "getOPStored", "getMaxOPStored");
        }
        // An API that failed in add is absent from the list, so an empty list leaves only FE.
        return List.copyOf(result);
    }

    private static void add(List<Api> out, String owner, String field, String name, String receive,
                            String extract, String stored, String capacity) {
        // Every lookup must succeed before anything is added. That covers the class, receive and
        // extract taking (long, boolean), four no-argument getters, and the static capability
        // field. Any miss is logged and leaves out unchanged.
        try {
            Class<?> type = Class.forName(name);
            Map<String, Method> methods = new HashMap<>();
            methods.put(receive, type.getMethod(receive, long.class, boolean.class));
            methods.put(extract, type.getMethod(extract, long.class, boolean.class));
            for (String getter : List.of(stored, capacity, "canExtract", "canReceive")) {
                methods.put(getter, type.getMethod(getter));
            }
            out.add(new Api((Capability<?>) Class.forName(owner).getField(field).get(null), type,
                    receive, extract, stored, capacity, Map.copyOf(methods)));
        } catch (ReflectiveOperationException | LinkageError error) {
            ModularMachineryReborn.LOGGER.warn(
                    "Optional energy API {} could not be initialized; FE remains available", name, error);
        }
    }

    /**
     * Per-owner cache of proxy views onto one IEnergyStorage. Once invalidated it never becomes
     * valid again, so WirelessFluxHatchBlockEntity drops it and builds a new one.
     */
    public static final class Handle {
        private final IEnergyStorage storage;
        private final Map<Capability<?>, LazyOptional<?>> views = new IdentityHashMap<>();
        private boolean valid = true;

        public Handle(IEnergyStorage storage) { this.storage = storage; }

        /**
         * Returns null, not empty, when the capability belongs to no loaded API; returns empty
         * when the API is known but this handle is invalidated or the API is disabled.
         * Capabilities are compared by identity, matching the IdentityHashMap keys.
         */
        public LazyOptional<?> get(Capability<?> capability) {
            for (Api api : apis()) {
                if (api.capability == capability) {
                    if (!valid || !enabled(api)) return LazyOptional.empty();
                    // Later calls return the same LazyOptional, so invalidate reaches every
                    // consumer of it; the proxy inside is only built when the optional is first
                    // resolved.
                    return views.computeIfAbsent(capability,
                            ignored -> LazyOptional.of(() -> adapter(api.type, storage)));
                }
            }
            return null;
        }

        /**
         * valid is cleared first, so a get made from an invalidation listener receives an empty
         * optional instead of caching a fresh view.
         */
        public void invalidate() {
            valid = false;
            views.values().forEach(LazyOptional::invalidate);
            views.clear();
        }
    }

    /**
     * Dispatches on method name alone, so one handler serves both APIs' long methods and any
     * int-width FE methods the interface declares. Long amounts go through EnergyAccess and int
     * amounts go straight to storage. Unknown abstract methods throw
     * UnsupportedOperationException, while default methods run their own bodies through
     * invokeDefault.
     */
    public static Object adapter(Class<?> type, IEnergyStorage storage) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            return switch (method.getName()) {
                case "receiveEnergyL", "receiveOP" ->
                        EnergyAccess.receive(storage, (Long) args[0], (Boolean) args[1]);
                case "extractEnergyL", "extractOP" ->
                        EnergyAccess.extract(storage, (Long) args[0], (Boolean) args[1]);
                case "getEnergyStoredL", "getOPStored" -> EnergyAccess.stored(storage);
                case "getMaxEnergyStoredL", "getMaxOPStored" -> EnergyAccess.capacity(storage);
                case "receiveEnergy" -> storage.receiveEnergy((Integer) args[0], (Boolean) args[1]);
                case "extractEnergy" -> storage.extractEnergy((Integer) args[0], (Boolean) args[1]);
                case "getEnergyStored" -> storage.getEnergyStored();
                case "getMaxEnergyStored" -> storage.getMaxEnergyStored();
                case "canReceive" -> storage.canReceive();
                case "canExtract" -> storage.canExtract();
                case "maxReceive" -> storage instanceof EnergyPort port ? port.maxReceiveL()
                        : storage instanceof LongEnergyStorage longStorage ? longStorage.maxReceiveL() : Integer.MAX_VALUE;
                case "maxExtract" -> storage instanceof EnergyPort port ? port.maxExtractL()
                        : storage instanceof LongEnergyStorage longStorage ? longStorage.maxExtractL() : Integer.MAX_VALUE;
                case "getIOInfo" -> null;
                // Positive delta inserts, negative removes; Long.MIN_VALUE cannot be negated,
                // so it extracts Long.MAX_VALUE instead.
                case "modifyEnergyStored" -> {
                    long delta = (Long) args[0];
                    // Example on a plain IEnergyStorage: a delta of 500 receives 500 and a delta
                    // of -500 extracts 500, both executed rather than simulated.
                    yield storage instanceof EnergyPort port ? port.modify(delta)
                            : storage instanceof LongEnergyStorage longStorage ? longStorage.modify(delta)
                            : delta >= 0 ? EnergyAccess.receive(storage, delta, false)
                            : EnergyAccess.extract(storage, delta == Long.MIN_VALUE
                            ? Long.MAX_VALUE : -delta, false);
                }
                case "toString" -> "Modular Machinery " + type.getSimpleName() + " adapter";
                // Identity-based hashCode and equals agree with each other, so two proxies over
                // the same storage are never equal.
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> {
                    if (!method.isDefault()) throw new UnsupportedOperationException(method.toString());
                    yield InvocationHandler.invokeDefault(proxy, method, args);
                }
            };
        });
    }

    /**
     * Asks the entity for each enabled API in load order, fluxnetworks before the OP API, and
     * wraps the first non-empty capability; returns null when none answers on that side.
     */
    public static IEnergyStorage find(BlockEntity entity, Direction side) {
        for (Api api : apis()) {
            if (!enabled(api)) continue;
            Object target = entity.getCapability(api.capability, side).orElse(null);
            if (target != null) return new External(api, target);
        }
        return null;
    }

    /**
     * Forwards LongEnergyAccess calls to a foreign object through the Methods reflected in Api,
     * looked up by name.
     */
    private record External(Api api, Object target) implements LongEnergyAccess {
        /**
         * Unwraps InvocationTargetException so that a RuntimeException thrown by the foreign
         * method propagates unchanged; checked causes and reflective failures become
         * IllegalStateException.
         */
        private Object invoke(String name, Object... args) {
            try {
                return api.methods.get(name).invoke(target, args);
            } catch (InvocationTargetException error) {
                if (error.getCause() instanceof RuntimeException cause) throw cause;
                throw new IllegalStateException(error.getCause());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }

        @Override
        public long receiveEnergyL(long amount, boolean simulate) {
            return ((Number) invoke(api.receive, amount, simulate)).longValue();
        }

        @Override
        public long extractEnergyL(long amount, boolean simulate) {
            return ((Number) invoke(api.extract, amount, simulate)).longValue();
        }

        @Override
        public long getEnergyStoredL() {
            // Negative values from the foreign side are clamped, so a reported -5 becomes 0;
            // capacity below does the same.
            return Math.max(0L, ((Number) invoke(api.stored)).longValue());
        }

        @Override
        public long getMaxEnergyStoredL() {
            return Math.max(0L, ((Number) invoke(api.capacity)).longValue());
        }

        @Override public boolean canExtract() { return (Boolean) invoke("canExtract"); }
        @Override public boolean canReceive() { return (Boolean) invoke("canReceive"); }
    }
}
