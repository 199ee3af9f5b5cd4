/* Stand-in for KubeJS's RecipeJS: a recipe a script builds; holds its key values and its JSON. */
package dev.latvian.mods.kubejs.recipe;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;
import net.minecraft.resources.ResourceLocation;

public class RecipeJS {
    @Nullable
    public ResourceLocation id;
    @Nullable
    public JsonObject json;
    @Nullable
    public RecipeSchema schema;
    public boolean changed;
    private final Map<RecipeKey<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getValue(RecipeKey<T> key) {
        return (T) values.get(key);
    }

    public <T> RecipeJS setValue(RecipeKey<T> key, T value) {
        values.put(key, value);
        changed = true;
        return this;
    }

    public RecipeJS id(ResourceLocation newId) {
        id = newId;
        return this;
    }

    /** The recipe id; a recipe without one gets an id derived from its JSON. */
    public ResourceLocation getOrCreateId() {
        if (id == null) {
            String hash = Integer.toHexString(json == null ? 0 : json.toString().hashCode());
            id = new ResourceLocation("kubejs", "generated/" + hash);
        }
        return id;
    }

    /** Reads the schema's keys from the JSON. */
    public void deserialize(boolean merge) {
        if (schema == null || json == null) {
            return;
        }
        for (RecipeKey<?> key : schema.keys) {
            if (json.has(key.name)) {
                readInto(key, json.get(key.name));
            }
        }
    }

    private <T> void readInto(RecipeKey<T> key, JsonElement from) {
        values.put(key, key.component.read(this, from));
    }

    /** Writes every set value into the JSON under its key's name. */
    public void serialize() {
        if (json == null) {
            json = new JsonObject();
        }
        for (Map.Entry<RecipeKey<?>, Object> entry : values.entrySet()) {
            writeFrom(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void writeFrom(RecipeKey<T> key, Object value) {
        JsonElement element = key.component.write(this, (T) value);
        if (element != null) {
            json.add(key.name, element);
        }
    }
}
