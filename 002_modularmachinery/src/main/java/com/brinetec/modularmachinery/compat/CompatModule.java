package com.brinetec.modularmachinery.compat;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;

/**
 * One optional-mod integration, registered through {@link ModCompat}.
 */
public interface CompatModule {

    /** Stable namespaced id. */
    ResourceLocation id();

    /** Register requirement types / content into the shared {@link CompatRegistry}. */
    void register(CompatRegistry registry);

    /**
     * Register machine-port {@link BlockEntityPortMapper}s, called right after
     * {@link #register(CompatRegistry)}. Default: none.
     */
    default void ports(CompatRegistry registry) {
    }

    /**
     * Hook for {@link net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent}. Default: no-op.
     */
    default void registerCapabilities(final RegisterCapabilitiesEvent event) {
    }

    /**
     * The modid this module needs, or {@code null} to register unconditionally. Checked before
     * {@link #register}; the module is skipped when that mod is not loaded.
     */
    @Nullable
    default String requiresModid() {
        // With null the module registers in every environment. registerCapabilities is still
        // called for every known module, whatever this returns.
        return null;
    }
}
