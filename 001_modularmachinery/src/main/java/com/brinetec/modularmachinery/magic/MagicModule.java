/*
 * Registers the magic requirement types for one mod id: every MagicFamily whose modId matches,
 * except AIR. The compressed-air requirement is registered separately, and only for the
 * pneumaticcraft id.
 */
package com.brinetec.modularmachinery.magic;

import com.brinetec.modularmachinery.compat.CompatModule;
import com.brinetec.modularmachinery.compat.CompatRegistry;

import net.minecraft.resources.ResourceLocation;

public record MagicModule(String modId) implements CompatModule {
    @Override public ResourceLocation id() { return new ResourceLocation("modular_machinery_reborn",modId); }

    @Override public String requiresModid() { return modId; }

    @Override public void register(CompatRegistry registry) {
        for(MagicFamily family:MagicFamily.values()){
            if(family.modId.equals(modId)&&family!=MagicFamily.AIR) CompatRegistry.requirement(MagicRequirements.type(family));
        }
        if(modId.equals("pneumaticcraft")) CompressedAirRequirement.register();
    }
}
