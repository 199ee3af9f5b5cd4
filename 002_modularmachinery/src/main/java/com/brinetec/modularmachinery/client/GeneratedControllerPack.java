/*
 * Serves generated files from memory as a resource pack: client assets for the ordinary and
 * compatibility controllers, and loot tables as server data. All three static maps are built once
 * when the class loads, so ModBlocks must already be populated by then. Each instance merges the
 * two asset maps, and served picks either the merged assets or the loot tables by pack type, for
 * both single lookups and prefix listings.
 */
package com.brinetec.modularmachinery.client;

import com.brinetec.modularmachinery.block.GeneratedControllerAssets;
import com.brinetec.modularmachinery.block.ModBlocks;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * Synthetic resource pack — serves the assets generated for controllers that need them,
 * plus the MOC compatibility assets; as server data, the loot tables generated for the blocks
 * that ship none.
 */
public final class GeneratedControllerPack extends AbstractPackResources {

    private static final String NS = "modular_machinery_reborn";

    private static final Map<ResourceLocation, byte[]> FILES =
        GeneratedControllerAssets.ordinary(NS, ModBlocks.controllersNeedingGeneratedAssets());
    private static final Map<ResourceLocation, byte[]> MOC_FILES =
        GeneratedControllerAssets.compatibility(NS, ModBlocks.MOC_CONTROLLERS);

    /** Built when the class loads, after the blocks are registered. */
    private static final Map<ResourceLocation, byte[]> LOOT_TABLES = lootTables();

    private final Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();

    public GeneratedControllerPack(String id) {
        // Marks the pack as built-in. MOC entries are copied last, so when both maps hold the same
        // id the compatibility bytes win and fileCount counts that id once.
        super(id, true);
        files.putAll(FILES);
        files.putAll(MOC_FILES);
    }

    /** Number of files provided by this pack. */
    public int fileCount() { return files.size(); }

    /** The generated controller files. */
    public static Map<ResourceLocation, byte[]> files() { return FILES; }

    /** The MOC compatibility files. */
    public static Map<ResourceLocation, byte[]> mocFiles() { return MOC_FILES; }

    private static Map<ResourceLocation, byte[]> lootTables() {
        // Combines the entries of both block registers, so every registered block is passed to the
        // loot-table generator, MOC blocks included.
        List<RegistryObject<Block>> blocks = new ArrayList<>(ModBlocks.BLOCKS.getEntries());
        blocks.addAll(ModBlocks.MOC_BLOCKS.getEntries());
        return GeneratedControllerAssets.lootTables(blocks);
    }

    /** The client assets, or the server data (loot tables). */
    private Map<ResourceLocation, byte[]> served(PackType type) {
        // PackType has only CLIENT_RESOURCES and SERVER_DATA, so server data always receives the
        // loot tables and never the assets.
        return type == PackType.CLIENT_RESOURCES ? files : LOOT_TABLES;
    }

    /**
     * No root-level files, such as pack metadata, are served by this pack.
     */
    @Override
    @Nullable
    public IoSupplier<InputStream> m_8017_(String... path) { return null; }

    @Override
    @Nullable
    public IoSupplier<InputStream> m_214146_(PackType type, ResourceLocation id) {
        byte[] data = served(type).get(id);
        // Each open creates a fresh stream over the same shared array, so repeated reads always
        // start from the first byte. An unknown id yields null.
        return data == null ? null : () -> new ByteArrayInputStream(data);
    }

    @Override
    public void m_8031_(PackType type, String namespace, String prefix,
                         PackResources.ResourceOutput output) {
        for (var entry : served(type).entrySet()) {
            ResourceLocation id = entry.getKey();
            // Entries are filtered by exact namespace and path prefix. For example, prefix
            // loot_tables in namespace modular_machinery_reborn lists only that namespace's ids
            // whose path begins with loot_tables.
            if (id.m_135827_().equals(namespace) && id.m_135815_().startsWith(prefix)) {
                byte[] data = entry.getValue();
                output.accept(id, () -> new ByteArrayInputStream(data));
            }
        }
    }

    @Override
    public Set<String> m_5698_(PackType type) {
        // Both namespaces are reported for either pack type, even when the served map holds no ids
        // in one of them.
        return Set.of(NS, "modularcontroller");
    }

    /**
     * There is nothing to release, because all data lives in in-memory maps.
     */
    @Override
    public void close() {}
}
