/* Stand-in for Minecraft's DoubleTag: an immutable double value. */
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /** valueOf. */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    public long m_7046_() {
        // Truncates, so -1.5 gives -1, whereas Minecraft's DoubleTag floors it to -2.
        return (long) value;
    }

    @Override
    public int m_7047_() {
        return (int) Math.floor(value);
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
        return 16;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
