/* Stand-in for Minecraft's RecipeManager: loads data/<ns>/recipes/**.json through the registered serializers and serves them by type and id. */
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = LogUtils.getLogger();

    /** recipes: by type, then id; a new table object after every load or replace. */
    private Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> f_44007_ = Map.of();
    /** byName. */
    private Map<ResourceLocation, Recipe<?>> f_199900_ = Map.of();

    public RecipeManager() {
        super(GSON, "recipes");
    }

    /** apply: builds every recipe; one that fails to parse is logged with its id and left out, any other failure ends the load. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        List<Recipe<?>> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            ResourceLocation id = entry.getKey();
            if (id.m_135815_().startsWith("_")) {
                continue;
            }
            try {
                // Forge's "conditions" key is not checked here, so every recipe whose JSON parses
                // is loaded, whatever its conditions say.
                if (!entry.getValue().isJsonObject()) {
                    throw new JsonSyntaxException("Expected recipe to be a JSON object");
                }
                loaded.add(m_44045_(id, entry.getValue().getAsJsonObject()));
            } catch (IllegalArgumentException | JsonParseException e) {
                LOGGER.error("Parsing error loading recipe {}", id, e);
            }
        }
        m_44024_(loaded);
        // This counts recipes; the game's message counts recipe types instead.
        LOGGER.info("Loaded {} recipes", f_199900_.size());
    }

    /** fromJson: the serializer registered under the JSON's "type" builds the recipe. */
    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json) {
        JsonElement typeElement = json.get("type");
        if (!(typeElement instanceof JsonPrimitive primitive) || !primitive.isString()) {
            throw new JsonSyntaxException("Missing type, expected to find a string");
        }
        String type = primitive.getAsString();
        ResourceLocation typeId = ResourceLocation.m_135820_(type);
        RecipeSerializer<?> serializer = typeId == null ? null : ForgeRegistries.RECIPE_SERIALIZERS.getValue(typeId);
        if (serializer == null) {
            throw new JsonSyntaxException("Invalid or unsupported recipe type '" + type + "'");
        }
        Recipe<?> recipe = serializer.m_6729_(id, json);
        if (recipe == null) {
            // With Forge, the game skips a recipe whose serializer returns null and logs it at
            // info level; here this exception makes apply log it as a parsing error.
            throw new JsonSyntaxException("Serializer " + type + " gave no recipe");
        }
        return recipe;
    }

    /** getRecipeFor: the first recipe of the type that matches the container. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : byType(type).values()) {
            if (((T) recipe).m_5818_(container, level)) {
                return Optional.of((T) recipe);
            }
        }
        return Optional.empty();
    }

    /** getAllRecipesFor. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> result = new ArrayList<>();
        for (Recipe<?> recipe : byType(type).values()) {
            result.add((T) recipe);
        }
        return result;
    }

    private Map<ResourceLocation, Recipe<?>> byType(RecipeType<?> type) {
        return f_44007_.getOrDefault(type, Map.of());
    }

    /** byKey. */
    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(f_199900_.get(id));
    }

    /** getRecipes. */
    public Collection<Recipe<?>> m_44051_() {
        List<Recipe<?>> all = new ArrayList<>();
        f_44007_.values().forEach(map -> all.addAll(map.values()));
        return all;
    }

    /** getRecipeIds. */
    public Stream<ResourceLocation> m_44073_() {
        return f_199900_.keySet().stream();
    }

    /** replaceRecipes: the given recipes become the whole set; a repeated id fails, as in vanilla. */
    public void m_44024_(Iterable<Recipe<?>> recipes) {
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> byType = new LinkedHashMap<>();
        Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();
        for (Recipe<?> recipe : recipes) {
            Map<ResourceLocation, Recipe<?>> typed = byType.computeIfAbsent(recipe.m_6671_(), t -> new LinkedHashMap<>());
            ResourceLocation id = recipe.m_6423_();
            if (typed.putIfAbsent(id, recipe) != null) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + id);
            }
            // An id reused under a different type silently replaces the earlier entry in byName;
            // the game's immutable map builder fails on it.
            byName.put(id, recipe);
        }
        this.f_44007_ = byType;
        this.f_199900_ = byName;
    }
}
