/*
 * The MachineRegistryEvents group: startup scripts register machines through it, in the form the
 * construct tool's KubeJS export writes. The mod posts registry once at start, just before it reads
 * its machine folder, so the machines registered then get controllers with the folder's. Each
 * machine(id) gives a builder whose calls set the definition's JSON fields; register() reads that
 * JSON as a machine file is read at start and stages it in ScriptMachineDefinitions, where every
 * scan of the machine folder reads it again. Callbacks added with on() are bound to the machine's
 * id, and bound again after each server script load, which drops the hooks the previous one made.
 */
package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineSchema;
import com.brinetec.modularmachinery.script.ScriptMachineDefinitions;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class MachineRegistryEventsJS {
    public static final String GROUP_NAME = "MachineRegistryEvents";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final EventGroup GROUP = EventGroup.of(GROUP_NAME);
    private static final EventHandler REGISTRY = GROUP.startup("registry", () -> RegistryEventJS.class);
    /** Each registered machine's callbacks, by machine id. */
    private static final Map<ResourceLocation, ScriptCallbacksJS> CALLBACKS = new ConcurrentHashMap<>();

    private MachineRegistryEventsJS() {
    }

    public static void register() {
        GROUP.register();
    }

    /** Runs the startup scripts' registry listeners; a failing one is logged and the others still run. */
    public static void post() {
        REGISTRY.post(ScriptType.STARTUP, null, new RegistryEventJS(), (event, container, error) -> {
            LOGGER.error("[{}] Machine registry script failed: {}", ModularMachineryKubeJSPlugin.NAMESPACE, error.getMessage());
            return null;
        });
    }

    /** Binds the registered machines' callbacks again, after ScriptHooks.clear(). */
    static void bindCallbacks() {
        CALLBACKS.forEach((id, callbacks) -> callbacks.bind(false, id));
    }

    public static class RegistryEventJS extends EventJS {
        public MachineBuilderJS machine(String id) {
            return new MachineBuilderJS(id);
        }
    }

    /** Scripts write event.machine('ns:id').localizedName(...).requiresBlueprint(...).field(...).register(). */
    public static final class MachineBuilderJS {
        private final String id;
        private final JsonObject json = new JsonObject();
        private final ScriptCallbacksJS callbacks = new ScriptCallbacksJS();

        MachineBuilderJS(String id) {
            this.id = id;
            json.addProperty("registryname", id);
        }

        public MachineBuilderJS localizedName(String name) {
            json.addProperty("localizedname", name);
            return this;
        }

        public MachineBuilderJS requiresBlueprint(boolean requires) {
            json.addProperty("requires-blueprint", requires);
            return this;
        }

        /** Sets a complete top-level field of the definition, as a machine file writes it. */
        public MachineBuilderJS field(String name, Object value) {
            json.add(name, JsonIO.of(value));
            return this;
        }

        /** A lifecycle callback for every controller of this machine. */
        public MachineBuilderJS on(String event, Consumer<LifecycleEventsJS.ControllerEventJS> callback) {
            callbacks.add(event, callback);
            return this;
        }

        /** Throws JsonParseException, naming the machine and the field, when the definition is refused. */
        public void register() {
            MachineDefinition definition = MachineSchema.read(json, "script machine '" + id + "'", Map.of(), false);
            ScriptMachineDefinitions.stage(definition.id(), json);
            CALLBACKS.put(definition.id(), callbacks);
            callbacks.bind(false, definition.id());
        }
    }
}
