package com.brinetec.modularmachinery.recipe.adapter;

import com.mojang.logging.LogUtils;
import com.brinetec.modularmachinery.machine.MachineRegistry;
import com.brinetec.modularmachinery.recipe.MachineRecipe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

import org.slf4j.Logger;

/**
 * Generates machine recipes from adapter declarations: the {@link #FURNACE} key is dispatched to the
 * vanilla smelting bridge, every other key to the dynamic machine adapter.
 *
 * <p>Generated {@link MachineRecipe} ids are derived from the SHA-256 of (declaration id, machine id,
 * source recipe id), so running this twice produces the identical id.
 */
public final class RecipeAdapterRegistry {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Adapter key of the vanilla smelting bridge. */
    public static final ResourceLocation FURNACE = new ResourceLocation("minecraft", "furnace");

    private RecipeAdapterRegistry() {
    }

    /**
     * Expand every adapter declaration in {@code declarations} into concrete {@link MachineRecipe}s, once
     * per machine it names. A machine id that is not registered is skipped with a warning rather than
     * throwing.
     */
    public static List<MachineRecipe> generateAll(List<MachineRecipe> declarations, RecipeManager recipeManager,
                                                  RegistryAccess registryAccess) {
        List<MachineRecipe> generated = new ArrayList<>();
        for (MachineRecipe declaration : declarations) {
            // The declaration's own requirements are not applied; this warning is the only signal.
            if (!declaration.requirements().isEmpty()) {
                LOGGER.warn("[{}] Adapter declaration {} carries {} requirement(s); additional "
                                + "requirements on adapter declarations are not applied",
                        "modular_machinery_reborn", declaration.m_6423_(), declaration.requirements().size());
            }
            // A declaration naming several machines is expanded separately for each one, and the
            // machine id becomes part of each generated id.
            for (ResourceLocation machineId : declaration.machineIds()) {
                // Checked per machine, so one unknown id does not stop the declaration's other
                // machines.
                if (!MachineRegistry.contains(machineId)) {
                    LOGGER.warn("[{}] Adapter declaration {} names unknown machine {} — skipped",
                            "modular_machinery_reborn", declaration.m_6423_(), machineId);
                    continue;
                }
                // Any key other than FURNACE goes to the dynamic adapter, including keys that name
                // no machine.
                if (FURNACE.equals(declaration.adapterKey())) {
                    generated.addAll(AdapterMinecraftFurnace.generate(declaration, machineId, recipeManager, registryAccess));
                } else {
                    // Dynamic machine adapter: imports the recipes of the machine the key names,
                    // transformed by the declaration's modifiers.
                    generated.addAll(DynamicMachineAdapter.generate(declaration, machineId, recipeManager));
                }
            }
        }
        return generated;
    }

    /**
     * Stable id for a generated recipe, computed by hashing the coordinates rather than embedding them,
     * so it always fits a single {@link ResourceLocation} path.
     */
    static ResourceLocation generatedId(MachineRecipe declaration, ResourceLocation machineId, ResourceLocation sourceRecipeId) {
        // The newline separators keep the coordinates distinct. For example, "a","bc" and "ab","c"
        // hash differently.
        String identity = declaration.m_6423_() + "\n" + machineId + "\n" + sourceRecipeId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes give 64 lowercase hex characters, so the path is always "adapter/"
            // plus 64 valid path characters.
            return new ResourceLocation("modular_machinery_reborn", "adapter/" + HexFormat.of().formatHex(digest));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException("Java runtime lacks SHA-256", impossible);
        }
    }
}
