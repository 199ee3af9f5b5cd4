package com.brinetec.modularmachinery.compat;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.compat.mekanism.MekanismModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Orchestrates optional-mod integrations. Each module is gated by
 * {@link CompatModule#requiresModid()}.
 *
 * <p>Adding a built-in module: implement {@link CompatModule} and add it to {@link #modules()}.
 */
public final class ModCompat {

    private static final Map<ResourceLocation, CompatModule> REGISTERED = new LinkedHashMap<>();

    /** Built-in integrations. Third-party integrations are appended after these by {@link #registerModule}. */
    private static List<CompatModule> modules() {
        // Each call builds a new MekanismModule, so instances differ between calls. Modules are
        // matched by id, never by identity.
        List<CompatModule> all = new ArrayList<>(List.of(new MekanismModule()));
        all.addAll(EXTERNAL_MODULES);
        return all;
    }

    private ModCompat() {
    }

    // --- third-party integrations ----------------------------------------------------------
    /** Modules contributed by other mods through {@link #registerModule}. */
    private static final List<CompatModule> EXTERNAL_MODULES = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Set by whichever lifecycle hook runs first, and never cleared.
     */
    private static volatile boolean SEALED = false;

    /**
     * Register one integration.
     *
     * <p>Must be called before the module list is sealed (on {@code RegisterCapabilitiesEvent} or
     * common setup); a module registered later throws an {@link IllegalStateException}.
     *
     * @throws IllegalStateException if the module list is already sealed, or {@code module}'s id is
     *                              already known.
     */
    public static void registerModule(final CompatModule module) {
        if (module == null) {
            throw new NullPointerException("Cannot register a null compat module");
        }
        ResourceLocation id = module.id();
        if (id == null) {
            throw new NullPointerException("Cannot register a compat module with a null id");
        }
        // The check and the add happen under the lock sealModules takes, so nothing can be added
        // once the seal is set.
        synchronized (EXTERNAL_MODULES) {
            if (SEALED) {
                throw new IllegalStateException("Compat module " + id
                        + " was registered after the module list was sealed; register it from the owning mod's constructor, before RegisterCapabilitiesEvent.");
            }
            // Checks built-ins and earlier external modules. register() would otherwise skip a
            // duplicate id without any error.
            for (CompatModule known : modules()) {
                if (id.equals(known.id())) {
                    throw new IllegalStateException("A compat module with id " + id
                            + " is already known: " + known.getClass().getName());
                }
            }
            EXTERNAL_MODULES.add(module);
        }
    }

    private static void sealModules() {
        synchronized (EXTERNAL_MODULES) {
            SEALED = true;
        }
    }

    /** Seals the module list and registers every known module. */
    public static void onCommonSetup(final net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // Sealing first means the list handed to register cannot gain members afterwards.
        sealModules();
        register(modules(), net.minecraftforge.fml.ModList.get()::isLoaded);
    }

    /**
     * Register every module whose {@link CompatModule#requiresModid()} is loaded, isolating each so
     * one broken module cannot abort the others.
     *
     * @return the modules that registered successfully
     */
    public static List<CompatModule> register(final List<CompatModule> modules,
                                              final java.util.function.Predicate<String> isLoaded) {
        List<CompatModule> registered = new ArrayList<>();
        for (CompatModule module : modules) {
            ResourceLocation id = module.id();
            // Skips an id that already succeeded, including a repeat later in the same list. A
            // failed module is never recorded, so a later call may run it again.
            if (REGISTERED.containsKey(id)) {
                // Already registered; never run a module twice.
                continue;
            }

            String required = module.requiresModid();
            if (required != null && !isLoaded.test(required)) {
                ModularMachineryReborn.LOGGER.info(
                        "[{}] Compat module {} is not loaded: it needs {}.",
                        "modular_machinery_reborn", id, required);
                continue;
            }

            // A new registry per module, so mappers from a module that throws are discarded along
            // with it.
            CompatRegistry registry = new CompatRegistry();
            try {
                module.register(registry);
                // ports runs only if register returned normally, and both calls share the same
                // registry.
                module.ports(registry);
            } catch (Throwable failure) {
                // Log and continue: one broken module must not skip the other integrations.
                ModularMachineryReborn.LOGGER.error(
                        "[{}] Compat module {} failed to register; it is skipped. If its required mod is "
                                + "installed, this is a defect in the module.",
                        "modular_machinery_reborn", id, failure);
                continue;
            }
            REGISTERED.put(id, module);
            registered.add(module);
            // Mappers are published only after both calls succeed. Their order follows module
            // order, which decides who wins in mapPort.
            PORT_MAPPERS.addAll(registry.portMappers());
            ModularMachineryReborn.LOGGER.info("[{}] Compat module {} registered. Requirement kinds now: {}",
                    "modular_machinery_reborn", id, com.brinetec.modularmachinery.recipe.RequirementTypes.ids());
        }

        // Withdraw requirement kinds whose mod is not installed.
        java.util.List<net.minecraft.resources.ResourceLocation> removed =
                com.brinetec.modularmachinery.recipe.RequirementTypes.removeUnavailable(isLoaded);
        // The withdrawal runs on every call, even when no module registered.
        if (!removed.isEmpty()) {
            ModularMachineryReborn.LOGGER.info("[{}] Requirement kinds withdrawn because their mod is "
                    + "not installed: {}", "modular_machinery_reborn", removed);
        }
        return registered;
    }

    /** The modules that actually registered, by id. */
    public static Map<ResourceLocation, CompatModule> registered() {
        // Immutable copy. Map.copyOf does not keep the LinkedHashMap insertion order.
        return Map.copyOf(REGISTERED);
    }

    /**
     * Every known compat module (built-ins + third-party), registered or not.
     */
    public static List<CompatModule> knownModules() {
        return List.copyOf(modules());
    }

    /**
     * Copy-on-write, so lookups iterate a snapshot and do not throw while register() appends
     * mappers.
     */
    private static final List<BlockEntityPortMapper> PORT_MAPPERS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Resolve a port's Forge capability via the first integration that recognises it, or {@code null}.
     */
    @javax.annotation.Nullable
    public static net.minecraftforge.common.util.LazyOptional<?> mapPort(
            final net.minecraftforge.common.capabilities.Capability<?> capability, final Object port) {
        // The first non-null result wins, in registration order. An empty LazyOptional counts as a
        // match and ends the search.
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            net.minecraftforge.common.util.LazyOptional<?> mapped = mapper.map(capability, port);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }

    /** Every integration port's sub-handlers for every family. */
    public static List<Object> portHandlers(final Object entity) {
        return portHandlers(entity, null);
    }

    /** {@link #portHandlers(Object)} narrowed to {@code family}; {@code null} keeps them all. */
    public static List<Object> portHandlers(final Object entity,
            @javax.annotation.Nullable final String family) {
        List<Object> handlers = new ArrayList<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // Results are concatenated across mappers, and duplicates are kept.
            handlers.addAll(mapper.handlers(entity, family));
        }
        return handlers;
    }

    /** Capability requests observed so far, by {@code String.valueOf(capability)}, in first-seen order. */
    private static final java.util.Set<String> QUERIED_CAPABILITIES =
            java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    private static final int CAPABILITY_LOG_LIMIT = 40;

    /** Record a capability that was asked for. Bounded; diagnostic only. */
    public static void recordCapability(final net.minecraftforge.common.capabilities.Capability<?> capability) {
        // Capped at 40 distinct entries. Once full, new capabilities are ignored, and repeated
        // ones never grow the set.
        if (QUERIED_CAPABILITIES.size() >= CAPABILITY_LOG_LIMIT) {
            return;
        }
        QUERIED_CAPABILITIES.add(String.valueOf(capability));
    }

    public static List<String> queriedCapabilities() {
        // List.copyOf iterates the set, and a synchronizedSet must be locked by hand while
        // iterating.
        synchronized (QUERIED_CAPABILITIES) {
            return List.copyOf(QUERIED_CAPABILITIES);
        }
    }

    /**
     * {@link #queriedCapabilities} annotated with the port label a mapper gives each capability,
     * or a note that no compat module claims it.
     */
    public static List<String> queriedCapabilitiesNamed() {
        Map<String, String> names = new java.util.LinkedHashMap<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // A later mapper overwrites an earlier label for the same key, unlike mapPort, where
            // the first match wins.
            names.putAll(mapper.capabilityNames());
        }
        List<String> out = new ArrayList<>();
        for (String raw : queriedCapabilities()) {
            String name = names.get(raw);
            // Unclaimed capabilities get a fixed note instead of a label, so every recorded entry
            // appears once.
            out.add(raw + (name == null
                    ? "   ← 不属于任何兼容模块"
                    : "   ← " + name));
        }
        return out;
    }

    /** How many port mappers are registered. */
    public static int portMapperCount() {
        return PORT_MAPPERS.size();
    }

    /**
     * Named values on one port, from every registered integration.
     */
    public static Map<String, String> namedValues(final Object port) {
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // Last-wins merge: for a key two mappers both return, the later mapper's value is
            // kept.
            values.putAll(mapper.namedValues(port));
        }
        return values;
    }

    /** Let every integration persist its ports into {@code tag}. */
    public static void savePorts(final CompoundTag tag, final Object entity) {
        // Every mapper writes into the same tag, so their keys must not collide.
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            mapper.save(tag, entity);
        }
    }

    /** Restore what {@link #savePorts} wrote. */
    public static void loadPorts(final CompoundTag tag, final Object entity) {
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            mapper.load(tag, entity);
        }
    }

    /** Lets each installed mapper let go of what it keeps for a removed entity. */
    public static void releasePorts(final Object entity) {
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            mapper.release(entity);
        }
    }

    /**
     * Hook point for {@code RegisterCapabilitiesEvent}. Seals the module list and lets each module
     * register its capabilities.
     */
    public static void onRegisterCapabilities(
            final net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent event) {
        // Either hook may fire first. Both seal, so registration closes at whichever comes
        // earlier.
        sealModules();
        // Per-module isolation: one failing module must not abort the others.
        for (CompatModule module : modules()) {
            try {
                module.registerCapabilities(event);
            } catch (Throwable unavailable) {
                String required = module.requiresModid();
                if (required == null || net.minecraftforge.fml.ModList.get().isLoaded(required)) {
                    ModularMachineryReborn.LOGGER.error("[{}] Compat module {} failed to register its Forge "
                                    + "capabilities although its required mod is installed.",
                            "modular_machinery_reborn", module.id(), unavailable);
                    continue;
                }
                ModularMachineryReborn.LOGGER.info("[{}] Compat module {} declares no Forge capability "
                                + "here (its own mod is probably absent): {}", "modular_machinery_reborn",
                        module.id(), unavailable.getClass().getSimpleName());
            }
        }
    }
}
