/* Stand-in for Minecraft's ResourceKey: a location inside a named registry. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns keys in a static map by registry and location, so each pair yields one shared instance
 * and keys compare by identity.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create: the key of a value inside the registry that {@code registryKey} names. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey,
                                              ResourceLocation location) {
        return intern(registryKey.location, location);
    }

    /** createRegistryKey. */
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation location) {
        return intern(new ResourceLocation("root"), location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + "/" + location,
                k -> new ResourceKey<>(registry, location));
    }

    /** location. */
    public ResourceLocation m_135782_() {
        return location;
    }

    /** registry. */
    public ResourceLocation m_211136_() {
        return registryName;
    }

    /** isFor. */
    public boolean m_135783_(ResourceKey<? extends net.minecraft.core.Registry<?>> registryKey) {
        return registryName.equals(registryKey.location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
