/* Stand-in for Minecraft's Mirror: a reflection across the X or Z axis. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Flips north and south. */
    LEFT_RIGHT,
    /** Flips west and east. */
    FRONT_BACK;

    /** mirror(direction). */
    public Direction m_54848_(Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH ? Direction.SOUTH : direction == Direction.SOUTH ? Direction.NORTH : direction;
            case FRONT_BACK -> direction == Direction.WEST ? Direction.EAST : direction == Direction.EAST ? Direction.WEST : direction;
            default -> direction;
        };
    }

    /** getRotation: the rotation that has the same effect on this direction. */
    public Rotation m_54846_(Direction direction) {
        return m_54848_(direction) == direction ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
