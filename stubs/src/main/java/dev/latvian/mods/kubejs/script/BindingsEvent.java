/* Stand-in for KubeJS's BindingsEvent: the globals one script type's scripts get; here a plain name-to-value map. */
package dev.latvian.mods.kubejs.script;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class BindingsEvent {
    public final ScriptType type;
    private final Map<String, Object> bindings = new LinkedHashMap<>();

    public BindingsEvent(ScriptType type) {
        this.type = type;
    }

    public ScriptType getType() {
        return type;
    }

    /** A class binds its static members, any other value itself. */
    public void add(String name, Object value) {
        bindings.put(name, value);
    }

    /** What a script sees under the name (stand-in only: there is no script scope here). */
    @Nullable
    public Object get(String name) {
        return bindings.get(name);
    }

    public Map<String, Object> getAll() {
        return Collections.unmodifiableMap(bindings);
    }
}
