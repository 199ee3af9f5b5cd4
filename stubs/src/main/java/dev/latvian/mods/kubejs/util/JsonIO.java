/* Stand-in for KubeJS's JsonIO: turns a script value (maps, lists, primitives, JSON) into a JSON element. */
package dev.latvian.mods.kubejs.util;

import java.lang.reflect.Array;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class JsonIO {
    private JsonIO() {
    }

    @Nullable
    public static JsonElement of(@Nullable Object o) {
        if (o == null) {
            return JsonNull.INSTANCE;
        }
        if (o instanceof JsonElement element) {
            return element;
        }
        if (o instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (o instanceof Number n) {
            return new JsonPrimitive(n);
        }
        if (o instanceof Character c) {
            return new JsonPrimitive(c);
        }
        if (o instanceof CharSequence s) {
            return new JsonPrimitive(s.toString());
        }
        if (o instanceof Map<?, ?> map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                object.add(String.valueOf(entry.getKey()), of(entry.getValue()));
            }
            return object;
        }
        if (o instanceof Iterable<?> iterable) {
            JsonArray array = new JsonArray();
            for (Object value : iterable) {
                array.add(of(value));
            }
            return array;
        }
        if (o.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < Array.getLength(o); i++) {
                array.add(of(Array.get(o, i)));
            }
            return array;
        }
        return new JsonPrimitive(o.toString());
    }
}
