/* Stand-in for Minecraft's DirectionProperty: an enum property over directions. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.core.Direction;

/**
 * A property over the directions given, or over those that pass the filter.
 */
public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) {
        super(name, Direction.class, values);
    }

    /** create(name, filter). */
    public static DirectionProperty m_61546_(String name, Predicate<Direction> filter) {
        return new DirectionProperty(name, Arrays.stream(Direction.values()).filter(filter).toList());
    }

    /** create(name, values...). */
    public static DirectionProperty m_156003_(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }

    /** create(name, values). */
    public static DirectionProperty m_61549_(String name, Collection<Direction> values) {
        return new DirectionProperty(name, values);
    }
}
