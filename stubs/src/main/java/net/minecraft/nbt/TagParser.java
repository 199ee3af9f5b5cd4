/* Stand-in for Minecraft's TagParser: reads SNBT text into tags. */
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    public static final SimpleCommandExceptionType ERROR_TRAILING_DATA =
            new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_KEY =
            new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE =
            new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    public static final DynamicCommandExceptionType ERROR_INSERT_MIXED =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Can't insert " + v + " into a list or array of another type"));
    public static final DynamicCommandExceptionType ERROR_INVALID_ARRAY =
            new DynamicCommandExceptionType(v -> new LiteralMessage("Invalid array type '" + v + "'"));

    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** parseTag: the whole text must be one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        return new TagParser(new StringReader(text)).readSingleStruct();
    }

    CompoundTag readSingleStruct() throws CommandSyntaxException {
        CompoundTag tag = m_129373_();
        reader.skipWhitespace();
        if (reader.canRead()) {
            throw ERROR_TRAILING_DATA.createWithContext(reader);
        }
        return tag;
    }

    /** readValue. */
    public Tag m_129371_() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        char c = reader.peek();
        if (c == '{') {
            return m_129373_();
        }
        return c == '[' ? readList() : readTypedValue();
    }

    private Tag readTypedValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(reader.peek())) {
            return StringTag.m_129297_(reader.readQuotedString());
        }
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return type(text);
    }

    private static Tag type(String text) {
        try {
            String body = text.substring(0, text.length() - 1);
            if (FLOAT.matcher(text).matches()) {
                return FloatTag.m_128566_(Float.parseFloat(body));
            }
            if (BYTE.matcher(text).matches()) {
                return ByteTag.m_128266_(Byte.parseByte(body));
            }
            if (LONG.matcher(text).matches()) {
                return LongTag.m_128882_(Long.parseLong(body));
            }
            if (SHORT.matcher(text).matches()) {
                return ShortTag.m_129258_(Short.parseShort(body));
            }
            if (INT.matcher(text).matches()) {
                return IntTag.m_128679_(Integer.parseInt(text));
            }
            if (DOUBLE.matcher(text).matches()) {
                return DoubleTag.m_128500_(Double.parseDouble(body));
            }
            if (DOUBLE_NO_SUFFIX.matcher(text).matches()) {
                return DoubleTag.m_128500_(Double.parseDouble(text));
            }
            if ("true".equalsIgnoreCase(text)) {
                return ByteTag.f_128260_;
            }
            if ("false".equalsIgnoreCase(text)) {
                return ByteTag.f_128259_;
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        return StringTag.m_129297_(text);
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_KEY.createWithContext(reader);
        }
        return reader.readString();
    }

    /** readStruct: a compound in braces. */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            tag.m_128365_(key, m_129371_());
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            return readArray();
        }
        expect('[');
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        ListTag list = new ListTag();
        while (reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = m_129371_();
            if (!list.isEmpty() && list.m_7264_() != value.m_7060_()) {
                reader.setCursor(start);
                throw ERROR_INSERT_MIXED.createWithContext(reader, value);
            }
            list.add(value);
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw ERROR_EXPECTED_VALUE.createWithContext(reader);
            }
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char kind = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        byte elementType = switch (kind) {
            case 'B' -> Tag.TAG_BYTE;
            case 'I' -> Tag.TAG_INT;
            case 'L' -> Tag.TAG_LONG;
            default -> {
                reader.setCursor(start);
                throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(kind));
            }
        };
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            int at = reader.getCursor();
            Tag value = m_129371_();
            if (value.m_7060_() != elementType) {
                reader.setCursor(at);
                throw ERROR_INSERT_MIXED.createWithContext(reader, value);
            }
            values.add(((NumericTag) value).m_8103_());
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw ERROR_EXPECTED_VALUE.createWithContext(reader);
            }
        }
        expect(']');
        int n = values.size();
        if (elementType == Tag.TAG_BYTE) {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) {
                a[i] = values.get(i).byteValue();
            }
            return new ByteArrayTag(a);
        }
        if (elementType == Tag.TAG_INT) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = values.get(i).intValue();
            }
            return new IntArrayTag(a);
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) {
            a[i] = values.get(i).longValue();
        }
        return new LongArrayTag(a);
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
