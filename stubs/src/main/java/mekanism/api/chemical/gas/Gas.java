/* Stand-in for Mekanism's Gas: a chemical registered in the gas registry. */
package mekanism.api.chemical.gas;

import javax.annotation.Nullable;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import net.minecraft.resources.ResourceLocation;

public class Gas extends Chemical<Gas> {
    public Gas(GasBuilder builder) {
        super(builder.getTint(), builder.getTexture());
    }

    @Nullable
    @Override
    public ResourceLocation getRegistryName() {
        return MekanismAPI.gasRegistry().getKey(this);
    }

    @Override
    protected String kind() {
        return "gas";
    }

    public GasStack getStack(long amount) {
        return new GasStack(this, amount);
    }
}
