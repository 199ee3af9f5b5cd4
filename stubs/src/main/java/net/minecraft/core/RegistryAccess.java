/* Stand-in for Minecraft's RegistryAccess: finds registries by their keys. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistry;

import java.util.List;
import java.util.Optional;

public interface RegistryAccess {
    /** Only Forge's registries. */
    Frozen EMPTY = new ImmutableRegistryAccess(List.of());

    /** registry. */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow. */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Stand-in for RegistryAccess.Frozen. */
    interface Frozen extends RegistryAccess {
    }

    /** Stand-in for RegistryAccess.ImmutableRegistryAccess: the given registries, then every Forge registry. */
    class ImmutableRegistryAccess implements Frozen {
        private final List<? extends Registry<?>> registries;

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            this.registries = List.copyOf(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            for (Registry<?> r : registries) {
                if (r.m_123023_().m_135782_().equals(key.m_135782_())) {
                    return Optional.of((Registry<E>) r);
                }
            }
            // This fallback belongs to the stub: Minecraft's ImmutableRegistryAccess answers only
            // from the registries it was given, so there EMPTY finds no registry at all.
            for (ForgeRegistry<?> r : ForgeRegistry.all()) {
                if (r.getRegistryName().equals(key.m_135782_())) {
                    return Optional.of((Registry<E>) r);
                }
            }
            return Optional.empty();
        }
    }
}
