/* Stand-in for Minecraft's ShortTag: an immutable short value. */
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /** valueOf. */
    public static ShortTag m_129258_(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public long m_7046_() {
        return value;
    }

    @Override
    public int m_7047_() {
        return (int) value;
    }

    @Override
    public double m_7061_() {
        return value;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public int m_263179_() {
        return 10;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
