/*
 * Keeps the set of compat modules, runs each module's registration once its required mod is
 * loaded, and then dispatches all port work to the mappers those modules contributed. Built-in
 * modules are rebuilt on every modules() call and followed by the externally registered ones.
 * registerModule appends to the external list only until capability registration or common setup
 * seals it. register() fills REGISTERED and PORT_MAPPERS, and every later port lookup, handler
 * gathering, diagnostic and save or load walks PORT_MAPPERS in installation order.
 */
package com.brinetec.modularmachinery.compat;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.recipe.RequirementTypes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Compat-module registry.
 *
 * <p>Each optional integration is an isolated {@link CompatModule}. A module is only
 * asked to register once its required mod is known to be loaded.
 *
 * <p>Modules come from two places:
 * <ul>
 *   <li>built-ins shipped with the mod (Mekanism and the magic integrations),
 *       listed in {@link #modules()}; and</li>
 *   <li>external ones from any mod or addon – call
 *       {@link #registerModule(CompatModule)} from that mod's own constructor.</li>
 * </ul>
 * In {@link #onCommonSetup} every module whose {@link CompatModule#requiresModid() required mod}
 * is present contributes its requirement kinds and {@link BlockEntityPortMapper port mappers}.
 * A module declaring no required mod contributes unconditionally.
 */
public final class ModCompat {

    /** The built-in modules followed by the externally registered ones. */
    private static List<CompatModule> modules() {
        // Each call builds new built-in instances, so instances from two calls are never the same
        // object; ids are what registerModule and register() compare.
        List<CompatModule> all = new java.util.ArrayList<>(1 + EXTERNAL_MODULES.size());
        all.add(new com.brinetec.modularmachinery.compat.mekanism.MekanismModule());
        all.add(new com.brinetec.modularmachinery.magic.MagicModule("botania"));
        all.add(new com.brinetec.modularmachinery.magic.MagicModule("naturesaura"));
        all.add(new com.brinetec.modularmachinery.magic.MagicModule("bloodmagic"));
        all.add(new com.brinetec.modularmachinery.magic.MagicModule("pneumaticcraft"));
        all.add(new com.brinetec.modularmachinery.magic.MagicModule("embers"));
        // External modules come after the built-ins, so register() handles built-ins first and
        // their port mappers sit ahead in PORT_MAPPERS, where mapPort reaches them first.
        all.addAll(EXTERNAL_MODULES);
        return all;
    }

    private ModCompat() {}

    /** Modules registered externally (see {@link #registerModule}); no more are accepted once sealed. */
    private static final List<CompatModule> EXTERNAL_MODULES = new CopyOnWriteArrayList<>();

    /** Set once the module list is sealed; later {@code registerModule} calls are rejected. */
    private static volatile boolean SEALED = false;

    /**
     * Registers an external {@link CompatModule}. Call from your mod's constructor. It is only
     * registered in {@link #onCommonSetup} if its {@linkplain CompatModule#requiresModid() required mod}
     * is present.
     *
     * <p>The module set is frozen at the first event that reads it — {@link
     * #onRegisterCapabilities} or {@link #onCommonSetup}, whichever comes first. A later call
     * fails fast with an {@link IllegalStateException}.
     *
     * <p>This must be callable from other mods' constructors before
     * {@link net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent}, so it must not
     * touch Forge registries — all registration side effects happen later in
     * {@link #onCommonSetup}.
     */
    public static void registerModule(CompatModule module) {
        // Both null checks run before the lock is taken, so a bad argument fails without reading
        // the sealed flag or touching the list.
        if (module == null) {
            throw new NullPointerException("Cannot register a null compat module");
        }
        net.minecraft.resources.ResourceLocation id = module.id();
        if (id == null) {
            throw new NullPointerException("Cannot register a compat module with a null id");
        }
        // The SEALED check and the add hold the same lock as sealModules, so a registration either
        // finishes before sealing or sees the flag and fails.
        synchronized (EXTERNAL_MODULES) {
            if (SEALED) {
                throw new IllegalStateException("Compat module " + id
                        + " was registered after the module list was sealed; register it from the owning mod's constructor, before RegisterCapabilitiesEvent.");
            }
            // Reject a duplicate id rather than register it twice.
            for (CompatModule known : modules()) {
                // The scan covers built-ins and externals already added; for example, an external
                // module reusing a built-in's id is rejected here, and the message names the class
                // that already holds that id.
                if (id.equals(known.id())) {
                    throw new IllegalStateException("A compat module with id " + id + " is already known: "
                            + known.getClass().getName());
                }
            }
            // The copy-on-write list lets modules() iterate without this lock while an append is
            // in progress.
            EXTERNAL_MODULES.add(module);
        }
    }

    /** Seals the module list, under the lock. */
    private static void sealModules() {
        synchronized (EXTERNAL_MODULES) {
            // The volatile write is visible to readers that do not take the lock; taking the lock
            // here orders it against any registerModule call already inside its block.
            SEALED = true;
        }
    }

    /**
     * Call this <b>once</b>:
     * {@code bus.addListener(ModCompat::onCommonSetup)}.
     */
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Sealing first means the module list read on the next line is final.
        sealModules();
        // ModList.isLoaded becomes the availability test applied to each module's required mod id.
        register(modules(), net.minecraftforge.fml.ModList.get()::isLoaded);
        // Only when AE2, Mekanism and Applied Mekanistics are all installed
        if (net.minecraftforge.fml.ModList.get().isLoaded("ae2")
                && net.minecraftforge.fml.ModList.get().isLoaded("mekanism")
                && net.minecraftforge.fml.ModList.get().isLoaded("appmek")) {
            // The bridge references Applied Mekanistics classes, so it is only reached behind all
            // three loaded checks; enqueueWork runs the buffer installation on the main thread.
            event.enqueueWork(com.brinetec.modularmachinery.compat.ae2.AppMekGasBridge::registerProviderBuffers);
        }
    }

    /** Already-registered modules, so event hooks are idempotent. */
    private static final Map<net.minecraft.resources.ResourceLocation, CompatModule> REGISTERED =
            new java.util.LinkedHashMap<>();

    /**
     * Lets each {@linkplain #modules() available} module contribute its requirement
     * kinds (via {@link RequirementTypes#registerAtomically}) and its
     * port mappers ({@link BlockEntityPortMapper}).
     * Idempotent: a module registers at most once (re-firing the event is a no-op).
     */
    public static synchronized List<CompatModule> register(
            List<CompatModule> modules, Predicate<String> isLoaded) {
        // Only modules newly registered in this call are collected; ones already in REGISTERED are
        // skipped, so a repeat call with the same list returns an empty list.
        List<CompatModule> registered = new java.util.ArrayList<>();
        for (CompatModule module : modules) {
            net.minecraft.resources.ResourceLocation id = module.id();
            if (REGISTERED.containsKey(id)) {
                continue;
            }
            // Decide availability before touching anything of the module's, so a module built
            // around a mod that is not installed stays inert.
            String required = module.requiresModid();
            // A null requiresModid means no dependency, so that module always proceeds; otherwise
            // a missing mod is logged and the module is skipped before any of its methods are
            // called.
            if (required != null && !isLoaded.test(required)) {
                ModularMachineryReborn.LOGGER.info(
                        "[{}] Compat module {} is not loaded: it needs {}.", "modular_machinery_reborn", id,
                        required);
                continue;
            }
            // Each module gets its own CompatRegistry, so the port mappers of a module that throws
            // are dropped along with it and never reach PORT_MAPPERS.
            CompatRegistry registry = new CompatRegistry();
            try {
                // The module registers into a scoped registry; if it throws, the module is skipped
                // and its port mappers are not installed.
                com.brinetec.modularmachinery.recipe.RequirementTypes.registerAtomically(() -> {
                    // register runs before ports, and both sit in one registerAtomically block, so
                    // a throw from either one reaches the catch below.
                    module.register(registry);
                    module.ports(registry);
                });
            } catch (Throwable failure) {
                // Catching Throwable also covers errors raised while the module's classes load;
                // the id is not added to REGISTERED, so a later call to register() tries this
                // module again.
                ModularMachineryReborn.LOGGER.error(
                        "[{}] Compat module {} failed to register; it is skipped. If its required mod is installed, this is a defect in the module.",
                        "modular_machinery_reborn", id, failure);
                continue;
            }
            // The id is recorded and the mappers are published only after the module registered
            // without a throw.
            REGISTERED.put(id, module);
            registered.add(module);
            PORT_MAPPERS.addAll(registry.portMappers());
            ModularMachineryReborn.LOGGER.info(
                    "[{}] Compat module {} registered. Requirement kinds now: {}", "modular_machinery_reborn", id,
                    com.brinetec.modularmachinery.recipe.RequirementTypes.ids());
        }
        // Withdraw requirement kinds whose mod is not installed.
        List<net.minecraft.resources.ResourceLocation> removed =
                com.brinetec.modularmachinery.recipe.RequirementTypes.removeUnavailable(isLoaded);
        // Withdrawal runs on every call, even one in which no module registered.
        if (!removed.isEmpty()) {
            ModularMachineryReborn.LOGGER.info(
                    "[{}] Requirement kinds withdrawn because their mod is not installed: {}",
                    "modular_machinery_reborn", removed);
        }
        return registered;
    }

    /** The currently loaded compat modules. */
    public static java.util.Map<net.minecraft.resources.ResourceLocation, CompatModule> registered() {
        // Map.copyOf returns an immutable snapshot and does not keep the insertion order of the
        // LinkedHashMap.
        return java.util.Map.copyOf(REGISTERED);
    }

    /**
     * All modules this ModularMachinery knows, whether or not their mod is present.
     */
    public static java.util.List<CompatModule> knownModules() {
        // The result holds fresh built-in instances, not the ones register() ran, plus whatever
        // external modules exist at the moment of the call.
        return java.util.List.copyOf(modules());
    }

    // ===== block-entity port wrapping =======================

    /** Installed port-handler mappers, consulted by {@link #mapPort} in order. */
    private static final List<BlockEntityPortMapper> PORT_MAPPERS = new CopyOnWriteArrayList<>();

    /**
     * Resolves {@code capability} on {@code blockEntity} through the first
     * registered mapper that answers, or returns {@code null} so the caller falls back to the
     * plain {@link net.minecraftforge.common.capabilities.ICapabilityProvider}.
     */
    public static @Nullable net.minecraftforge.common.util.LazyOptional<?> mapPort(
            net.minecraftforge.common.capabilities.Capability<?> capability, Object blockEntity) {
        // Mappers are tried in installation order and the first non-null result wins, so a later
        // mapper for the same capability is never asked; with no mappers installed the result is
        // always null.
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            net.minecraftforge.common.util.LazyOptional<?> mapped = mapper.map(capability, blockEntity);
            if (mapped != null) {
                return mapped;
            }
        }
        return null;
    }

    /**
     * Plain (non-capability) handlers a machine's ports wrap, across every registered
     * mapper.
     */
    public static List<Object> portHandlers(Object blockEntity) {
        // null is passed through as the family, and each mapper receives it unchanged.
        return portHandlers(blockEntity, null);
    }

    /**
     * As {@link #portHandlers(Object)}, but gathering only the handlers of the given
     * requirement family — {@code "fluid"}, {@code "energy"}, {@code "item"}, …
     */
    public static List<Object> portHandlers(Object blockEntity, @Nullable String family) {
        List<Object> handlers = new java.util.ArrayList<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // Unlike mapPort, every mapper contributes; lists are concatenated in mapper order and
            // duplicates across mappers are kept.
            handlers.addAll(mapper.handlers(blockEntity, family));
        }
        return handlers;
    }

    // ===== recorded capability records ===========================================

    /**
     * Capabilities the loaded machines have actually queried, recorded the first time each is seen.
     * Bounded by {@link #CAPABILITY_LOG_LIMIT}.
     */
    private static final java.util.Set<String> QUERIED_CAPABILITIES =
            java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());

    /**
     * Once this many distinct capabilities are recorded, no further ones are added.
     */
    private static final int CAPABILITY_LOG_LIMIT = 40;

    /** Records that {@code capability} has been requested. */
    public static void recordCapability(
            net.minecraftforge.common.capabilities.Capability<?> capability) {
        // At the limit, new capabilities are dropped silently, even ones never seen before; a
        // repeat below the limit does nothing because the set keys on the capability's string
        // form.
        if (QUERIED_CAPABILITIES.size() >= CAPABILITY_LOG_LIMIT) {
            return;
        }
        QUERIED_CAPABILITIES.add(String.valueOf(capability));
    }

    /** The capabilities recorded so far, in first-seen order. */
    public static java.util.List<String> queriedCapabilities() {
        // Iterating a synchronizedSet requires holding its monitor, and List.copyOf iterates it,
        // so the copy is taken inside this block.
        synchronized (QUERIED_CAPABILITIES) {
            return java.util.List.copyOf(QUERIED_CAPABILITIES);
        }
    }

    /** The capabilities recorded so far, each with the module that owns it when one claims it. */
    public static java.util.List<String> queriedCapabilitiesNamed() {
        // putAll lets a later mapper overwrite an earlier mapper's name for the same capability
        // string, which is the opposite of mapPort's first-wins rule.
        java.util.Map<String, String> names = new java.util.LinkedHashMap<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            names.putAll(mapper.capabilityNames());
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String queried : queriedCapabilities()) {
            String name = names.get(queried);
            // Each line is the recorded string, then an arrow, then the owning name or a fixed
            // marker when no mapper claims that capability.
            out.add(queried + (name == null ? "   ← 不属于任何兼容模块" : "   ← " + name));
        }
        return out;
    }

    /**
     * How many block-entity port mappers are registered.
     */
    public static int portMapperCount() {
        return PORT_MAPPERS.size();
    }

    // ===== named block-entity diagnostics (post-assembly status display) ======

    /**
     * Named live values for the post-assembly GUI, gathered from every installed
     * mapper.
     */
    public static java.util.Map<String, String> namedValues(Object blockEntity) {
        java.util.Map<String, String> values = new java.util.LinkedHashMap<>();
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // A later mapper's value replaces an earlier one under the same name, while the
            // LinkedHashMap keeps each key at the position where it was first inserted.
            values.putAll(mapper.namedValues(blockEntity));
        }
        return values;
    }

    /** Lets each installed mapper persist its bridged state. */
    public static void savePorts(net.minecraft.nbt.CompoundTag tag, Object blockEntity) {
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            // Every mapper writes into the same tag, so their keys must not collide; loadPorts
            // hands that tag to the mappers in the same order.
            mapper.save(tag, blockEntity);
        }
    }

    /** Lets each installed mapper restore its bridged state. */
    public static void loadPorts(net.minecraft.nbt.CompoundTag tag, Object blockEntity) {
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            mapper.load(tag, blockEntity);
        }
    }

    /** Lets each installed mapper let go of what it keeps for a removed block entity. */
    public static void releasePorts(Object blockEntity) {
        for (BlockEntityPortMapper mapper : PORT_MAPPERS) {
            mapper.release(blockEntity);
        }
    }

    /**
     * Lets each known module register Forge capability providers onto machine
     * BlockEntity types, so a machine's BlockEntity can expose the native
     * Forge capabilities used by other mods. Seals the module list.
     */
    public static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // Sealing here as well covers this event firing before common setup, so this pass and the
        // later register() see the same module set.
        sealModules();
        // A module whose own mod is absent may throw here; that is logged and the module is
        // passed over, so the other modules still register their capabilities.
        for (CompatModule module : modules()) {
            try {
                // Unlike register(), this runs for every known module whatever its requiresModid
                // says, which is why failures are caught and logged rather than rethrown.
                module.registerCapabilities(event);
            } catch (Throwable unavailable) {
                String required = module.requiresModid();
                if (required == null || net.minecraftforge.fml.ModList.get().isLoaded(required)) {
                    ModularMachineryReborn.LOGGER.error(
                            "[{}] Compat module {} failed to register its Forge capabilities although its required mod is installed.",
                            "modular_machinery_reborn", module.id(), unavailable);
                    continue;
                }
                ModularMachineryReborn.LOGGER.info(
                        "[{}] Compat module {} declares no Forge capability here (its own mod is probably absent): {}",
                        "modular_machinery_reborn", module.id(), unavailable.getClass().getSimpleName());
            }
        }
    }
}
