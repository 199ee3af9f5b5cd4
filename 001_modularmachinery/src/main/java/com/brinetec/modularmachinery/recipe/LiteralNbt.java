/*
 * Stores a CompoundTag in JSON as a two-element array: a format marker string, then the tag's SNBT
 * text. decode parses that text back into a tag. encode calls decode on its own output, so export
 * and import share one marker and shape check.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * Exact CompoundTag snapshot stored as SNBT text, which carries every tag type
 * explicitly so export and import keep the original types.
 */
public final class LiteralNbt {
    private static final String FORMAT = "mmr:literal_nbt_v1";

    private LiteralNbt() {
    }

    /**
     * Returns true only for a non-empty array whose first element is a string equal to the marker.
     * Null, JSON objects and arrays starting with a number all give false.
     */
    public static boolean isEncoded(JsonElement json) {
        return json != null && json.isJsonArray() && !json.getAsJsonArray().isEmpty()
                && json.getAsJsonArray().get(0).isJsonPrimitive()
                && json.getAsJsonArray().get(0).getAsJsonPrimitive().isString()
                && FORMAT.equals(json.getAsJsonArray().get(0).getAsString());
    }

    public static JsonArray encode(CompoundTag tag) {
        JsonArray array = new JsonArray();
        array.add(FORMAT);
        array.add(tag.toString());
        // Parses the text just built and throws when the result differs from the original, so
        // every exported array decodes to an equal tag.
        if (!tag.equals(decode(array, "construct tool"))) {
            throw new JsonParseException("The block entity NBT cannot be exported without changing its types.");
        }
        return array;
    }

    public static CompoundTag decode(JsonElement json, Object where) {
        // Exactly the marker plus one string is accepted. A third element or a non-string second
        // element counts as malformed, and where only labels the message.
        if (!isEncoded(json) || json.getAsJsonArray().size() != 2
                || !json.getAsJsonArray().get(1).isJsonPrimitive()
                || !json.getAsJsonArray().get(1).getAsJsonPrimitive().isString()) {
            throw new JsonParseException("Malformed literal NBT snapshot in " + where);
        }
        try {
            return TagParser.m_129359_(json.getAsJsonArray().get(1).getAsString());
        } catch (CommandSyntaxException e) {
            throw new JsonParseException("Invalid literal NBT snapshot in " + where, e);
        }
    }
}
