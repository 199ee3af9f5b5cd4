/*
 * Accumulates an upgrade definition as JSON, a list of item ids and per-event script callbacks,
 * and publishes them only when register is called. Registration checks the definition with
 * UpgradeLoader.readType, stages it plus one generated mapping entry per item, replaces any
 * upgrade already loaded under the id, and then hands each event's callback list to ScriptHooks.
 */
package com.brinetec.modularmachinery.kubejs;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.api.event.MachineEvent;
import com.brinetec.modularmachinery.script.MachineControllerAccess;
import com.brinetec.modularmachinery.script.ScriptHooks;
import com.brinetec.modularmachinery.script.ScriptUpgradeDefinitions;
import com.brinetec.modularmachinery.upgrade.UpgradeLoader;

import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Declarative builder for definition-backed upgrades. Behaviour is attached through ordered
 * callbacks per event.
 */
public final class UpgradeBuilderJS {

    @FunctionalInterface
    public interface Handler {
        /**
         * Receives the script-facing wrapper of the controller event together with the access
         * object of the upgrade the callback belongs to.
         */
        void accept(LifecycleEventsJS.ControllerEventJS event, MachineControllerAccess.UpgradeAccess upgrade);
    }

    private final ResourceLocation id;
    private final JsonObject json = new JsonObject();
    /**
     * Insertion-ordered, so events are handed to ScriptHooks in the order they were first
     * declared, and each event's callbacks stay in the order on added them.
     */
    private final Map<String, List<BiConsumer<MachineEvent, MachineControllerAccess.UpgradeAccess>>> callbacks = new LinkedHashMap<>();
    private final List<String> items = new ArrayList<>();

    UpgradeBuilderJS(String name) {
        this.id = ScriptUpgradeDefinitions.id(name);
        // The name is written up front, so a later field("name", ...) call replaces it.
        json.addProperty("name", id.toString());
    }

    /**
     * Sets a complete top-level field of the upgrade definition.
     */
    public UpgradeBuilderJS field(String key, Object value) {
        json.add(key, JsonIO.of(value));
        return this;
    }

    public UpgradeBuilderJS localizedName(String name) {
        json.addProperty("localizedname", name);
        return this;
    }

    public UpgradeBuilderJS item(String item) {
        items.add(item);
        return this;
    }

    public UpgradeBuilderJS on(String event, Handler callback) {
        // Unknown event names fail here, when the callback is declared, not later at register.
        ScriptHooks.validateEvent(event);
        // Each script handler is adapted to the backing MachineEvent signature: the event is
        // wrapped for scripts and the call goes through ScriptCallbacksJS.invoke.
        callbacks.computeIfAbsent(event, ignored -> new ArrayList<>()).add((backing, upgrade) ->
                ScriptCallbacksJS.invoke(() -> callback.accept(ScriptCallbacksJS.wrap(backing), upgrade)));
        return this;
    }

    public void register() {
        // readType parses the same json before anything is staged.
        UpgradeLoader.readType(id, json);
        ScriptUpgradeDefinitions.stage(id, json);
        for (int i = 0; i < items.size(); i++) {
            JsonObject mapping = new JsonObject();
            mapping.addProperty("upgrade", id.toString());
            mapping.addProperty("item", items.get(i));
            // Mapping ids come from the upgrade id and the item's position, e.g. items a and b on
            // example:drill stage example:drill/0.item and example:drill/1.item.
            ScriptUpgradeDefinitions.stage(new ResourceLocation(id.m_135827_(), id.m_135815_() + "/" + i + ".item"), mapping);
        }
        // Replace any previously loaded upgrade with this id before attaching the event handlers.
        ScriptHooks.replaceUpgrade(id);
        callbacks.forEach((event, handlers) -> ScriptHooks.upgradeEvents(id, event, handlers));
    }
}
