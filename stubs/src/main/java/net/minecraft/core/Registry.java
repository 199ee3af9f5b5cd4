/* Stand-in for Minecraft's Registry: ids to values, both ways. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Set;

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
}
