/* Stand-in for Mekanism's Chemical: a registered chemical type with a tint and a translated name. */
package mekanism.api.chemical;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A registered chemical with tint and translated name; unregistered, its key ends ".unregistered"
 * here, where Minecraft's makeDescriptionId gives ".unregistered_sadface".
 */
public abstract class Chemical<CHEMICAL extends Chemical<CHEMICAL>> {
    private final int tint;
    private final ResourceLocation texture;

    protected Chemical(int tint, ResourceLocation texture) {
        this.tint = tint;
        this.texture = texture;
    }

    public int getTint() {
        return tint;
    }

    public int getColorRepresentation() {
        return tint;
    }

    public ResourceLocation getIcon() {
        return texture;
    }

    public boolean isEmptyType() {
        return false;
    }

    @Nullable
    public abstract ResourceLocation getRegistryName();

    protected abstract String kind();

    public String getTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? kind() + ".unregistered" : kind() + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public Component getTextComponent() {
        return Component.m_237115_(getTranslationKey());
    }

    @Override
    public String toString() {
        return "[" + kind() + ": " + getRegistryName() + "]";
    }
}
