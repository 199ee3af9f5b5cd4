/* Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every <folder>/**.json of the data packs. */
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new LinkedHashMap<>();
        String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Resource> entry
                : manager.m_214159_(directory, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            if (!path.startsWith(prefix)) {
                continue;
            }
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(prefix.length(), path.length() - SUFFIX.length()));
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) {
                    LOGGER.error("Couldn't load data file {} from {} as it's null or empty", id, file);
                } else if (result.putIfAbsent(id, json) != null) {
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (IllegalArgumentException | IOException | JsonParseException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        }
        return result;
    }
}
