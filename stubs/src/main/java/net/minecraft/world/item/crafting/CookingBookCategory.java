/* Stand-in for Minecraft's CookingBookCategory: the recipe-book tab of a cooking recipe. */
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CookingBookCategory {
    FOOD,
    BLOCKS,
    MISC;

    /** getSerializedName. */
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The category with this serialized name, or the fallback. */
    public static CookingBookCategory byName(String name, CookingBookCategory fallback) {
        for (CookingBookCategory category : values()) {
            if (category.m_7912_().equals(name)) {
                return category;
            }
        }
        return fallback;
    }
}
