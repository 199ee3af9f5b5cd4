/*
 * Routes each adapter declaration to the furnace adapter or the dynamic machine adapter, once for
 * each target machine it names. It gathers every generated recipe while checking that no two share
 * an ID and that none matches a recipe already in the manager. IDs are derived deterministically
 * with SHA-256 from the declaration, the target and the source, so the same data gives the same
 * IDs on every reload. A collision throws, and callers such as RecipeAdapterLoader treat that as
 * rejecting the whole expansion.
 */
package com.brinetec.modularmachinery.recipe.adapter;

import com.mojang.logging.LogUtils;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Declaration-kind dispatch plus SHA-256 generated-ID derivation.
 */
public final class RecipeAdapterRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final ResourceLocation FURNACE = new ResourceLocation("minecraft", "furnace");

    private RecipeAdapterRegistry() {
    }

    /**
     * Expands every adapter declaration for every machine ID it names,
     * checking machine existence against {@link MachineRegistry}.
     */
    public static List<MachineRecipe> generateAll(List<MachineRecipe> declarations, RecipeManager recipes,
            RegistryAccess registries) {
        // Uses MachineRegistry for the existence check, whereas the reload listener passes its own
        // predicate instead.
        return generateAll(declarations, recipes, registries, MachineRegistry::contains);
    }

    /**
     * Expands every adapter declaration for every machine ID it names,
     * using the supplied machine existence check.
     */
    public static List<MachineRecipe> generateAll(List<MachineRecipe> declarations, RecipeManager recipes,
            RegistryAccess registries, Predicate<ResourceLocation> machineExists) {
        List<MachineRecipe> result = new ArrayList<>();
        // Maps each generated ID to a description of where it came from, so a duplicate can report
        // both producers; insertion order is kept.
        Map<ResourceLocation, String> origins = new LinkedHashMap<>();
        for (MachineRecipe declaration : declarations) {
            if (!declaration.requirements().isEmpty()) {
                LOGGER.warn("[{}] Adapter declaration {} carries {} requirement(s); additional requirements on adapter declarations are not applied",
                        "modular_machinery_reborn", declaration.m_6423_(), declaration.requirements().size());
            }
            // LinkedHashSet drops repeated machine IDs while keeping
            // declaration order.
            for (ResourceLocation machineId : new LinkedHashSet<>(declaration.machineIds())) {
                if (!machineExists.test(machineId)) {
                    LOGGER.warn("[{}] Adapter declaration {} names unknown machine {} \u2014 skipped",
                            "modular_machinery_reborn", declaration.m_6423_(), machineId);
                    continue;
                }
                // Any adapter key other than the furnace key is treated as a machine ID whose
                // recipes are copied.
                List<MachineRecipe> generated = FURNACE.equals(declaration.adapterKey())
                        ? AdapterMinecraftFurnace.generate(declaration, machineId, recipes, registries)
                        : DynamicMachineAdapter.generate(declaration, machineId, recipes);
                for (MachineRecipe recipe : generated) {
                    String origin = "declaration=" + declaration.m_6423_() + ", target=" + machineId
                            + ", id=" + recipe.m_6423_();
                    // putIfAbsent records the first origin and returns the earlier one on a
                    // repeat, so one lookup both registers the ID and detects a clash between
                    // generated recipes.
                    String previous = origins.putIfAbsent(recipe.m_6423_(), origin);
                    // Generated IDs must not collide with each other or with
                    // recipes already in the manager.
                    if (previous != null || recipes.m_44043_(recipe.m_6423_()).isPresent()) {
                        // For the error message, the source recipe is found by hashing every
                        // manager recipe ID with this declaration and machine until one matches;
                        // it is null if none does.
                        ResourceLocation source = recipes.m_44051_().stream()
                                .map(Recipe::m_6423_)
                                .filter(id -> generatedId(declaration, machineId, id).equals(recipe.m_6423_()))
                                .findFirst()
                                .orElse(null);
                        throw new IllegalArgumentException("Adapter recipe ID conflict: " + origin
                                + ", source=" + source
                                + (previous == null ? "; existing RecipeManager recipe" : "; previous " + previous));
                    }
                    result.add(recipe);
                }
            }
        }
        return result;
    }

    /**
     * SHA-256 over {@code declarationId \n machineId \n sourceRecipeId},
     * rendered as hex under the {@code adapter/} path.
     */
    static ResourceLocation generatedId(MachineRecipe declaration, ResourceLocation machineId,
            ResourceLocation sourceRecipeId) {
        // Newlines separate the three parts, and the ID text itself cannot contain a newline, so
        // different triples cannot join into the same string.
        String identity = declaration.m_6423_() + "\n" + machineId + "\n" + sourceRecipeId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes, so the path is "adapter/" followed by 64 lowercase hex
            // characters.
            return new ResourceLocation("modular_machinery_reborn", "adapter/" + HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("Java runtime lacks SHA-256", impossible);
        }
    }
}
