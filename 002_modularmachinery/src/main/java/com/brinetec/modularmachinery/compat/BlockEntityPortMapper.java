package com.brinetec.modularmachinery.compat;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Bridges a port object from another mod to a Forge capability. {@link ModCompat} asks every
 * registered mapper's {@link #map(Capability, Object)} in turn.
 */
public interface BlockEntityPortMapper {

    /**
     * Return a {@link LazyOptional} exposing {@code port} as {@code capability}, or {@code null}
     * when this mapper does not recognise the port.
     */
    @Nullable
    LazyOptional<?> map(final Capability<?> capability, final Object port);

    /**
     * The Forge capabilities this mapper can expose, keyed by {@code String.valueOf(capability)},
     * mapped to a label of the port. Default: none.
     */
    default Map<String, String> capabilityNames() {
        // Keys must equal String.valueOf(capability), as ModCompat.recordCapability stores them. A
        // later mapper's label replaces an earlier one for the same key.
        return Map.of();
    }

    /**
     * Named values on one port, for requirements that read a value rather than a capability.
     * Empty when unrecognised.
     */
    default Map<String, String> namedValues(final Object port) {
        // Must not return null, because ModCompat merges every mapper's map with putAll. For a key
        // two mappers share, the later mapper's value wins.
        return Map.of();
    }

    /**
     * The sub-handlers this mapper can expose on one port, for {@code family}; {@code null} means
     * every family. Empty when this mapper knows nothing about it.
     */
    default List<?> handlers(final Object port, @Nullable final String family) {
        // Must not return null, because ModCompat.portHandlers adds the result with addAll.
        return List.of();
    }

    /** Persist the ports this mapper recognises for {@code entity} into {@code tag}. Default: no-op. */
    default void save(final CompoundTag tag, final Object entity) {
    }

    /** Restore what {@link #save} wrote. Default: no-op. */
    default void load(final CompoundTag tag, final Object entity) {
    }

    /** Let go of what this mapper keeps for {@code entity}, once it is removed. Default: no-op. */
    default void release(final Object entity) {
    }
}
