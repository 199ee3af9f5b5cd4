/* Stand-in for Minecraft's EndTag: the type of an empty list. */
package net.minecraft.nbt;

public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {
    }

    @Override
    public byte m_7060_() {
        return TAG_END;
    }

    @Override
    public EndTag m_6426_() {
        return this;
    }

    @Override
    public int m_263179_() {
        return 8;
    }

    @Override
    public String toString() {
        return "END";
    }
}
