/* Stand-in for Minecraft's Vec3i: an integer 3D vector with the arithmetic block positions build on. */
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX. */
    public int m_123341_() {
        return x;
    }

    /** getY. */
    public int m_123342_() {
        return y;
    }

    /** getZ. */
    public int m_123343_() {
        return z;
    }

    /** setX. */
    protected Vec3i m_142451_(int x) {
        this.x = x;
        return this;
    }

    /** setY. */
    protected Vec3i m_142448_(int y) {
        this.y = y;
        return this;
    }

    /** setZ. */
    protected Vec3i m_142443_(int z) {
        this.z = z;
        return this;
    }

    /** offset. */
    public Vec3i m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    /** offset(Vec3i). */
    public Vec3i m_121955_(Vec3i other) {
        return m_7918_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** subtract. */
    public Vec3i m_121996_(Vec3i other) {
        return m_7918_(-other.m_123341_(), -other.m_123342_(), -other.m_123343_());
    }

    /** multiply. */
    public Vec3i m_142393_(int factor) {
        // Always builds a new vector, while Minecraft's multiply returns this for a factor of 1
        // and the shared zero vector for 0; the coordinates agree and only object identity
        // differs.
        return new Vec3i(x * factor, y * factor, z * factor);
    }

    /** above. */
    public Vec3i m_7494_() {
        return m_6630_(1);
    }

    /** above(n). */
    public Vec3i m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    /** below. */
    public Vec3i m_7495_() {
        return m_6625_(1);
    }

    /** below(n). */
    public Vec3i m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    /** relative. */
    public Vec3i m_121945_(Direction direction) {
        return m_5484_(direction, 1);
    }

    /** relative(direction, n). */
    public Vec3i m_5484_(Direction direction, int n) {
        return n == 0 ? this : new Vec3i(x + direction.m_122429_() * n, y + direction.m_122430_() * n,
                z + direction.m_122431_() * n);
    }

    /** cross. */
    public Vec3i m_7724_(Vec3i o) {
        return new Vec3i(y * o.m_123343_() - z * o.m_123342_(), z * o.m_123341_() - x * o.m_123343_(),
                x * o.m_123342_() - y * o.m_123341_());
    }

    /** closerThan. */
    public boolean m_123314_(Vec3i other, double distance) {
        return m_123331_(other) < distance * distance;
    }

    /** closerToCenterThan: the distance from this block's centre to the point is below the distance. */
    public boolean m_203195_(Position point, double distance) {
        return m_203193_(point) < distance * distance;
    }

    /** distSqr. */
    public double m_123331_(Vec3i other) {
        return m_203198_(other.m_123341_(), other.m_123342_(), other.m_123343_());
    }

    /** distToCenterSqr(Position). */
    public double m_203193_(Position point) {
        return m_203202_(point.m_7096_(), point.m_7098_(), point.m_7094_());
    }

    /** distToCenterSqr(x, y, z). */
    public double m_203202_(double px, double py, double pz) {
        double dx = x + 0.5 - px;
        double dy = y + 0.5 - py;
        double dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distToLowCornerSqr. */
    public double m_203198_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distManhattan. */
    public int m_123333_(Vec3i other) {
        return Math.abs(other.m_123341_() - x) + Math.abs(other.m_123342_() - y) + Math.abs(other.m_123343_() - z);
    }

    /** get(axis). */
    public int m_123304_(Direction.Axis axis) {
        return axis.m_7863_(x, y, z);
    }

    /** toShortString: "x, y, z". */
    public String m_123344_() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Vec3i v && x == v.m_123341_() && y == v.m_123342_() && z == v.m_123343_());
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        if (y != o.m_123342_()) {
            return Integer.compare(y, o.m_123342_());
        }
        return z != o.m_123343_() ? Integer.compare(z, o.m_123343_()) : Integer.compare(x, o.m_123341_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
