/* Stand-in for Minecraft's SectionPos: a 16x16x16 chunk section position, packable into a long. */
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** of(x, y, z) in section coordinates. */
    public static SectionPos m_123173_(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    /** of(BlockPos). */
    public static SectionPos m_123199_(BlockPos pos) {
        return new SectionPos(m_123171_(pos.m_123341_()), m_123171_(pos.m_123342_()), m_123171_(pos.m_123343_()));
    }

    /** of(packed). */
    public static SectionPos m_123184_(long packed) {
        return new SectionPos(m_123213_(packed), m_123225_(packed), m_123230_(packed));
    }

    /** blockToSectionCoord. */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** sectionToBlockCoord. */
    public static int m_123223_(int section) {
        return section << 4;
    }

    /** asLong(x, y, z). */
    public static long m_123209_(int x, int y, int z) {
        return ((x & 0x3FFFFFL) << 42) | (y & 0xFFFFFL) | ((z & 0x3FFFFFL) << 20);
    }

    /** x(packed). */
    public static int m_123213_(long packed) {
        return (int) (packed >> 42);
    }

    /** y(packed). */
    public static int m_123225_(long packed) {
        return (int) (packed << 44 >> 44);
    }

    /** z(packed). */
    public static int m_123230_(long packed) {
        return (int) (packed << 22 >> 42);
    }

    /** asLong. */
    public long m_123252_() {
        return m_123209_(m_123341_(), m_123342_(), m_123343_());
    }
}
