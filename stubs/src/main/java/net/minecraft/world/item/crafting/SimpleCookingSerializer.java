/* Stand-in for Minecraft's SimpleCookingSerializer: JSON and network form of a cooking recipe. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class SimpleCookingSerializer<T extends AbstractCookingRecipe> implements RecipeSerializer<T> {
    private final int defaultCookingTime;
    private final CookieBaker<T> factory;

    public SimpleCookingSerializer(CookieBaker<T> factory, int defaultCookingTime) {
        this.defaultCookingTime = defaultCookingTime;
        this.factory = factory;
    }

    /** fromJson: group, category, ingredient, result (an id or {item, count}), experience, cookingtime. */
    @Override
    public T m_6729_(ResourceLocation id, JsonObject json) {
        String group = json.has("group") ? json.get("group").getAsString() : "";
        CookingBookCategory category = CookingBookCategory.byName(
                json.has("category") ? json.get("category").getAsString() : null, CookingBookCategory.MISC);
        if (!json.has("ingredient")) {
            throw new JsonSyntaxException("Missing ingredient, expected to find a JsonObject or JsonArray");
        }
        Ingredient ingredient = Ingredient.m_288218_(json.get("ingredient"), false);
        if (!json.has("result")) {
            throw new JsonSyntaxException("Missing result, expected to find a string or object");
        }
        JsonElement resultJson = json.get("result");
        ItemStack result;
        if (resultJson.isJsonObject()) {
            JsonObject object = resultJson.getAsJsonObject();
            Item item = Ingredient.itemFromJson(object);
            // Gson also parses a quoted count such as "2" here; the game requires a JSON number.
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            if (count < 1) {
                throw new JsonSyntaxException("Invalid output count: " + count);
            }
            result = new ItemStack(item, count);
        } else {
            // A result given as a one-element JSON array is read here, because Gson's getAsString
            // takes its single element; the game instead requires a string and throws
            // JsonSyntaxException.
            String name = resultJson.getAsString();
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(name));
            if (item == null) {
                throw new IllegalStateException("Item: " + name + " does not exist");
            }
            result = new ItemStack(item);
        }
        // A quoted experience such as "0.5", or a quoted cookingtime on the next line, is parsed
        // by Gson here; the game throws JsonSyntaxException when these fields are not JSON
        // numbers.
        float experience = json.has("experience") ? json.get("experience").getAsFloat() : 0.0F;
        int cookingTime = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : defaultCookingTime;
        return factory.create(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public T m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
        String group = buffer.m_130277_();
        CookingBookCategory category = buffer.m_130066_(CookingBookCategory.class);
        Ingredient ingredient = Ingredient.m_43940_(buffer);
        ItemStack result = buffer.m_130267_();
        float experience = buffer.readFloat();
        int cookingTime = buffer.m_130242_();
        return factory.create(id, group, category, ingredient, result, experience, cookingTime);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buffer, T recipe) {
        buffer.m_130070_(recipe.group);
        buffer.m_130068_(recipe.category);
        recipe.ingredient.m_43923_(buffer);
        buffer.m_130055_(recipe.result);
        buffer.writeFloat(recipe.experience);
        buffer.m_130130_(recipe.cookingTime);
    }

    /** Makes a cooking recipe from its parts. */
    public interface CookieBaker<T extends AbstractCookingRecipe> {
        T create(ResourceLocation id, String group, CookingBookCategory category, Ingredient ingredient,
                ItemStack result, float experience, int cookingTime);
    }
}
