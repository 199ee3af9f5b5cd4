/* Stand-in for Minecraft's IntTag: an immutable int value. */
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /** valueOf. */
    public static IntTag m_128679_(int value) {
        // Always a new tag, whereas Minecraft's valueOf shares cached tags for values from -128 to
        // 1024.
        return new IntTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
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
        return 12;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
