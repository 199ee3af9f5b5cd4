/*
 * Validates one catalyst JSON entry and builds a CatalystRequirement from it, and moves that
 * requirement across the network with write and read. parse checks the io type and the allowed
 * keys before reading anything else. It hands items, amount, chance and nbt to
 * IngredientArrayParser and reads the optional modifiers and tooltip arrays itself. write and read
 * must keep the same field order. write emits the io type name first, but read starts after it, so
 * the caller reads that name before calling read.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Parses a catalyst requirement from JSON and moves it over the network. A catalyst is always an
 * input; its items, amount, chance and NBT are read through {@link IngredientArrayParser}.
 */
public final class CatalystParser {

    /**
     * The whole set of top-level keys a catalyst may carry; rejectUnknownKeys at the top of parse
     * checks the entry against this set.
     */
    static final Set<String> KEYS = Set.of("items", "amount", "chance", "nbt", "modifiers", "tooltip");

    private CatalystParser() {}

    /**
     * {@code json} is one catalyst entry. {@code ioType} comes from the enclosing definition so a
     * wrong value can be rejected here.
     */
    public static CatalystRequirement parse(JsonObject json, IOType ioType, Object where) {
        // Checked before any key is read, so a catalyst marked as output fails with this message
        // whatever else the entry holds.
        if (ioType != IOType.INPUT) {
            throw new JsonParseException("A catalyst in " + where + " is written with \"io-type\": \"output\", but a"
                + " catalyst is an <input>: the original's RequirementCatalyst extends RequirementIngredientArray"
                + " and was only ever built as an input. Write \"io-type\": \"input\".");
        }
        IngredientArrayParser.rejectUnknownKeys(json, KEYS, where, "A catalyst understands 'items' (required), 'amount', 'chance'"
            + " and 'nbt' (all applying to the whole group), plus 'modifiers' (an array of recipe modifiers)"
            + " and 'tooltip' (an array of strings).");

        // Entries, chance and nbt all come from IngredientArrayParser; chance and nbt are single
        // values that apply to every entry.
        List<IngredientArrayEntry> entries = IngredientArrayParser.readEntries(json, where, "catalyst");
        float chance = IngredientArrayParser.readChance(json, where);
        NbtPredicate nbt = IngredientArrayParser.readNbt(json, where);

        List<RecipeModifier> modifiers = new ArrayList<>();
        JsonElement rawModifiers = json.get("modifiers");
        // An absent 'modifiers' key leaves the list empty; a present one that is not an array
        // fails, and each element is parsed in order by RecipeModifier.parse with the same
        // location for its messages.
        if (rawModifiers != null) {
            if (!rawModifiers.isJsonArray()) {
                throw new JsonParseException("'modifiers' in " + where + " must be an array of modifier objects,"
                    + " e.g. [{\"target\": \"duration\", \"io\": \"input\", \"operation\": 1, \"multiplier\": 0.5}].");
            }
            JsonArray array = rawModifiers.getAsJsonArray();
            for (JsonElement element : array) modifiers.add(RecipeModifier.parse(element, where));
        }

        List<String> tooltips = new ArrayList<>();
        JsonElement rawTooltip = json.get("tooltip");
        if (rawTooltip != null) {
            if (!rawTooltip.isJsonArray()) {
                throw new JsonParseException("'tooltip' in " + where + " must be an array of strings, e.g."
                    + " [\"Speeds this recipe up\"].");
            }
            JsonArray array = rawTooltip.getAsJsonArray();
            for (JsonElement element : array) {
                // isString is false for number and boolean primitives, so ["Fast", 2] fails on the
                // 2 instead of keeping it as text.
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException("Every entry of 'tooltip' in " + where + " must be a string.");
                }
                tooltips.add(element.getAsString());
            }
        }
        return new CatalystRequirement(entries, chance, nbt, modifiers, tooltips);
    }

    /**
     * Field order here is the wire format: io type name, chance, an nbt flag followed by the nbt
     * source only when present, the entry count and entries, then the modifier count and
     * modifiers, then the tooltip count and tooltips.
     */
    static void write(FriendlyByteBuf buf, CatalystRequirement catalyst) {
        buf.m_130070_(catalyst.ioType().name());
        buf.writeFloat(catalyst.chance());
        NbtPredicate nbt = catalyst.nbt();
        buf.writeBoolean(nbt != null);
        if (nbt != null) buf.m_130070_(nbt.source());
        buf.m_130130_(catalyst.entryCount());
        for (int i = 0; i < catalyst.entryCount(); i++) {
            // Each entry goes as a tag flag, the ingredient itself, its id and its amount.
            buf.writeBoolean(catalyst.entryIsTag(i));
            catalyst.entryIngredient(i).m_43923_(buf);
            // The item id is sent for every entry, but read uses it only when rebuilding a tag
            // entry.
            buf.m_130070_(catalyst.entryItemId(i));
            buf.m_130130_(catalyst.entryAmount(i));
        }
        buf.m_130130_(catalyst.modifiers().size());
        for (RecipeModifier modifier : catalyst.modifiers()) RecipeModifier.write(buf, modifier);
        buf.m_130130_(catalyst.tooltips().size());
        for (String tooltip : catalyst.tooltips()) buf.m_130070_(tooltip);
    }

    /**
     * Reads a catalyst written by this class, starting after the io type. The ingredients round trip
     * through {@code Ingredient.m_43923_}/{@code m_43940_}; the rest is plain data.
     */
    static CatalystRequirement read(FriendlyByteBuf buf) {
        float chance = buf.readFloat();
        // The nbt source is parsed again on arrival, with "catalyst" as the location used in its
        // messages.
        NbtPredicate nbt = buf.readBoolean() ? NbtPredicate.parse(buf.m_130277_(), "catalyst") : null;
        int entryCount = buf.m_130242_();
        List<IngredientArrayEntry> entries = new ArrayList<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            boolean tagged = buf.readBoolean();
            // A non-tag entry is rebuilt from LegacyIngredients.firstStack of this ingredient.
            Ingredient ingredient = Ingredient.m_43940_(buf);
            String itemId = buf.m_130277_();
            int amount = buf.m_130242_();
            // Entries are rebuilt at weight 1.
            entries.add(tagged ? IngredientArrayEntry.ofTag(ingredient, itemId, amount, 1.0f) : IngredientArrayEntry.ofItem(LegacyIngredients.firstStack(ingredient), amount, 1.0f));
        }
        // The counts written ahead of modifiers and tooltips size these lists, which are read in
        // the order write produced them.
        int modifierCount = buf.m_130242_();
        List<RecipeModifier> modifiers = new ArrayList<>(modifierCount);
        for (int i = 0; i < modifierCount; i++) modifiers.add(RecipeModifier.read(buf));
        int tooltipCount = buf.m_130242_();
        List<String> tooltips = new ArrayList<>(tooltipCount);
        for (int i = 0; i < tooltipCount; i++) tooltips.add(buf.m_130277_());
        return new CatalystRequirement(entries, chance, nbt, modifiers, tooltips);
    }
}
