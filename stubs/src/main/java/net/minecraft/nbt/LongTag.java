/* Stand-in for Minecraft's LongTag: an immutable long value. */
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /** valueOf. */
    public static LongTag m_128882_(long value) {
        return new LongTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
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
        return 16;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
