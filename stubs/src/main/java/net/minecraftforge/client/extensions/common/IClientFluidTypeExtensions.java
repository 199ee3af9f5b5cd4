/* Stand-in for Forge's IClientFluidTypeExtensions: a fluid's textures and tint, as the fluid's client extension says. */
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() { };

    /** Extensions registered per fluid (Forge takes them from the fluid type). */
    Map<Fluid, IClientFluidTypeExtensions> REGISTERED = new ConcurrentHashMap<>();

    static IClientFluidTypeExtensions of(Fluid fluid) {
        return fluid == null ? DEFAULT : REGISTERED.getOrDefault(fluid, DEFAULT);
    }

    /** Stand-in hook: sets the client extension of a fluid. */
    static void register(Fluid fluid, IClientFluidTypeExtensions extensions) {
        REGISTERED.put(fluid, extensions);
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }
}
