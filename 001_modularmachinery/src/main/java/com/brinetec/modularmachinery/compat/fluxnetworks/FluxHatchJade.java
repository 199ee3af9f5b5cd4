/*
 * Supplies Jade's energy display for wireless flux hatches. register binds this provider to
 * WirelessFluxHatchBlockEntity, and each query returns one group holding a single EnergyView built
 * from the hatch buffer's long stored and maximum energy.
 */
package com.brinetec.modularmachinery.compat.fluxnetworks;

import com.brinetec.modularmachinery.energy.LongEnergyStorage;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.view.EnergyView;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ViewGroup;

public final class FluxHatchJade implements IServerExtensionProvider<WirelessFluxHatchBlockEntity, CompoundTag> {
    public static void register(IWailaCommonRegistration registration) {
        registration.registerEnergyStorage(new FluxHatchJade(), WirelessFluxHatchBlockEntity.class);
    }

    @Override public List<ViewGroup<CompoundTag>> getGroups(ServerPlayer player, ServerLevel level,
                                                            WirelessFluxHatchBlockEntity hatch, boolean details) {
        // details is ignored, so the same view is returned whether or not extended information was
        // requested.
        LongEnergyStorage buffer = hatch.energyStorage();
        return List.of(new ViewGroup<>(List.of(EnergyView.of(buffer.getEnergyStoredL(), buffer.getMaxEnergyStoredL()))));
    }

    /**
     * A new ResourceLocation is created on each call, but it always has the same namespace and
     * path.
     */
    public ResourceLocation getUid() { return new ResourceLocation("modular_machinery_reborn", "hatch_energy_storage"); }
    public int getDefaultPriority() { return -1000; }
}
