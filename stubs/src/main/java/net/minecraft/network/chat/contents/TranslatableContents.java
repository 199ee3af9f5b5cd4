/* Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved through Language. */
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? NO_ARGS : args;
    }

    /** getKey. */
    public String m_237508_() {
        return key;
    }

    /** getFallback. */
    public String m_264577_() {
        return fallback;
    }

    /** getArgs. */
    public Object[] m_237523_() {
        return args;
    }

    /**
     * The translation with %s / %n$s / %% filled in. A key no language file knows gives the fallback when
     * there is one, else the key itself followed by its arguments in parentheses.
     */
    @Override
    public String text() {
        Language language = Language.m_128107_();
        String format;
        if (language.m_6722_(key)) {
            format = language.m_6834_(key);
        } else if (fallback != null) {
            format = fallback;
        } else {
            // With neither a translation nor a fallback, this stub returns the key followed by its
            // arguments in parentheses; Minecraft formats the key itself, so a plain key shows no
            // arguments.
            if (args.length == 0) {
                return key;
            }
            StringBuilder out = new StringBuilder(key).append('(');
            for (int i = 0; i < args.length; i++) {
                out.append(i == 0 ? "" : ", ").append(argText(i));
            }
            return out.append(')').toString();
        }
        return format(format);
    }

    private String format(String format) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int next = 0;
        int end = 0;
        while (m.find(end)) {
            out.append(format, end, m.start());
            end = m.end();
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                out.append('%');
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An out-of-range index is dropped silently here; Minecraft then shows the whole
                // format as written.
                if (index >= 0 && index < args.length) {
                    out.append(argText(index));
                }
            } else {
                return format; // unsupported format: shown as written, as the game does
            }
        }
        out.append(format.substring(end));
        return out.toString();
    }

    private String argText(int index) {
        Object arg = args[index];
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
