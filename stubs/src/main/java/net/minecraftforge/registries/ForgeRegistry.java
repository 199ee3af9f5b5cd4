/* Stand-in for Forge's ForgeRegistry: one registry of ids to values, in registration order; also the vanilla view. */
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private static final List<ForgeRegistry<?>> ALL = new ArrayList<>();

    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<V>, List<V>> tags = new LinkedHashMap<>();

    public ForgeRegistry(String name) {
        this.key = ResourceKey.m_135788_(new ResourceLocation(name));
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Every registry, in the order the loader fires their register events. */
    public static List<ForgeRegistry<?>> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ForgeRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        for (ForgeRegistry<?> r : all()) {
            if (r.key.m_135782_().equals(key.m_135782_())) {
                return (ForgeRegistry<T>) r;
            }
        }
        throw new IllegalArgumentException("No registry " + key.m_135782_());
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        register(new ResourceLocation(name), value);
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        // Only a duplicate id is refused here, and registration is accepted at any time; Forge
        // locks a registry outside its registration window and refuses entries that arrive too
        // late.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + getRegistryName());
        }
        byId.put(id, value);
        // A value already registered under another id is silently remapped to the new id, while
        // Forge refuses to register the same object twice.
        byValue.put(value, id);
        onAdd(id, value);
    }

    /** Runs after each registration (Forge's add callbacks, e.g. block items joining the block-to-item map). */
    protected void onAdd(ResourceLocation id, V value) {
    }

    /** Stand-in's tag table: binds a tag to its members, as a data pack's tags/ file does in the game. */
    public synchronized void bindTag(TagKey<V> tag, Collection<? extends V> values) {
        tags.put(tag, List.copyOf(values));
    }

    /** The members bound to a tag, in binding order; empty for an unbound tag. */
    public synchronized List<V> tagValues(TagKey<V> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    /** Whether the value is a member of the tag. */
    public synchronized boolean isInTag(TagKey<V> tag, V value) {
        return tags.getOrDefault(tag, List.of()).contains(value);
    }

    /** Forgets every bound tag (a data reload binds them again). */
    public synchronized void clearTags() {
        tags.clear();
    }

    /** getTagNames. */
    @Override
    public synchronized Stream<TagKey<V>> m_203613_() {
        return List.copyOf(tags.keySet()).stream();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public boolean isEmpty() {
        return byId.isEmpty();
    }

    @Override
    public V getValue(ResourceLocation id) {
        // An unknown id gives null here, even for blocks and items; Forge's defaulted registries
        // return their default entry, such as air, instead.
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        // Likewise an unregistered value gives null, where a Forge defaulted registry returns its
        // default key.
        return byValue.get(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public Collection<V> getValues() {
        return List.copyOf(byId.values());
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        byId.forEach((id, v) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, id), v)));
        return entries;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public ResourceKey<? extends Registry<V>> m_123023_() {
        return key;
    }

    @Override
    public V m_7745_(ResourceLocation id) {
        return getValue(id);
    }

    @Override
    public ResourceLocation m_7981_(V value) {
        return getKey(value);
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return containsKey(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return getKeys();
    }
}
