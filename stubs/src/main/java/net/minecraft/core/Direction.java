/* Stand-in for Minecraft's Direction: the six block faces with their axes, steps and rotations. */
package net.minecraft.core;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = normal;
    }

    /** get3DDataValue. */
    public int m_122411_() {
        return data3d;
    }

    /** get2DDataValue: -1 for up and down. */
    public int m_122416_() {
        return data2d;
    }

    /** getAxisDirection. */
    public AxisDirection m_122421_() {
        return axisDirection;
    }

    /** getOpposite. */
    public Direction m_122424_() {
        return BY_3D[oppositeIndex];
    }

    /** getCounterClockWise: seen from above (horizontal faces only). */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST;
            case SOUTH -> EAST;
            case WEST -> SOUTH;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** getClockWise: seen from above (horizontal faces only). */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            case EAST -> SOUTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** getClockWise(axis): a quarter turn about the axis. */
    public Direction m_175362_(Axis around) {
        return switch (around) {
            case X -> this == WEST || this == EAST ? this : switch (this) {
                case NORTH -> DOWN;
                case DOWN -> SOUTH;
                case SOUTH -> UP;
                default -> NORTH;
            };
            case Y -> this == UP || this == DOWN ? this : m_122427_();
            case Z -> this == NORTH || this == SOUTH ? this : switch (this) {
                case EAST -> DOWN;
                case DOWN -> WEST;
                case WEST -> UP;
                default -> EAST;
            };
        };
    }

    /** getCounterClockWise(axis). */
    public Direction m_175364_(Axis around) {
        return m_175362_(around).m_175362_(around).m_175362_(around);
    }

    /** getStepX. */
    public int m_122429_() {
        return normal.m_123341_();
    }

    /** getStepY. */
    public int m_122430_() {
        return normal.m_123342_();
    }

    /** getStepZ. */
    public int m_122431_() {
        return normal.m_123343_();
    }

    /** getName. */
    public String m_122433_() {
        return name;
    }

    /** getAxis. */
    public Axis m_122434_() {
        return axis;
    }

    /** getNormal. */
    public Vec3i m_122436_() {
        return normal;
    }

    /** toYRot: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return (data2d & 3) * 90;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** byName: null for an unknown name. */
    public static Direction m_122402_(String name) {
        if (name == null) {
            return null;
        }
        for (Direction d : BY_3D) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    /** from3DDataValue. */
    public static Direction m_122376_(int value) {
        return BY_3D[Math.abs(value % BY_3D.length)];
    }

    /** from2DDataValue. */
    public static Direction m_122407_(int value) {
        return BY_2D[Math.abs(value % BY_2D.length)];
    }

    /** fromYRot. */
    public static Direction m_122364_(double yRot) {
        return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3);
    }

    /** fromAxisAndDirection. */
    public static Direction m_122390_(Axis axis, AxisDirection direction) {
        return switch (axis) {
            case X -> direction == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> direction == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> direction == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }

    /** get(axisDirection, axis). */
    public static Direction m_122387_(AxisDirection direction, Axis axis) {
        return m_122390_(axis, direction);
    }

    /** fromDelta: the face with that unit normal, or null. */
    public static Direction m_122378_(int dx, int dy, int dz) {
        for (Direction d : BY_3D) {
            if (d.m_122429_() == dx && d.m_122430_() == dy && d.m_122431_() == dz) {
                return d;
            }
        }
        return null;
    }

    /** getNearest. */
    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        // Starting from negative infinity, a zero vector picks DOWN, the first face checked;
        // Minecraft starts from Float.MIN_VALUE, a tiny positive number, so a zero vector gives
        // NORTH there.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : BY_3D) {
            double dot = x * d.m_122429_() + y * d.m_122430_() + z * d.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    /** getRandom. */
    public static Direction m_235672_(RandomSource random) {
        return BY_3D[random.m_188503_(BY_3D.length)];
    }

    /** Stand-in for Direction.Axis. */
    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x") {
            @Override
            public int m_7863_(int x, int y, int z) {
                return x;
            }

            @Override
            public double m_6150_(double x, double y, double z) {
                return x;
            }
        },
        Y("y") {
            @Override
            public int m_7863_(int x, int y, int z) {
                return y;
            }

            @Override
            public double m_6150_(double x, double y, double z) {
                return y;
            }
        },
        Z("z") {
            @Override
            public int m_7863_(int x, int y, int z) {
                return z;
            }

            @Override
            public double m_6150_(double x, double y, double z) {
                return z;
            }
        };

        public static final Axis[] f_122447_ = values();
        private final String name;

        Axis(String name) {
            this.name = name;
        }

        /** byName. */
        public static Axis m_122473_(String name) {
            return Arrays.stream(f_122447_).filter(a -> a.name.equals(name)).findFirst().orElse(null);
        }

        /** getName. */
        public String m_122477_() {
            return name;
        }

        /** isVertical. */
        public boolean m_122478_() {
            return this == Y;
        }

        /** isHorizontal. */
        public boolean m_122479_() {
            return this != Y;
        }

        /** choose(int...). */
        public abstract int m_7863_(int x, int y, int z);

        /** choose(double...). */
        public abstract double m_6150_(double x, double y, double z);

        @Override
        public boolean test(Direction direction) {
            return direction != null && direction.m_122434_() == this;
        }

        @Override
        public String m_7912_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Stand-in for Direction.AxisDirection. */
    public enum AxisDirection {
        POSITIVE(1, "Towards positive"),
        NEGATIVE(-1, "Towards negative");

        private final int step;
        private final String name;

        AxisDirection(int step, String name) {
            this.step = step;
            this.name = name;
        }

        /** getStep. */
        public int m_122540_() {
            return step;
        }

        /** opposite. */
        public AxisDirection m_122541_() {
            return this == POSITIVE ? NEGATIVE : POSITIVE;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Stand-in for Direction.Plane: the horizontal or vertical faces. */
    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(new Direction[]{NORTH, EAST, SOUTH, WEST}),
        VERTICAL(new Direction[]{UP, DOWN});

        private final Direction[] faces;

        Plane(Direction[] faces) {
            this.faces = faces;
        }

        @Override
        public boolean test(Direction direction) {
            return direction != null && Arrays.asList(faces).contains(direction);
        }

        @Override
        public Iterator<Direction> iterator() {
            return Arrays.asList(faces).iterator();
        }

        /** stream. */
        public Stream<Direction> m_122557_() {
            return Arrays.stream(faces);
        }

        /** getRandomDirection. */
        public Direction m_235690_(RandomSource random) {
            return faces[random.m_188503_(faces.length)];
        }
    }
}
