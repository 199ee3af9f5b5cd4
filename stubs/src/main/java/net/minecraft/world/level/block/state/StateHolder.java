/* Stand-in for Minecraft's StateHolder: one combination of property values of an owner (block or fluid); states are canonical, one instance per combination. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Holds one owner's read-only property values. setValue and cycle build the changed value map and
 * look it up in the sibling map that StateDefinition shares, so they return that same instance. A
 * state made directly, outside a StateDefinition, has no siblings, so setValue on it throws
 * IllegalStateException once its checks pass.
 */
public abstract class StateHolder<O, S> {
    /** owner. */
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    /** All states of the owner, by their values; filled by StateDefinition. */
    Map<Map<Property<?>, Comparable<?>>, S> siblings = Collections.emptyMap();

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** hasProperty. */
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    /** getValue. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    /** getOptionalValue. */
    public <T extends Comparable<T>> java.util.Optional<T> m_61145_(Property<T> property) {
        Comparable<?> value = values.get(property);
        return value == null ? java.util.Optional.empty() : java.util.Optional.of(property.m_61709_().cast(value));
    }

    /** setValue: the sibling state with this one value changed. */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_ + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        S state = siblings.get(next);
        if (state == null) {
            throw new IllegalStateException("State of " + f_61112_ + " not built through its StateDefinition");
        }
        return state;
    }

    /** cycle: the next allowed value of the property, wrapping around. */
    public <T extends Comparable<T>> S m_61122_(Property<T> property) {
        List<T> all = List.copyOf(property.m_6908_());
        int i = all.indexOf(m_61143_(property));
        return m_61124_(property, all.get((i + 1) % all.size()));
    }

    /** getProperties. */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    /** getValues. */
    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            sb.append('[');
            sb.append(values.entrySet().stream()
                    .map(e -> e.getKey().m_61708_() + "=" + ((Property) e.getKey()).m_6940_((Comparable) e.getValue()))
                    .collect(Collectors.joining(",")));
            sb.append(']');
        }
        return sb.toString();
    }
}
