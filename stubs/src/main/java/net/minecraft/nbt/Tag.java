/* Stand-in for Minecraft's Tag: one NBT value, printed as SNBT by toString. */
package net.minecraft.nbt;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** getId: the type number. */
    byte m_7060_();

    /** copy. */
    Tag m_6426_();

    /** getAsString: the SNBT text (a string tag gives its plain value). */
    default String m_7916_() {
        return toString();
    }

    /** sizeInBytes: an estimate of the memory the tag takes. */
    int m_263179_();
}
