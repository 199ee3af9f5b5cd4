/*
 * Holds named geo model specs on the client and picks which model a controller renders. Scripts
 * fill the map after beginReload with register and remove. Every change bumps a generation
 * counter, which callers can compare to detect stale cached selections. resolve posts an event
 * that may supply a model or a model name, and falls back to the given model on any failure,
 * logging each distinct failure once until the caches are invalidated.
 */
package com.brinetec.modularmachinery.script;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import com.brinetec.modularmachinery.api.event.ControllerModelGetEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.GeoModelSpec;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

/** Client-side registry of named models used for name-based controller model selection. */
public final class ClientModelRegistry {
    public record Selection(String name, @Nullable GeoModelSpec spec) {}

    /**
     * Insertion order is kept, so names() lists models in the order they were first registered.
     */
    private static final Map<ResourceLocation, GeoModelSpec> MODELS = new LinkedHashMap<>();
    /**
     * Failure keys already logged; cleared by invalidateCaches, so the same failure is reported
     * again afterwards.
     */
    private static final Set<String> WARNED = new HashSet<>();
    private static long generation;

    private ClientModelRegistry() {
    }

    public static void beginReload() {
        MODELS.clear();
        invalidateCaches();
    }

    public static void invalidateCaches() {
        generation++;
        WARNED.clear();
    }

    public static long generation() { return generation; }

    public static void register(String name, GeoModelSpec spec) {
        MODELS.put(id(name), Objects.requireNonNull(spec));
        // Registering or replacing a name bumps the generation but leaves the warning set as it
        // is.
        generation++;
    }

    public static void remove(String name) {
        MODELS.remove(id(name));
        generation++;
    }

    public static boolean contains(String name) {
        return MODELS.containsKey(id(name));
    }

    public static List<String> names() {
        return MODELS.keySet().stream().map(ResourceLocation::toString).toList();
    }

    private static ResourceLocation id(String name) {
        // Parsing gives null for a malformed name; null, malformed and blank names all throw, so
        // every map key is a parsed id.
        ResourceLocation id = name == null ? null : ResourceLocation.m_135820_(name);
        if (id == null || name.isBlank()) {
            throw new IllegalArgumentException("Invalid client model name: " + name);
        }
        return id;
    }

    public static Selection resolve(MachineControllerBlockEntity controller, @Nullable GeoModelSpec fallback) {
        ControllerModelGetEvent event = new ControllerModelGetEvent(controller, fallback);
        try {
            // Handlers run inside this call; a runtime or linkage error from any of them falls
            // back to the given model, warned once per machine id.
            MinecraftForge.EVENT_BUS.post(event);
        } catch (RuntimeException | LinkageError error) {
            warn("event:" + controller.machineId(), error);
            return new Selection("", fallback);
        }
        // A concrete model set on the event wins over any model name, and the selection is named
        // after its model location.
        if (event.getModel() != null) {
            return new Selection(event.getModel().model().toString(), event.getModel());
        }
        // An empty name gives the fallback with an empty selection name.
        if (event.getModelName().isEmpty()) return new Selection("", fallback);
        ResourceLocation name = ResourceLocation.m_135820_(event.getModelName());
        GeoModelSpec model = name == null ? null : MODELS.get(name);
        // Unknown or malformed names warn once per name and fall back; e.g. a name never
        // registered gives Selection("", fallback).
        if (model == null) {
            warn("missing:" + event.getModelName(), new IllegalArgumentException("Unknown client model: "
                    + event.getModelName()));
            return new Selection("", fallback);
        }
        return new Selection(name.toString(), model);
    }

    private static void warn(String key, Throwable error) {
        if (WARNED.add(key)) {
            ModularMachineryReborn.LOGGER.warn("Client model selection failed for {}; using definition model",
                    key, error);
        }
    }
}
