/*
 * Reads upgrade definitions and publishes them to UpgradeRegistry. They come from the folder
 * config/modular_machinery_reborn/upgrades (subfolders included, in path order) and from the
 * definitions scripts staged in ScriptUpgradeDefinitions; a script definition replaces a file's of
 * the same id. A file whose name ends in .item.json (a staged id whose path ends in .item) maps items
 * to upgrades: {"upgrade": "speed", "item": "minecraft:redstone"} (or an array of such objects,
 * "item" may be an array). Every other file defines one upgrade type:
 *
 *   {"name": "speed", "localizedname": "Speed Upgrade",
 *    "modifiers": [{"target": "duration", "io": "input", "operation": 1, "multiplier": 0.9}],
 *    "maxStackSize": 4, "stackable": true, "dynamic": false,
 *    "compatible": ["example:smelter"], "incompatible": []}
 *
 * Only "name" is needed in a staged definition; a file without it takes its path as the name. An
 * upgrade id without a namespace is in modular_machinery_reborn. Defaults: no modifiers, maxStackSize
 * 1, stackable true, dynamic false, every machine. A file with a mistake is reported with its name
 * and left out; the others still load. load runs at start, reloadListener on every data-pack reload.
 */
package com.brinetec.modularmachinery.upgrade;

import com.brinetec.modularmachinery.machine.MachineLoader;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.script.ScriptUpgradeDefinitions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Keeps no state of its own: the registry only changes in publish, which hands it the complete
 * result of one scan, so a definition that fails is simply missing from that result.
 */
public final class UpgradeLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODID = "modular_machinery_reborn";
    private static final String MAPPING_SUFFIX = ".item";
    /**
     * Any key outside this list makes the whole type definition fail, so a new field read in read
     * must also be added here.
     */
    private static final List<String> TYPE_KEYS = List.of("name", "localizedname", "modifiers", "maxStackSize",
            "stackable", "dynamic", "compatible", "incompatible");

    private UpgradeLoader() {}

    /** What a scan found: the type ids (in load order), the number of item mappings, one line per failure. */
    public record Report(List<String> typeIds, int mappings, List<String> failures) {}

    /**
     * Carries the parsed types and mappings along with the report so that reading and publishing
     * can happen at different moments, as the reload listener needs.
     */
    public record Scan(Map<ResourceLocation, UpgradeType> types, List<UpgradeTarget> mappings, Report report) {}

    /** The folder, created when missing. */
    public static Path directory() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve(MODID).resolve("upgrades");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // Unchecked, so load and the reload listener pass it on to their caller instead of
            // listing it among the per-definition failures.
            throw new UncheckedIOException("Can't create the upgrade definition folder " + dir, e);
        }
        return dir;
    }

    /** Reads the folder and the staged script definitions and replaces the registry's contents. */
    public static Report load() {
        // The staged script definitions are fetched on every call, so anything staged since the
        // last scan is included.
        Scan scan = scan(directory(), ScriptUpgradeDefinitions.files());
        publish(scan);
        return scan.report();
    }

    /** A listener for AddReloadListenerEvent: reads while the reload prepares, publishes when it applies. */
    public static PreparableReloadListener reloadListener() {
        return new SimplePreparableReloadListener<Scan>() {
            @Override
            protected Scan m_5944_(ResourceManager manager, ProfilerFiller profiler) {
                return scan(directory(), ScriptUpgradeDefinitions.files());
            }

            @Override
            protected void m_5787_(Scan scan, ResourceManager manager, ProfilerFiller profiler) {
                publish(scan);
            }
        };
    }

    public static void publish(Scan scan) {
        // The registry is replaced before the summary is logged, so the counts in the log line
        // describe what is now live.
        UpgradeRegistry.replace(scan.types(), scan.mappings());
        Report report = scan.report();
        LOGGER.info("[{}] Loaded {} upgrade type(s) and {} item mapping(s); {} definition(s) failed",
                MODID, report.typeIds().size(), report.mappings(), report.failures().size());
    }

    /**
     * Reads the folder's files, then the staged ones, without publishing: types first (a staged type
     * replaces a file's of the same id), then the item mappings against them.
     */
    public static Scan scan(Path dir, Map<ResourceLocation, JsonElement> staged) {
        List<String> failures = new ArrayList<>();
        // Sources are keyed by their label ("upgrade file '…'" or "script upgrade '…'"), which
        // doubles as the prefix of failure messages; insertion order puts files in path order,
        // then staged entries.
        Map<String, JsonElement> typeSources = new LinkedHashMap<>();
        // The id a type takes when its JSON has no "name": the lowercased stem for a file, the
        // staged id itself for a script.
        Map<String, ResourceLocation> typeDefaults = new LinkedHashMap<>();
        Map<String, JsonElement> mappingSources = new LinkedHashMap<>();

        List<Path> files = MachineLoader.jsonFiles(dir, failures);
        for (Path file : files) {
            String name = MachineLoader.relative(dir, file);
            // Strips ".json", so "speed.item.json" gives the stem "speed.item" and is treated as a
            // mapping file, while "speed.json" gives "speed" and a type.
            String stem = name.substring(0, name.length() - ".json".length());
            JsonElement json;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader);
            } catch (IOException | RuntimeException e) {
                failures.add("upgrade file '" + name + "': not valid JSON: " + e.getMessage());
                continue;
            }
            // The ".item" test on file names ignores case; the staged ids below are compared as
            // they stand.
            if (stem.toLowerCase(Locale.ROOT).endsWith(MAPPING_SUFFIX)) {
                mappingSources.put("upgrade file '" + name + "'", json);
            } else {
                String where = "upgrade file '" + name + "'";
                typeSources.put(where, json);
                ResourceLocation fallback = ResourceLocation.m_214293_(MODID, stem.toLowerCase(Locale.ROOT));
                // When the stem gives no valid id, the file gets no fallback and fails at the
                // "needs a 'name'" check unless it sets "name" itself.
                if (fallback != null) typeDefaults.put(where, fallback);
            }
        }
        // Staged entries are added after every file, which is what lets the override rule further
        // down replace a file's type with a script's of the same id.
        staged.forEach((id, json) -> {
            String where = "script upgrade '" + id + "'";
            if (id.m_135815_().endsWith(MAPPING_SUFFIX)) {
                mappingSources.put(where, json);
            } else {
                typeSources.put(where, json);
                typeDefaults.put(where, id);
            }
        });

        Map<ResourceLocation, UpgradeType> types = new LinkedHashMap<>();
        Map<ResourceLocation, String> typeFiles = new LinkedHashMap<>();
        // Types are all read before any mapping, so a mapping file can refer to a type from any
        // file or script, whatever its path order.
        for (Map.Entry<String, JsonElement> entry : typeSources.entrySet()) {
            String where = entry.getKey();
            try {
                // Only mapping sources may be arrays; a type source that is an array or a
                // primitive fails here.
                if (!entry.getValue().isJsonObject()) throw new JsonParseException(where + " must be a JSON object");
                ResourceLocation fallback = typeDefaults.get(where);
                UpgradeType type = read(fallback, entry.getValue().getAsJsonObject(), where);
                String earlier = typeFiles.get(type.id());
                if (earlier != null) {
                    // Only a script coming after a file may take over an id. Two files defining
                    // "speed" leave the first in place and report the second; two staged ids whose
                    // "name" fields resolve to the same id fail the same way.
                    boolean scriptOverride = where.startsWith("script") && !earlier.startsWith("script");
                    if (!scriptOverride) throw new JsonParseException("upgrade '" + type.id() + "' is already defined in " + earlier);
                    LOGGER.info("[{}] {} replaces upgrade '{}' of {}", MODID, where, type.id(), earlier);
                    // Removing before putting moves the replacing type to the end of the map's
                    // order; a plain put on an existing key would keep the file's original
                    // position.
                    types.remove(type.id());
                }
                typeFiles.put(type.id(), where);
                types.put(type.id(), type);
            } catch (RuntimeException e) {
                failures.add(failure(where, e));
            }
        }

        List<UpgradeTarget> mappings = new ArrayList<>();
        // Drops any mapping equal to one already kept, so listing the same upgrade and item twice,
        // in one file or across files, counts once in the report.
        Set<UpgradeTarget> seen = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> entry : mappingSources.entrySet()) {
            try {
                // One bad element makes readMappings throw, so every mapping in that source is
                // lost, including those that came before the error.
                List<UpgradeTarget> read = readMappings(entry.getValue(), types, entry.getKey());
                for (UpgradeTarget target : read) if (seen.add(target)) mappings.add(target);
            } catch (RuntimeException e) {
                failures.add(failure(entry.getKey(), e));
            }
        }
        // Failures are logged at scan time, so they appear during a reload's preparation step,
        // before anything is published.
        for (String failure : failures) {
            LOGGER.error("[{}] Upgrade definition not loaded: {}", MODID, failure);
        }
        List<String> ids = types.keySet().stream().map(ResourceLocation::toString).toList();
        // The types map is handed over as built; UpgradeRegistry.replace makes its own
        // unmodifiable copy when published.
        return new Scan(types, mappings, new Report(ids, mappings.size(), List.copyOf(failures)));
    }

    /** Checks and reads one upgrade type; the id is the "name" field's, or {@code id} without one. */
    public static UpgradeType readType(ResourceLocation id, JsonObject json) {
        return read(id, json, "upgrade '" + id + "'");
    }

    private static UpgradeType read(ResourceLocation fallback, JsonObject json, String where) {
        for (String key : json.keySet()) {
            if (!TYPE_KEYS.contains(key)) {
                throw new JsonParseException("Unknown key '" + key + "' in " + where + "; known keys: " + TYPE_KEYS);
            }
        }
        // "name" wins over the fallback, even for a staged definition whose id differs from it.
        ResourceLocation id = json.has("name") ? upgradeId(string(json, "name", where), where) : fallback;
        if (id == null) throw new JsonParseException(where + " needs a 'name'");
        // The id is added to the label only when it isn't already there: "upgrade file
        // 'speed.json'" becomes "upgrade file 'speed.json' (upgrade
        // 'modular_machinery_reborn:speed')", while a script label already naming the id stays as
        // it is.
        String label = where.contains(id.toString()) ? where : where + " (upgrade '" + id + "')";
        String localizedName = json.has("localizedname") ? string(json, "localizedname", label) : id.toString();

        List<RecipeModifier> modifiers = new ArrayList<>();
        JsonElement list = json.get("modifiers");
        // Absent or null means no modifiers; a single modifier object is accepted as well as an
        // array of them.
        if (list != null && !list.isJsonNull()) {
            if (list.isJsonArray()) {
                for (JsonElement modifier : list.getAsJsonArray()) modifiers.add(RecipeModifier.parse(modifier, label));
            } else {
                modifiers.add(RecipeModifier.parse(list, label));
            }
        }
        int maxStackSize = 1;
        if (json.has("maxStackSize")) {
            JsonElement value = json.get("maxStackSize");
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                throw new JsonParseException("'maxStackSize' of " + label + " must be a whole number of at least 1");
            }
            double number = value.getAsDouble();
            // JSON numbers arrive as doubles: 4 and 4.0 both give 4, while 2.5, 0 and anything
            // above Integer.MAX_VALUE are rejected, so the int cast below never truncates or
            // clamps.
            if (number != Math.rint(number) || number < 1 || number > Integer.MAX_VALUE) {
                throw new JsonParseException("'maxStackSize' of " + label + " must be a whole number of at least 1, got " + value);
            }
            maxStackSize = (int) number;
        }
        // An absent key or an explicit null gives the default; a string such as "true" is
        // rejected.
        boolean stackable = bool(json, "stackable", true, label);
        boolean dynamic = bool(json, "dynamic", false, label);
        Set<ResourceLocation> compatible = machines(json, "compatible", label);
        Set<ResourceLocation> incompatible = machines(json, "incompatible", label);
        return new UpgradeType(id, localizedName, modifiers, maxStackSize, stackable, dynamic, compatible, incompatible);
    }

    /** One mapping object, or an array of them, against the loaded types. */
    private static List<UpgradeTarget> readMappings(JsonElement json, Map<ResourceLocation, UpgradeType> types, String where) {
        List<UpgradeTarget> out = new ArrayList<>();
        if (json.isJsonArray()) {
            // Every element goes back through this method, so nested arrays are flattened and each
            // element is checked as a mapping object in its own right.
            for (JsonElement element : json.getAsJsonArray()) out.addAll(readMappings(element, types, where));
            return out;
        }
        if (!json.isJsonObject()) throw new JsonParseException(where + " must be an object {\"upgrade\", \"item\"} or an array of them");
        JsonObject object = json.getAsJsonObject();
        for (String key : object.keySet()) {
            if (!key.equals("upgrade") && !key.equals("item")) {
                throw new JsonParseException("Unknown key '" + key + "' in " + where + "; an item mapping has 'upgrade' and 'item'");
            }
        }
        if (!object.has("upgrade") || !object.has("item")) throw new JsonParseException(where + " needs 'upgrade' and 'item'");
        ResourceLocation upgrade = upgradeId(string(object, "upgrade", where), where);
        UpgradeType type = types.get(upgrade);
        // The lookup uses this scan's types, not the registry's, so a mapping to a type that
        // failed or was removed in this scan makes its whole source fail.
        if (type == null) throw new JsonParseException(where + " maps to unknown upgrade '" + upgrade + "'");
        for (String itemName : strings(object.get("item"), "item", where)) {
            // The name is trimmed before parsing; a name that cannot form an id gives null and
            // fails the source.
            ResourceLocation item = ResourceLocation.m_135820_(itemName.trim());
            if (item == null) throw new JsonParseException("'" + itemName + "' in " + where + " is not a valid item id");
            // An unknown item only warns and is still mapped. The check is skipped while the item
            // registry has no entries, so an early load does not warn about every item.
            if (!ForgeRegistries.ITEMS.isEmpty() && !ForgeRegistries.ITEMS.containsKey(item)) {
                LOGGER.warn("[{}] {} maps the unknown item '{}'", MODID, where, item);
            }
            out.add(new UpgradeTarget(type, item));
        }
        return out;
    }

    private static ResourceLocation upgradeId(String name, String where) {
        try {
            // Every parse error becomes a JsonParseException carrying the source label, which scan
            // then reports as that source's failure.
            return ScriptUpgradeDefinitions.id(name.trim());
        } catch (RuntimeException e) {
            throw new JsonParseException("'" + name + "' in " + where + " is not a valid upgrade id");
        }
    }

    private static Set<ResourceLocation> machines(JsonObject json, String key, String where) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        // An absent key or a null gives an empty set, the same result as listing no machines.
        if (!json.has(key) || json.get(key).isJsonNull()) return out;
        for (String name : strings(json.get(key), key, where)) {
            try {
                out.add(ScriptUpgradeDefinitions.id(name.trim()));
            } catch (RuntimeException e) {
                throw new JsonParseException("'" + name + "' in '" + key + "' of " + where + " is not a valid machine id");
            }
        }
        return out;
    }

    private static List<String> strings(JsonElement value, String key, String where) {
        List<String> out = new ArrayList<>();
        // A lone string counts as a one-element list. An empty array gives an empty list without
        // error, so "item": [] maps nothing and is not reported.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            out.add(value.getAsString());
            return out;
        }
        if (value == null || !value.isJsonArray()) throw new JsonParseException("'" + key + "' of " + where + " must be a string or an array of strings");
        JsonArray array = value.getAsJsonArray();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new JsonParseException("'" + key + "' of " + where + " must hold strings only");
            }
            out.add(element.getAsString());
        }
        return out;
    }

    private static String string(JsonObject json, String key, String where) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new JsonParseException("'" + key + "' of " + where + " must be a string");
        }
        return value.getAsString();
    }

    private static boolean bool(JsonObject json, String key, boolean fallback, String where) {
        JsonElement value = json.get(key);
        // An explicit JSON null counts as absent, the same as leaving the key out.
        if (value == null || value.isJsonNull()) return fallback;
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new JsonParseException("'" + key + "' of " + where + " must be true or false");
        }
        return value.getAsBoolean();
    }

    private static String failure(String where, Exception e) {
        // String.valueOf turns a missing message into "null". The label is prefixed only when the
        // message does not already contain it, as most messages built in this class do.
        String message = String.valueOf(e.getMessage());
        return message.contains(where) ? message : where + ": " + message;
    }
}
