/*
 * Reads the machine definition folder (MachineDirectory) and publishes what it read to
 * MachineRegistry. Every *.var.json file is read first: an object from variable names to a block
 * descriptor or an array of them. Then each other *.json file (subfolders included, in path order)
 * is one machine; after them come the machines the startup scripts registered
 * (ScriptMachineDefinitions), read by the same rules. A file with a mistake is reported with its
 * path and left out; the others still load. load runs at start and when the registries are
 * filled, reloadListener on every data-pack reload, and syntaxRescan for /mm-syntax, which reads
 * without publishing.
 */
package com.brinetec.modularmachinery.machine;

import com.brinetec.modularmachinery.script.ScriptMachineDefinitions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class MachineLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String VARIABLES_SUFFIX = ".var.json";

    private MachineLoader() {}

    /**
     * What a scan found: the number of variable files read, the ids parsed (as text, in file
     * order) and one line per failure, "file: message".
     */
    public record Report(int variableSets, List<String> parsedIds, List<String> failures) {}

    /** A scan's definitions and their file JSON, ready to publish. */
    public record Scan(Map<ResourceLocation, MachineDefinition> definitions,
                       Map<ResourceLocation, JsonElement> sources, Report report) {}

    /**
     * Reads the folder and replaces the registry's definitions with what it read. Lenient
     * ({@code strict} false) reading leaves unknown blocks unchecked, for the start, before the
     * block registry is filled; strict reading, once it is, leaves out files naming unknown
     * blocks or properties.
     */
    public static Report load(boolean strict) {
        Scan scan = scan(MachineDirectory.directory(), strict);
        publish(scan);
        return scan.report();
    }

    /** /mm-syntax: reads the folder strictly and reports, leaving the registry as it is. */
    public static Report syntaxRescan(@Nullable ResourceManager resources) {
        // Definitions come from the config folder, not from data packs, so the resources are not read.
        return scan(MachineDirectory.directory(), true).report();
    }

    /**
     * A listener for AddReloadListenerEvent: reads the folder strictly while the reload prepares
     * (ReloadCycle then answers for the new set) and publishes it when the reload applies.
     */
    public static PreparableReloadListener reloadListener() {
        return new SimplePreparableReloadListener<Scan>() {
            @Override
            protected Scan m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                Scan scan = scan(MachineDirectory.directory(), true);
                ReloadCycle.stage(scan.definitions().keySet());
                return scan;
            }

            @Override
            protected void m_5787_(Scan scan, ResourceManager manager, ProfilerFiller profiler) {
                try {
                    publish(scan);
                } finally {
                    ReloadCycle.finish();
                }
            }
        };
    }

    public static void publish(Scan scan) {
        MachineRegistry.replace(scan.definitions(), scan.sources());
        Report report = scan.report();
        LOGGER.info("[{}] Loaded {} machine definition(s) and {} variable set(s); {} file(s) failed",
                "modular_machinery_reborn", report.parsedIds().size(), report.variableSets(), report.failures().size());
    }

    /** Reads every file below {@code dir} without publishing; failures are logged and reported. */
    public static Scan scan(Path dir, boolean strict) {
        List<String> failures = new ArrayList<>();
        List<Path> files = jsonFiles(dir, failures);

        Map<String, List<String>> variables = new LinkedHashMap<>();
        Map<String, String> variableFiles = new LinkedHashMap<>();
        int variableSets = 0;
        for (Path file : files) {
            String name = relative(dir, file);
            if (!name.toLowerCase(Locale.ROOT).endsWith(VARIABLES_SUFFIX)) continue;
            try {
                JsonObject object = MachineSchema.asObject(readJson(file), "variable file '" + name + "'");
                Map<String, List<String>> read = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    String where = "variable file '" + name + "' variable '" + entry.getKey() + "'";
                    if (variableFiles.containsKey(entry.getKey())) {
                        throw new JsonParseException(where + " is already defined in '" + variableFiles.get(entry.getKey()) + "'");
                    }
                    read.put(entry.getKey(), variableValues(entry.getValue(), where, strict));
                }
                read.keySet().forEach(key -> variableFiles.put(key, name));
                variables.putAll(read);
                variableSets++;
            } catch (IOException | RuntimeException e) {
                failures.add(failure(name, e));
            }
        }

        Map<ResourceLocation, MachineDefinition> definitions = new LinkedHashMap<>();
        Map<ResourceLocation, JsonElement> sources = new LinkedHashMap<>();
        Map<ResourceLocation, String> definitionFiles = new LinkedHashMap<>();
        for (Path file : files) {
            String name = relative(dir, file);
            if (name.toLowerCase(Locale.ROOT).endsWith(VARIABLES_SUFFIX)) continue;
            try {
                readMachine(readJson(file), "machine file '" + name + "'", "machine", name, variables, strict,
                        definitions, sources, definitionFiles);
            } catch (IOException | RuntimeException e) {
                failures.add(failure(name, e));
            }
        }
        ScriptMachineDefinitions.machines().forEach((id, json) -> {
            String where = "script machine '" + id + "'";
            try {
                readMachine(json, where, "script machine", where, variables, strict, definitions, sources, definitionFiles);
            } catch (RuntimeException e) {
                failures.add(failure(id.toString(), e));
            }
        });
        for (String failure : failures) {
            LOGGER.error("[{}] Machine definition not loaded: {}", "modular_machinery_reborn", failure);
        }
        List<String> parsedIds = definitions.keySet().stream().map(ResourceLocation::toString).toList();
        return new Scan(definitions, sources, new Report(variableSets, parsedIds, List.copyOf(failures)));
    }

    /**
     * Reads one machine (a file's, or a startup script's) into the scan; a machine whose id was read
     * before is refused as {@code kind}, naming the source it was read from first.
     */
    private static void readMachine(JsonElement json, String where, String kind, String source,
                                    Map<String, List<String>> variables, boolean strict,
                                    Map<ResourceLocation, MachineDefinition> definitions,
                                    Map<ResourceLocation, JsonElement> sources, Map<ResourceLocation, String> definitionFiles) {
        MachineDefinition definition = MachineSchema.read(json, where, variables, strict);
        String earlier = definitionFiles.putIfAbsent(definition.id(), source);
        if (earlier != null) {
            throw new JsonParseException(kind + " '" + definition.id() + "' is already defined in '" + earlier + "'");
        }
        definitions.put(definition.id(), definition);
        sources.put(definition.id(), json);
    }

    /** "file: message", without naming the file twice when the message already does. */
    private static String failure(String name, Exception e) {
        String message = String.valueOf(e.getMessage());
        return message.contains("'" + name + "'") ? message : name + ": " + message;
    }

    private static List<String> variableValues(JsonElement value, String where, boolean strict) {
        List<String> out = new ArrayList<>();
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            out.add(value.getAsString());
        } else if (value.isJsonArray() && !value.getAsJsonArray().isEmpty()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                    throw new JsonParseException(where + " must hold strings only");
                }
                out.add(item.getAsString());
            }
        } else {
            throw new JsonParseException(where + " must be a block descriptor or a nonempty array of them");
        }
        for (String descriptor : out) {
            BlockMatcher matcher;
            try {
                matcher = BlockMatcher.parse(descriptor);
            } catch (JsonParseException e) {
                throw new JsonParseException(where + ": " + e.getMessage(), e);
            }
            if (strict) matcher.validate(where);
        }
        return List.copyOf(out);
    }

    private static JsonElement readJson(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (JsonParseException e) {
            throw new JsonParseException("not valid JSON: " + e.getMessage(), e);
        }
    }

    /** Every *.json file below {@code dir}, subfolders included, in path order; a walk that fails adds a failure. */
    public static List<Path> jsonFiles(Path dir, List<String> failures) {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted((a, b) -> relative(dir, a).compareTo(relative(dir, b)))
                        .forEach(files::add);
            } catch (IOException e) {
                failures.add(dir + ": " + e.getMessage());
            }
        }
        return files;
    }

    /** The file's path below {@code dir}, with '/' between folders. */
    public static String relative(Path dir, Path file) {
        return dir.relativize(file).toString().replace('\\', '/');
    }
}
