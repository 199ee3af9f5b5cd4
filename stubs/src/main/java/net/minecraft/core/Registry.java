/* Stand-in for Minecraft's Registry: ids to values, both ways. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface Registry<T> extends Iterable<T> {
    /** key: this registry's own key. */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get. */
    T m_7745_(ResourceLocation id);

    /** getKey. */
    ResourceLocation m_7981_(T value);

    /** containsKey. */
    boolean m_7804_(ResourceLocation id);

    /** keySet. */
    Set<ResourceLocation> m_6566_();

    /** getTagNames: the tags bound in this registry. */
    default Stream<TagKey<T>> m_203613_() {
        return Stream.empty();
    }

    /** getOptional. */
    default Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(m_7745_(id));
    }

    /** get(ResourceKey). */
    default T m_6246_(ResourceKey<T> key) {
        return key == null ? null : m_7745_(key.m_135782_());
    }

    /** holders: a reference to every entry. */
    default Stream<Holder.Reference<T>> m_203611_() {
        return m_6566_().stream().map(id -> new Holder.Reference<>(ResourceKey.m_135785_(m_123023_(), id), m_7745_(id)));
    }
}
