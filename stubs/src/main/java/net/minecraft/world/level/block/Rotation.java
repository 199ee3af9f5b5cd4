/* Stand-in for Minecraft's Rotation: a quarter-turn rotation about the vertical axis. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** getRotated: this rotation followed by another. */
    public Rotation m_55952_(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** rotate(direction): a clockwise turn seen from above; vertical directions stay. */
    public Direction m_55954_(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) {
            return direction;
        }
        Direction out = direction;
        for (int i = 0; i < ordinal(); i++) {
            out = switch (out) {
                case NORTH -> Direction.EAST;
                case EAST -> Direction.SOUTH;
                case SOUTH -> Direction.WEST;
                default -> Direction.NORTH;
            };
        }
        return out;
    }

    /** rotate(index, count): turns a 0..count-1 index by this many quarters. */
    public int m_55949_(int index, int count) {
        return switch (this) {
            case NONE -> index;
            case CLOCKWISE_90 -> (index + count / 4) % count;
            case CLOCKWISE_180 -> (index + count / 2) % count;
            case COUNTERCLOCKWISE_90 -> (index + count * 3 / 4) % count;
        };
    }
}
