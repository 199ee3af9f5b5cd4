/* Stand-in for Mekanism's GasBuilder: the settings a Gas is built from. */
package mekanism.api.chemical.gas;

import net.minecraft.resources.ResourceLocation;

public class GasBuilder {
    private int tint = 0xFFFFFF;
    private ResourceLocation texture = new ResourceLocation("mekanism", "liquid/liquid");

    protected GasBuilder() {
    }

    public static GasBuilder builder() {
        return new GasBuilder();
    }

    public static GasBuilder builder(ResourceLocation texture) {
        GasBuilder builder = new GasBuilder();
        builder.texture = texture;
        return builder;
    }

    public GasBuilder tint(int tint) {
        this.tint = tint;
        return this;
    }

    public int getTint() {
        return tint;
    }

    public ResourceLocation getTexture() {
        return texture;
    }
}
