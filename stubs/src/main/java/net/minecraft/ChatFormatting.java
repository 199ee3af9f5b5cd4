/* Stand-in for Minecraft's ChatFormatting: the legacy colour and format codes. */
package net.minecraft;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Lists the sixteen colour codes with their index and RGB value, the five format codes, and reset;
 * lookups by name, code or index scan values() and give null when nothing matches, except that any
 * negative index gives RESET.
 */
public enum ChatFormatting implements StringRepresentable {
    BLACK("BLACK", '0', 0, 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 1, 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 2, 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 3, 0x00AAAA),
    DARK_RED("DARK_RED", '4', 4, 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 5, 0xAA00AA),
    GOLD("GOLD", '6', 6, 0xFFAA00),
    GRAY("GRAY", '7', 7, 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 8, 0x555555),
    BLUE("BLUE", '9', 9, 0x5555FF),
    GREEN("GREEN", 'a', 10, 0x55FF55),
    AQUA("AQUA", 'b', 11, 0x55FFFF),
    RED("RED", 'c', 12, 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 13, 0xFF55FF),
    YELLOW("YELLOW", 'e', 14, 0xFFFF55),
    WHITE("WHITE", 'f', 15, 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', -1, null);

    public static final char f_178509_ = '\u00a7';
    private static final Pattern STRIP_FORMATTING = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final String name;
    private final char code;
    private final boolean isFormat;
    private final int id;
    private final Integer color;

    ChatFormatting(String name, char code, int id, Integer color) {
        this(name, code, false, id, color);
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this(name, code, isFormat, -1, null);
    }

    ChatFormatting(String name, char code, boolean isFormat, int id, Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.id = id;
        this.color = color;
    }

    /** getChar. */
    public char m_178510_() {
        return code;
    }

    /** getId: the colour index, -1 for formats. */
    public int m_126656_() {
        return id;
    }

    /** isFormat: bold, italic and the like. */
    public boolean m_126661_() {
        return isFormat;
    }

    /** isColor. */
    public boolean m_126664_() {
        return !isFormat && this != RESET;
    }

    /** getColor: the RGB value, null for formats. */
    public Integer m_126665_() {
        return color;
    }

    /** getName: lower-case name. */
    public String m_126666_() {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return m_126666_();
    }

    @Override
    public String toString() {
        return "" + f_178509_ + code;
    }

    /** stripFormatting. */
    public static String m_126649_(String text) {
        return text == null ? null : STRIP_FORMATTING.matcher(text).replaceAll("");
    }

    /** getByName. */
    public static ChatFormatting m_126657_(String name) {
        if (name == null) {
            return null;
        }
        String clean = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (ChatFormatting f : values()) {
            if (f.m_126666_().replace("_", "").equals(clean)) {
                return f;
            }
        }
        return null;
    }

    /** getByCode. */
    public static ChatFormatting m_126645_(char code) {
        char c = Character.toLowerCase(code);
        for (ChatFormatting f : values()) {
            if (f.code == c) {
                return f;
            }
        }
        return null;
    }

    /** getById. */
    public static ChatFormatting m_126647_(int id) {
        if (id < 0) {
            return RESET;
        }
        for (ChatFormatting f : values()) {
            if (f.id == id) {
                return f;
            }
        }
        return null;
    }
}
