/*
 * Builds the client asset files of controllers that ship none: the controllers bound to machine
 * definitions (ordinary) and their legacy "modularcontroller" twins (compatibility). Each
 * controller gets a blockstate (one variant per horizontal facing, turned about y), a block model,
 * an item model and a lang entry; the files sit in the controller's own namespace. Ordinary models
 * inherit the mod's generic controller model, so every bound controller looks like the generic one
 * unless a resource pack overrides its model. Legacy controllers reuse the ordinary model of the
 * same machine, so such an override covers old saves too. The result maps resource location to
 * UTF-8 JSON bytes, in controller order, and is what client/GeneratedControllerPack serves.
 *
 * It also builds the loot tables (server data, data/<ns>/loot_tables/blocks/<path>.json) of the
 * blocks that have one item of their own: the controllers, generic, bound and legacy, and the blocks
 * only registered with an optional mod (pattern provider and mirror, magic hatches). Their ids are
 * known only once the machines and mods are read at start, and a shipped table naming an item that
 * isn't registered fails to load. Each drops the block's own item; blocks with an item per state
 * (casings, parallel controllers, upgrade buses) ship their tables, and hatches build their drops.
 */
package com.brinetec.modularmachinery.block;

import com.brinetec.modularmachinery.item.PropertyBlockItem;
import com.brinetec.modularmachinery.machine.MachineDefinition;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class GeneratedControllerAssets {
    /** Path of the generic controller's block model, which generated models inherit. */
    public static final String BASE_MODEL = "block/machine_controller";
    /** Horizontal facings in the order their y rotation grows by 90 degrees, north first. */
    private static final String[] FACINGS = {"north", "east", "south", "west"};
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private GeneratedControllerAssets() {
    }

    /**
     * Assets of the controllers bound to machines (machine id to block), whose models inherit
     * namespace:block/machine_controller.
     */
    public static Map<ResourceLocation, byte[]> ordinary(String namespace,
                                                         Map<ResourceLocation, RegistryObject<Block>> controllers) {
        return generate(controllers, (machine, id) -> new ResourceLocation(namespace, BASE_MODEL), false);
    }

    /**
     * Assets of the legacy controllers (machine id to block). Their block and item models point at
     * the ordinary model of the same machine in namespace (namespace:block/<controller path>).
     */
    public static Map<ResourceLocation, byte[]> compatibility(String namespace,
                                                              Map<ResourceLocation, RegistryObject<Block>> controllers) {
        return generate(controllers,
                (machine, id) -> new ResourceLocation(namespace, "block/" + ModBlocks.controllerPath(machine)), true);
    }

    private interface ParentModel {
        ResourceLocation of(ResourceLocation machine, ResourceLocation controllerId);
    }

    private static Map<ResourceLocation, byte[]> generate(Map<ResourceLocation, RegistryObject<Block>> controllers,
                                                          ParentModel parent, boolean legacy) {
        Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();
        // One lang file per namespace, filled in controller order and written after the models.
        Map<String, JsonObject> lang = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, RegistryObject<Block>> entry : controllers.entrySet()) {
            ResourceLocation machine = entry.getKey();
            ResourceLocation id = entry.getValue().getId();
            String ns = id.m_135827_();
            String path = id.m_135815_();
            ResourceLocation model = new ResourceLocation(ns, "block/" + path);

            JsonObject variants = new JsonObject();
            for (int i = 0; i < FACINGS.length; i++) {
                JsonObject variant = new JsonObject();
                variant.addProperty("model", model.toString());
                if (i > 0) {
                    variant.addProperty("y", i * 90);
                }
                variants.add("facing=" + FACINGS[i], variant);
            }
            JsonObject blockstate = new JsonObject();
            blockstate.add("variants", variants);
            files.put(new ResourceLocation(ns, "blockstates/" + path + ".json"), bytes(blockstate));

            files.put(new ResourceLocation(ns, "models/block/" + path + ".json"),
                    bytes(parentOnly(parent.of(machine, id))));
            files.put(new ResourceLocation(ns, "models/item/" + path + ".json"), bytes(parentOnly(model)));

            String name = machineName(machine) + " Controller" + (legacy ? " (Legacy)" : "");
            lang.computeIfAbsent(ns, key -> new JsonObject()).addProperty("block." + ns + "." + path, name);
        }
        lang.forEach((ns, entries) -> files.put(new ResourceLocation(ns, "lang/en_us.json"), bytes(entries)));
        return files;
    }

    /** Loot tables dropping the block's own item, for each of the blocks with one item of their own. */
    public static Map<ResourceLocation, byte[]> lootTables(Collection<RegistryObject<Block>> blocks) {
        Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();
        for (RegistryObject<Block> block : blocks) {
            Item item = block.get().m_5456_();
            if (item == Items.f_41852_ || item instanceof PropertyBlockItem) continue;
            String table = "{\"type\":\"minecraft:block\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\","
                    + "\"name\":\"" + ForgeRegistries.ITEMS.getKey(item) + "\"}],"
                    + "\"conditions\":[{\"condition\":\"minecraft:survives_explosion\"}]}]}";
            ResourceLocation id = block.getId();
            files.put(new ResourceLocation(id.m_135827_(), "loot_tables/blocks/" + id.m_135815_() + ".json"),
                    table.getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /** The machine's display name, or its id path in title case when no definition is loaded. */
    private static String machineName(ResourceLocation machine) {
        return MachineRegistry.byId(machine)
                .map(MachineDefinition::displayName)
                .map(component -> component.getString())
                .filter(name -> !name.isBlank())
                .orElseGet(() -> Arrays.stream(machine.m_135815_().split("[_/]"))
                        .filter(word -> !word.isEmpty())
                        .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
                        .collect(Collectors.joining(" ")));
    }

    private static JsonObject parentOnly(ResourceLocation parent) {
        JsonObject model = new JsonObject();
        model.addProperty("parent", parent.toString());
        return model;
    }

    private static byte[] bytes(JsonObject json) {
        return GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    }
}
