/* Stand-in for Minecraft's ByteTag: an immutable byte value (also used for booleans). */
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /** valueOf. */
    public static ByteTag m_128266_(byte value) {
        // Always a new object, while Minecraft's valueOf hands out a cached instance for each byte
        // value, so identity comparisons can differ.
        return new ByteTag(value);
    }

    /** valueOf(boolean). */
    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public long m_7046_() {
        return value;
    }

    @Override
    public int m_7047_() {
        return value;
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
        return 9;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
