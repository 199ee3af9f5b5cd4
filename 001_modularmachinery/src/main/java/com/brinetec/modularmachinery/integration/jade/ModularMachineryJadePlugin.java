/*
 * Hooks this mod's hatch and controller display into Jade. The common registration binds the
 * server-side energy, fluid and controller data providers to their block entity classes, plus the
 * Flux Networks hatch providers when that mod is present. The client registration adds the
 * matching decoders, the controller component and the collected-tooltip callback, which rewrites
 * hatch tooltips after every provider has run.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;
import com.brinetec.modularmachinery.block.ModBlocks;
import com.brinetec.modularmachinery.compat.fluxnetworks.FluxHatchJade;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade 的入口：注册本模组的提供者和提示回调。
 */
@WailaPlugin
public final class ModularMachineryJadePlugin implements IWailaPlugin {
    
    @Override
    public void register(IWailaCommonRegistration registration) {
        // The Flux Networks registration is kept behind this flag, so the rest of the plugin still
        // works when that mod is absent.
        if (ModBlocks.FLUX_NETWORKS_LOADED) {
            // 装了 Flux Networks 时才注册相关的提供者
            FluxHatchJade.register(registration);
        }
        registration.registerEnergyStorage(HatchEnergyStorageProvider.SERVER, MachineHatchBlockEntity.class);
        registration.registerFluidStorage(HatchFluidStorageProvider.SERVER, MachineHatchBlockEntity.class);
        registration.registerBlockDataProvider(new ControllerInfoProviders.Server(), MachineControllerBlockEntity.class);
    }
    
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerEnergyStorageClient(HatchEnergyStorageProvider.client());
        registration.registerFluidStorageClient(HatchFluidStorageProvider.client());
        // The callback runs on the finished tooltip, which lets it replace the elements that the
        // fluid storage client provider added.
        registration.addTooltipCollectedCallback(FluidStorageSuppressor.INSTANCE);
        registration.registerBlockComponent(new ControllerInfoProviders.Client(), MachineControllerBlock.class);
    }
}
