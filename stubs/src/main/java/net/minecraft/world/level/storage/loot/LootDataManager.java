/* Stand-in for Minecraft's LootDataManager: the loot tables of the data packs (data/<namespace>/loot_tables/<path>.json), read again on each reload. */
package net.minecraft.world.level.storage.loot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class LootDataManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private Map<ResourceLocation, LootTable> tables = Map.of();

    public LootDataManager() {
        // Only the loot_tables directory is read here; Minecraft's LootDataManager also loads
        // predicates and item modifiers and validates the tables after loading.
        super(new Gson(), "loot_tables");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, LootTable> read = new HashMap<>();
        files.forEach((id, json) -> {
            try {
                read.put(id, LootTable.fromJson(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                LOGGER.error("Couldn't parse loot table {}", id, e);
            }
        });
        tables = Map.copyOf(read);
    }

    /** getLootTable: the table of that id, or EMPTY. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }
}
