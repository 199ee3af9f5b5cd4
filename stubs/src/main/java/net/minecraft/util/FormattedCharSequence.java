/* Stand-in for Minecraft's FormattedCharSequence: styled text walked code point by code point. */
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: feeds every code point to the sink. */
    boolean m_13731_(FormattedCharSink sink);

    /** forward: the text in one style. */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** composite. */
    static FormattedCharSequence m_13722_(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.m_13731_(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
