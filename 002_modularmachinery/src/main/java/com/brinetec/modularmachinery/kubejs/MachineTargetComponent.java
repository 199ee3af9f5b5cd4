package com.brinetec.modularmachinery.kubejs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.component.RecipeComponent;
import dev.latvian.mods.kubejs.util.JsonIO;

/**
 * The {@code machine} key's recipe component, supporting both authoring
 * styles in one key:
 *
 * - <b>Typed API</b> — a machine-id {@link CharSequence}, stored trimmed.
 * - <b>Raw JSON API</b> — a JSON object, supplied directly or converted
 *   through {@code JsonIO.of}; a copy of it is stored.
 *
 * Anything else is rejected with a {@link JsonParseException}.
 */
public final class MachineTargetComponent implements RecipeComponent<Object> {
    @Override
    public Class<?> componentClass() {
        // Object, because the stored value is either a String or a JsonObject.
        return Object.class;
    }

    @Override
    public String componentType() {
        return "machine";
    }

    @Override
    public JsonElement write(RecipeJS recipe, Object value) {
        if (value instanceof CharSequence id) {
            // Typed API: emit the id; serialize() hands it to MachineRecipeJsonBuilder.
            return new JsonPrimitive(id.toString());
        }
        // Returned as it is, without a copy.
        if (value instanceof JsonElement existing) {
            return existing;
        }
        return JsonIO.of(value);
    }

    @Override
    public Object read(RecipeJS recipe, Object from) {
        if (from instanceof CharSequence id) {
            // Trimmed before the empty check, so "  " is rejected and " a:b " is stored as "a:b".
            String text = id.toString().trim();
            if (text.isEmpty()) {
                throw new JsonParseException("The machine key must be a non-empty machine id or a recipe JSON object.");
            }
            return text;
        }
        // A JSON string primitive is not a CharSequence, so it lands here and is rejected as not
        // being an object.
        JsonElement json = from instanceof JsonElement element ? element : JsonIO.of(from);
        if (json == null || !json.isJsonObject()) {
            throw new JsonParseException("The machine key must be a machine id (for the typed API) or a recipe JSON object (for the raw API), but got " + from + ".");
        }
        // Copied so that later edits to the caller's object do not change the stored value.
        return json.deepCopy();
    }
}
