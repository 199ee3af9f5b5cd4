/*
 * An item-NBT condition written in a recipe: a JSON object template (or a LiteralNbt snapshot)
 * that an item's tag must contain. Compounds match key by key, a list matches when each template
 * element is matched by some element of the item's list, numbers match by value and everything
 * else by equality. A literal snapshot also requires numbers to keep their tag type. The source
 * text is the JSON it was read from, which parse(String, ...) reads back, so the predicate travels
 * over the network as that text.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NbtPredicate {
    private final String source;
    private final CompoundTag template;
    private final boolean literal;

    private NbtPredicate(String source, CompoundTag template, boolean literal) {
        this.source = source;
        this.template = template;
        this.literal = literal;
    }

    /** Reads a JSON object template or a LiteralNbt array. */
    public static NbtPredicate parse(JsonElement json, Object where) {
        if (json != null && LiteralNbt.isEncoded(json)) {
            return new NbtPredicate(json.toString(), LiteralNbt.decode(json, where), true);
        }
        if (json == null || !json.isJsonObject()) {
            throw new JsonParseException("An NBT condition in " + where + " must be a JSON object");
        }
        return new NbtPredicate(json.toString(), (CompoundTag) toNbt(json, where), false);
    }

    /** Reads the text source() gave. */
    public static NbtPredicate parse(String source, String where) {
        JsonElement json;
        try {
            json = JsonParser.parseString(source);
        } catch (RuntimeException e) {
            throw new JsonParseException("Malformed NBT condition text in " + where, e);
        }
        return parse(json, where);
    }

    public String source() {
        return source;
    }

    /** A copy of the template as a tag, e.g. to put on an output stack. */
    public CompoundTag toTag() {
        return template.m_6426_();
    }

    public boolean matches(ItemStack stack) {
        if (template.m_128456_()) return true;
        CompoundTag tag = stack.m_41783_();
        return tag != null && contains(tag, template);
    }

    /** True when the given tag holds everything the template asks for. */
    public boolean matches(@Nullable CompoundTag tag) {
        if (template.m_128456_()) return true;
        return tag != null && contains(tag, template);
    }

    private boolean contains(CompoundTag actual, CompoundTag wanted) {
        for (String key : wanted.m_128431_()) {
            Tag want = wanted.m_128423_(key);
            Tag have = actual.m_128423_(key);
            if (have == null || !matchesTag(have, want)) return false;
        }
        return true;
    }

    private boolean matchesTag(Tag have, Tag want) {
        if (want instanceof CompoundTag wantCompound) {
            return have instanceof CompoundTag haveCompound && contains(haveCompound, wantCompound);
        }
        if (want instanceof ListTag wantList) {
            if (!(have instanceof ListTag haveList)) return false;
            for (Tag element : wantList) {
                boolean found = false;
                for (Tag candidate : haveList) {
                    if (matchesTag(candidate, element)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        if (!literal && want instanceof NumericTag wantNumber && have instanceof NumericTag haveNumber) {
            return wantNumber.m_7061_() == haveNumber.m_7061_();
        }
        return want.equals(have);
    }

    private static Tag toNbt(JsonElement json, Object where) {
        if (json.isJsonObject()) {
            CompoundTag compound = new CompoundTag();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                if (entry.getValue().isJsonNull()) continue;
                compound.m_128365_(entry.getKey(), toNbt(entry.getValue(), where));
            }
            return compound;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement element : json.getAsJsonArray()) {
                if (element.isJsonNull()) continue;
                Tag tag = toNbt(element, where);
                // An NBT list holds one tag type, so [1, 2.5] is refused here as a parse error.
                if (!list.isEmpty() && list.m_7264_() != tag.m_7060_()) {
                    throw new JsonParseException("An NBT list in " + where + " mixes element types: " + json);
                }
                list.add(tag);
            }
            return list;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) return ByteTag.m_128273_(primitive.getAsBoolean());
            if (primitive.isString()) return StringTag.m_129297_(primitive.getAsString());
            double value = primitive.getAsDouble();
            if (value == Math.rint(value) && !primitive.getAsString().contains(".")) {
                long whole = primitive.getAsLong();
                return whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE ? IntTag.m_128679_((int) whole) : LongTag.m_128882_(whole);
            }
            return DoubleTag.m_128500_(value);
        }
        throw new JsonParseException("Unsupported NBT value " + json + " in " + where);
    }

    /** The JSON template form of a tag, as a pack author would write it to match that tag. */
    public static JsonElement tagToTemplateJson(@Nullable CompoundTag tag) {
        return tag == null ? new JsonObject() : toJson(tag);
    }

    private static JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject object = new JsonObject();
            for (String key : compound.m_128431_()) object.add(key, toJson(compound.m_128423_(key)));
            return object;
        }
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            for (Tag element : list) array.add(toJson(element));
            return array;
        }
        if (tag instanceof NumericTag number) {
            if (tag instanceof DoubleTag || tag instanceof net.minecraft.nbt.FloatTag) return new JsonPrimitive(number.m_7061_());
            return new JsonPrimitive(number.m_7046_());
        }
        return new JsonPrimitive(tag.m_7916_());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NbtPredicate that && source.equals(that.source);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public String toString() {
        return source;
    }
}
