/* Stand-in for Mekanism's MekanismAPI: the gas registry (defaulting to the empty gas) and the empty gas. */
package mekanism.api;

import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public final class MekanismAPI {
    public static final String MEKANISM_MODID = "mekanism";
    public static final ResourceLocation EMPTY_ID = new ResourceLocation(MEKANISM_MODID, "empty");

    private static final ForgeRegistry<Gas> GAS_REGISTRY = new ForgeRegistry<>("mekanism:gas") {
        @Override
        public Gas getValue(ResourceLocation id) {
            Gas gas = super.getValue(id);
            return gas == null ? EMPTY_GAS : gas;
        }
    };

    public static final Gas EMPTY_GAS = new Gas(GasBuilder.builder().tint(0xFFFFFF)) {
        @Override
        public boolean isEmptyType() {
            return true;
        }
    };

    static {
        GAS_REGISTRY.register(EMPTY_ID, EMPTY_GAS);
    }

    private MekanismAPI() {
    }

    public static IForgeRegistry<Gas> gasRegistry() {
        return GAS_REGISTRY;
    }
}
