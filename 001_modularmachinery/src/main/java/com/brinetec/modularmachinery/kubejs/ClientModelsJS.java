/*
 * Gives client scripts a way to add, remove and list named models in ClientModelRegistry,
 * converting any script value into a GeoModelSpec first.
 */
package com.brinetec.modularmachinery.kubejs;

import com.google.gson.JsonObject;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.script.ClientModelRegistry;

import dev.latvian.mods.kubejs.util.JsonIO;

import java.util.List;

public final class ClientModelsJS {
    public void register(String name, Object spec) {
        ClientModelRegistry.register(name, parse(spec));
    }

    public void remove(String name) {
        ClientModelRegistry.remove(name);
    }

    public boolean contains(String name) {
        return ClientModelRegistry.contains(name);
    }

    public List<String> getNames() {
        return ClientModelRegistry.names();
    }

    static GeoModelSpec parse(Object spec) {
        JsonObject root = new JsonObject();
        // The script value is converted with JsonIO and nested under the geo-model key in a fresh
        // object, the form that is then handed to GeoModelSpec.parse.
        root.add("geo-model", JsonIO.of(spec));
        GeoModelSpec result = GeoModelSpec.parse(root, "client script model");
        // A null parse result becomes an exception, so register never stores a null spec and
        // setModel never receives one.
        if (result == null) throw new IllegalArgumentException("Client model requires model and texture resources");
        return result;
    }
}
