/* Stand-in for Minecraft's Font: fixed-width text metrics (6 px a character, 9 px a line) and line splitting. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    /** lineHeight. */
    public final int f_92710_ = 9;

    /** width of a string. */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width of a formatted text. */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** width of a character sequence. */
    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest head of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        return m_92837_(text, maxWidth, false);
    }

    /** plainSubstrByWidth: the longest head (or tail) of the text that fits the width. */
    public String m_92837_(String text, int maxWidth, boolean tail) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int points = text.codePointCount(0, text.length());
        if (points <= chars) {
            return text;
        }
        return tail ? text.substring(text.offsetByCodePoints(0, points - chars))
                : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** split: wraps the text at spaces (or anywhere in a long word) so each line fits the width; newlines break lines. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.m_13714_(line, Style.f_131099_));
        }
        return lines;
    }

    /** The wrapped lines as plain strings. */
    public List<String> splitLines(String text, int maxWidth) {
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > chars) {
                int cut = rest.lastIndexOf(' ', chars);
                if (cut <= 0) {
                    out.add(rest.substring(0, chars));
                    rest = rest.substring(chars);
                } else {
                    out.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                }
            }
            out.add(rest);
        }
        return out;
    }
}
