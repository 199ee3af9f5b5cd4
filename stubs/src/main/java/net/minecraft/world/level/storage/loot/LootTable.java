/*
 * Stand-in for Minecraft's LootTable, read from a loot table JSON: pools of "minecraft:item" entries
 * (with "weight"), each roll picking one entry among those whose conditions pass. Conditions (on pools
 * or entries): "minecraft:survives_explosion" and "minecraft:block_state_property". Rolls are a plain
 * number; other entry types, conditions, number providers and functions are refused (the table is
 * then left out, as the game leaves out a table it can't read).
 */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class LootTable {
    /** EMPTY: drops nothing. */
    public static final LootTable f_79105_ = new LootTable(List.of());

    private record Entry(Item item, int weight, Predicate<LootParams> condition) {
    }

    private record Pool(int rolls, List<Entry> entries, Predicate<LootParams> condition) {
    }

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** getRandomItems. */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            if (!pool.condition().test(params)) {
                continue;
            }
            // A pool's "bonus_rolls" is ignored here, while Minecraft adds floor(bonus_rolls ×
            // luck) rolls.
            for (int roll = 0; roll < pool.rolls(); roll++) {
                List<Entry> passing = pool.entries().stream().filter(e -> e.condition().test(params)).toList();
                int total = passing.stream().mapToInt(Entry::weight).sum();
                if (total <= 0) {
                    continue;
                }
                // A random int is drawn here even when one entry passes, unlike Minecraft's
                // LootPool, which takes a lone passing entry without drawing, so the level's
                // random sequence advances differently.
                int pick = params.m_287182_().m_213780_().m_188503_(total);
                for (Entry entry : passing) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        items.add(new ItemStack(entry.item()));
                        break;
                    }
                }
            }
        }
        return items;
    }

    static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("functions")) {
            throw new JsonParseException("loot functions are not read here");
        }
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if (!"minecraft:item".equals(new ResourceLocation(entry.get("type").getAsString()).toString())
                            || entry.has("functions")) {
                        throw new JsonParseException("unsupported loot entry " + entry);
                    }
                    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString()));
                    if (item == null) {
                        throw new JsonParseException("unknown item " + entry.get("name"));
                    }
                    // An entry's "quality" is ignored here, while Minecraft weighs an entry as
                    // max(floor(weight + quality × luck), 0).
                    entries.add(new Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1, conditions(entry)));
                }
                if (pool.has("functions")) {
                    throw new JsonParseException("loot functions are not read here");
                }
                pools.add(new Pool(Math.round(pool.get("rolls").getAsFloat()), List.copyOf(entries), conditions(pool)));
            }
        }
        return new LootTable(List.copyOf(pools));
    }

    private static Predicate<LootParams> conditions(JsonObject json) {
        Predicate<LootParams> all = params -> true;
        if (json.has("conditions")) {
            for (JsonElement element : json.getAsJsonArray("conditions")) {
                all = all.and(condition(element.getAsJsonObject()));
            }
        }
        return all;
    }

    private static Predicate<LootParams> condition(JsonObject json) {
        String type = new ResourceLocation(json.get("condition").getAsString()).toString();
        switch (type) {
            case "minecraft:survives_explosion":
                // Only an explosion's loot context has a radius to survive; there are none here.
                return params -> true;
            case "minecraft:block_state_property": {
                Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(json.get("block").getAsString()));
                if (block == null) {
                    throw new JsonParseException("unknown block " + json.get("block"));
                }
                List<Predicate<BlockState>> checks = new ArrayList<>();
                if (json.has("properties")) {
                    for (Map.Entry<String, JsonElement> p : json.getAsJsonObject("properties").entrySet()) {
                        Property<?> property = block.m_49965_().m_61081_(p.getKey());
                        if (property == null) {
                            throw new JsonParseException("block " + json.get("block") + " has no property " + p.getKey());
                        }
                        // A min/max range object fails here because getAsString on an object
                        // throws, while Minecraft's block_state_property also matches value
                        // ranges.
                        String value = p.getValue().getAsString();
                        checks.add(state -> hasValue(state, property, value));
                    }
                }
                return params -> {
                    BlockState state = params.m_287159_(LootContextParams.f_81461_);
                    return state != null && state.m_60713_(block) && checks.stream().allMatch(c -> c.test(state));
                };
            }
            default:
                throw new JsonParseException("unsupported loot condition " + type);
        }
    }

    private static <T extends Comparable<T>> boolean hasValue(BlockState state, Property<T> property, String value) {
        return state.m_61138_(property) && property.m_6215_(value).filter(state.m_61143_(property)::equals).isPresent();
    }
}
