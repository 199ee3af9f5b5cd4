/* Stand-in for Minecraft's FormattedText: text that can be read as a plain string. */
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText f_130760_ = () -> "";

    String getString();

    /** of. */
    static FormattedText m_130775_(String text) {
        return () -> text;
    }
}
