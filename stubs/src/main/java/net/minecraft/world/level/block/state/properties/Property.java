/* Stand-in for Minecraft's Property: a named block-state property with a fixed, ordered set of values. */
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    /** getName. */
    public String m_61708_() {
        return name;
    }

    /** getValueClass. */
    public Class<T> m_61709_() {
        return clazz;
    }

    /** getPossibleValues, in declaration order. */
    public abstract Collection<T> m_6908_();

    /** getName(value): the value as written in state strings. */
    public abstract String m_6940_(T value);

    /** getValue(name). */
    public Optional<T> m_6215_(String value) {
        for (T v : m_6908_()) {
            if (m_6940_(v).equals(value)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    protected static <T> List<T> copy(Collection<T> values) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException("a property needs at least one value");
        }
        return List.copyOf(values);
    }

    @Override
    public String toString() {
        return name;
    }
}
