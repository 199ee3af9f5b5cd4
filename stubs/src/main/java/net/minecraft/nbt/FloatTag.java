/* Stand-in for Minecraft's FloatTag: an immutable float value. */
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /** valueOf. */
    public static FloatTag m_128566_(float value) {
        // Always a new tag, whereas Minecraft's valueOf reuses a shared zero tag for 0.
        return new FloatTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    public long m_7046_() {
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
        return 12;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
