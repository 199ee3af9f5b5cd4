/* Stand-in for Minecraft's RecipeSerializer: reads a recipe from JSON and moves it over the network. */
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public interface RecipeSerializer<T extends Recipe<?>> {
    /** SMELTING_RECIPE: minecraft:smelting, 200 ticks by default. */
    RecipeSerializer<SmeltingRecipe> f_44091_ = m_44098_("smelting", new SimpleCookingSerializer<>(SmeltingRecipe::new, 200));

    /** fromJson. */
    T m_6729_(ResourceLocation id, JsonObject json);

    /** fromNetwork (may be null). */
    T m_8005_(ResourceLocation id, FriendlyByteBuf buffer);

    /** toNetwork. */
    void m_6178_(FriendlyByteBuf buffer, T recipe);

    /** register: a vanilla serializer under minecraft:id. */
    static <S extends RecipeSerializer<T>, T extends Recipe<?>> S m_44098_(String id, S serializer) {
        ForgeRegistries.RECIPE_SERIALIZERS.register(new ResourceLocation("minecraft", id), serializer);
        return serializer;
    }

    /** Makes sure the vanilla serializers are registered (called when the registries are made). */
    static void bootstrap() {
    }
}
