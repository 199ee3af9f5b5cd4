/*
 * Reads the recipe files pack authors put in config/modular_machinery_reborn/recipes/ (any depth).
 * Each *.json file is served by ConfigRecipePack as data/modular_machinery_reborn/recipes/<path>,
 * so its recipe id is modular_machinery_reborn:<path without .json>.
 */
package com.brinetec.modularmachinery.recipe;

import com.brinetec.modularmachinery.ModularMachineryReborn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Gathers the raw bytes of the config recipe files without parsing them. readAll first makes sure
 * directory() exists, then walks it recursively and keeps regular files whose name ends in .json
 * in any letter case. It sorts those paths and maps each one to a location under recipes/ built
 * from its lowercased relative path. If the folder cannot be created or listed, it logs a warning
 * and returns an empty map. An unreadable file or an invalid location skips only that file. The
 * LinkedHashMap keeps the sorted order for callers that iterate it.
 */
public final class ConfigRecipes {
    private ConfigRecipes() {
    }

    /** The folder read; created when missing. */
    public static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("modular_machinery_reborn").resolve("recipes");
    }

    /** Every recipe file, keyed by its location in the pack, in path order. */
    public static Map<ResourceLocation, byte[]> readAll() {
        Map<ResourceLocation, byte[]> files = new LinkedHashMap<>();
        Path root = directory();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            ModularMachineryReborn.LOGGER.warn("Cannot create the config recipe folder {}: {}", root, e.toString());
            return files;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted().toList();
        } catch (IOException e) {
            ModularMachineryReborn.LOGGER.warn("Cannot list the config recipe folder {}: {}", root, e.toString());
            return files;
        }
        for (Path path : paths) {
            // Backslashes become slashes so a Windows path gives the same location as any other
            // system. Lowercasing is needed because resource locations allow no upper case, so
            // sub\Ore_Smelt.json becomes sub/ore_smelt.json. Two files that differ only in case
            // map to one key, and the later one in sort order replaces the earlier one's bytes.
            String relative = root.relativize(path).toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            ResourceLocation location = ResourceLocation.m_135820_("modular_machinery_reborn:recipes/" + relative);
            // A null result marks a path that does not form a valid location. That file is only
            // logged and skipped, and the rest are still read.
            if (location == null) {
                ModularMachineryReborn.LOGGER.warn("Skipping config recipe {}: its path is not a valid resource location", path);
                continue;
            }
            try {
                files.put(location, Files.readAllBytes(path));
            } catch (IOException e) {
                ModularMachineryReborn.LOGGER.warn("Cannot read config recipe {}: {}", path, e.toString());
            }
        }
        return files;
    }
}
