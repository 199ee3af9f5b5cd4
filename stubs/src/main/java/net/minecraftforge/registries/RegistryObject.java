/* Stand-in for Forge's RegistryObject: a holder that resolves once its registry has been filled. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<? super T> registry;

    private RegistryObject(ResourceLocation name, IForgeRegistry<? super T> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    /**
     * Looks the name up in the registry on every call, where Forge's RegistryObject returns a
     * value it caches.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object value = registry.getValue(name);
        return (T) Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public boolean isPresent() {
        return registry.containsKey(name);
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() {
        return (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey) registry.getRegistryKey(), name);
    }

    /**
     * Gives the value itself, where Forge's getHolder gives it wrapped in a Holder.
     */
    @SuppressWarnings("unchecked")
    public Optional<T> getHolder() {
        return isPresent() ? Optional.of(get()) : Optional.empty();
    }
}
