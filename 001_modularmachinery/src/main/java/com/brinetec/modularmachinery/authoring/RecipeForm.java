/*
 * Applies form text to a deep copy of recipe JSON and returns the copy. root sets the machine,
 * duration and parallelism, and requirement rewrites one requirement entry.
 */
package com.brinetec.modularmachinery.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

public final class RecipeForm {
	private RecipeForm() {}

	public static JsonObject root(JsonObject original, Map<String, String> fields) {
		JsonObject next = original.deepCopy(); String machine = fields.get("machine").trim();
		// Text starting with [ is parsed as a JSON array, and anything else is stored as one
		// string.
		next.add("machine", machine.startsWith("[") ? JsonParser.parseString(machine) : new JsonPrimitive(machine));
		putNumber(next, "recipeTime", fields.get("recipeTime")); putNumber(next, "max-parallelism", fields.get("max-parallelism"));
		// Both values must then lie between 1 and Integer.MAX_VALUE.
		RecipeDocument.integer(next, "recipeTime", 1, Integer.MAX_VALUE);
		RecipeDocument.integer(next, "max-parallelism", 1, Integer.MAX_VALUE);
		return next;
	}

	public static JsonObject requirement(JsonObject original, Map<String, String> fields) {
		JsonObject next = original.deepCopy(); String kind = RecipeDocument.kind(next);
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String key = entry.getKey(); String value = entry.getValue().trim();
			if (key.equals("nbt") || key.equals("nbt-display")) {
				// Wrapping the text as a value field lets RecipeDocument.read accept any JSON
				// value, such as an object, string or number. Blank text removes the key.
				if (value.isEmpty()) next.remove(key); else next.add(key, RecipeDocument.read("{\"value\":" + value + "}").get("value"));
			} else if (key.equals(RecipeDocument.resourceKey(kind)) || key.equals("selector-tag")) {
				if (value.isEmpty()) next.remove(key); else next.addProperty(key, value);
			} else putNumber(next, key, value);
		}
		return next;
	}

	public static void putNumber(JsonObject json, String key, String value) {
		// Blank text deletes the key rather than storing zero.
		if (value.trim().isEmpty()) json.remove(key); else json.addProperty(key, RecipeDocument.number(value));
	}
}
