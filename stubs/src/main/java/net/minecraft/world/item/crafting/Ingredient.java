/* Stand-in for Minecraft's Ingredient: a test on item stacks, by items or by an item tag. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY: matches only an empty stack. */
    public static final Ingredient f_43901_ = new Ingredient(Stream.empty());

    private final Value[] values;

    protected Ingredient(Stream<? extends Value> values) {
        this.values = values.toArray(Value[]::new);
    }

    /** getItems: every stack this ingredient accepts, tags resolved now. */
    public ItemStack[] m_43908_() {
        // Tags are looked up and new stacks built on every call, and test calls this for each
        // stack it checks; the game builds the array once and returns that same array after that.
        List<ItemStack> stacks = new ArrayList<>();
        for (Value value : values) {
            stacks.addAll(value.m_6223_());
        }
        return stacks.toArray(ItemStack[]::new);
    }

    /** Whether the stack's item is one of this ingredient's items (NBT is not compared). */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (m_43947_()) {
            return stack.m_41619_();
        }
        for (ItemStack candidate : m_43908_()) {
            if (stack.m_150930_(candidate.m_41720_())) {
                return true;
            }
        }
        return false;
    }

    /** isEmpty: no entries at all. */
    public boolean m_43947_() {
        return values.length == 0;
    }

    /** toNetwork: the resolved stacks. */
    public void m_43923_(FriendlyByteBuf buffer) {
        ItemStack[] stacks = m_43908_();
        buffer.m_130130_(stacks.length);
        for (ItemStack stack : stacks) {
            buffer.m_130055_(stack);
        }
    }

    /** fromNetwork. */
    public static Ingredient m_43940_(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<Value> read = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            read.add(new ItemValue(buffer.m_130267_()));
        }
        return m_43938_(read.stream());
    }

    /** toJson: one entry as an object, several as an array. */
    public JsonElement m_43942_() {
        if (values.length == 1) {
            return values[0].m_6544_();
        }
        JsonArray array = new JsonArray();
        for (Value value : values) {
            array.add(value.m_6544_());
        }
        return array;
    }

    /** fromValues. */
    public static Ingredient m_43938_(Stream<? extends Value> values) {
        Ingredient ingredient = new Ingredient(values);
        return ingredient.values.length == 0 ? f_43901_ : ingredient;
    }

    /** of: nothing. */
    public static Ingredient m_151265_() {
        return f_43901_;
    }

    /** of: any of these items. */
    public static Ingredient m_43929_(ItemLike... items) {
        return m_43921_(Arrays.stream(items).map(ItemStack::new));
    }

    /** of: any of these stacks' items. */
    public static Ingredient m_43927_(ItemStack... stacks) {
        return m_43921_(Arrays.stream(stacks));
    }

    /** of: any of these stacks' items, empty stacks left out. */
    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        return m_43938_(stacks.filter(stack -> !stack.m_41619_()).map(ItemValue::new));
    }

    /** of: any item of the tag. */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return m_43938_(Stream.of(new TagValue(tag)));
    }

    /** fromJson: an entry object or a non-empty array of them. */
    public static Ingredient m_43917_(JsonElement json) {
        return m_288218_(json, false);
    }

    /** fromJson, optionally allowing an empty array. */
    public static Ingredient m_288218_(JsonElement json, boolean allowEmpty) {
        if (json == null || json.isJsonNull()) {
            throw new JsonSyntaxException("Item cannot be null");
        }
        if (json.isJsonObject()) {
            return m_43938_(Stream.of(m_43919_(json.getAsJsonObject())));
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty() && !allowEmpty) {
                throw new JsonSyntaxException("Item array cannot be empty, at least one item must be defined");
            }
            List<Value> read = new ArrayList<>(array.size());
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    throw new JsonSyntaxException("Expected item to be a JsonObject, was " + element);
                }
                read.add(m_43919_(element.getAsJsonObject()));
            }
            return m_43938_(read.stream());
        }
        throw new JsonSyntaxException("Expected item to be object or array of objects");
    }

    /** valueFromJson: {"item": id} or {"tag": id}. */
    public static Value m_43919_(JsonObject json) {
        // Entries are read only by item or tag here; Forge's custom ingredients, chosen by a
        // "type" key, are not handled, so such an entry without item or tag fails.
        if (json.has("item") && json.has("tag")) {
            throw new JsonParseException("An ingredient entry is either a tag or an item, not both");
        }
        if (json.has("item")) {
            return new ItemValue(new ItemStack(itemFromJson(json)));
        }
        if (json.has("tag")) {
            // A "tag" that is an object or array makes Gson's getAsString throw its own exception,
            // where the game gives a JsonSyntaxException.
            ResourceLocation id = new ResourceLocation(json.get("tag").getAsString());
            return new TagValue(TagKey.m_203882_(ForgeRegistries.ITEMS.getRegistryKey(), id));
        }
        throw new JsonParseException("An ingredient entry needs either a tag or an item");
    }

    /** The registered item named by the object's "item" string. */
    static Item itemFromJson(JsonObject json) {
        if (!json.has("item") || !json.get("item").isJsonPrimitive()) {
            throw new JsonSyntaxException("Missing item, expected to find a string");
        }
        String name = json.get("item").getAsString();
        // An id that cannot be parsed gives the "Unknown item" error here; the game parses it with
        // new ResourceLocation, which throws ResourceLocationException.
        ResourceLocation id = ResourceLocation.m_135820_(name);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            throw new JsonSyntaxException("Unknown item '" + name + "'");
        }
        if (item == Items.f_41852_) {
            throw new JsonSyntaxException("Invalid item: " + name);
        }
        return item;
    }

    @Override
    public String toString() {
        return "Ingredient" + m_43942_();
    }

    /** One entry of an ingredient. */
    public interface Value {
        /** getItems. */
        Collection<ItemStack> m_6223_();

        /** serialize. */
        JsonObject m_6544_();
    }

    /** An entry for one item. */
    public static class ItemValue implements Value {
        private final ItemStack item;

        public ItemValue(ItemStack item) {
            this.item = item;
        }

        @Override
        public Collection<ItemStack> m_6223_() {
            return List.of(item);
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("item", String.valueOf(ForgeRegistries.ITEMS.getKey(item.m_41720_())));
            return json;
        }
    }

    /** An entry for every item of a tag, resolved when asked. */
    public static class TagValue implements Value {
        private final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) {
            this.tag = tag;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Collection<ItemStack> m_6223_() {
            List<ItemStack> stacks = new ArrayList<>();
            // An empty tag gives an empty list here, so the ingredient matches nothing; the game
            // puts a single barrier stack named after the tag in its place.
            for (Item item : ((ForgeRegistry<Item>) ForgeRegistries.ITEMS).tagValues(tag)) {
                stacks.add(new ItemStack(item));
            }
            return stacks;
        }

        @Override
        public JsonObject m_6544_() {
            JsonObject json = new JsonObject();
            json.addProperty("tag", tag.f_203868_().toString());
            return json;
        }
    }
}
