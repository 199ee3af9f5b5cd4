/* Stand-in for Minecraft's Holder: a value, possibly known by its registry key. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.function.Supplier;

public interface Holder<T> {
    /** value. */
    T m_203334_();

    /** isBound. */
    default boolean m_203633_() {
        return true;
    }

    /** unwrapKey: the key, when the value is registered. */
    Optional<ResourceKey<T>> m_203543_();

    /** is(ResourceLocation). */
    default boolean m_203373_(ResourceLocation id) {
        return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false);
    }

    /** is(ResourceKey). */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(k -> k == key).orElse(false);
    }

    /** direct: a holder of a value with no key. */
    static <T> Holder<T> m_205709_(T value) {
        return new Direct<>(value);
    }

    /** Stand-in for Holder.Direct. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    /** Stand-in for Holder.Reference: a registered value with its key (the key may be looked up late). */
    class Reference<T> implements Holder<T> {
        private final Supplier<ResourceKey<T>> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this(() -> key, value);
        }

        /** A reference whose key is found when first asked, e.g. from the registry the value joins later. */
        public Reference(Supplier<ResourceKey<T>> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key. */
        public ResourceKey<T> m_205785_() {
            ResourceKey<T> k = key.get();
            if (k == null) {
                throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry");
            }
            return k;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key.get());
        }

        @Override
        public String toString() {
            return "Reference{" + key.get() + "=" + value + "}";
        }
    }
}
