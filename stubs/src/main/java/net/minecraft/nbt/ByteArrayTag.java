/* Stand-in for Minecraft's ByteArrayTag: a byte array value. */
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Implements only Tag, unlike Minecraft's ByteArrayTag, which is also a list of ByteTag elements
 * with get, set, add and remove.
 */
public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    /** getAsArray: the backing array. */
    public byte[] m_128227_() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public int m_263179_() {
        return 24 + 1 * data.length;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]).append("B");
        }
        return out.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
