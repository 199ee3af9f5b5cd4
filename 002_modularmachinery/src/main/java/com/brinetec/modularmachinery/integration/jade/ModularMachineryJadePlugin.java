/*
 * Registers the mod's Jade integration. The common side attaches the hatch fluid provider and the
 * controller data provider to their block entity classes. The client side adds the matching fluid
 * decoder, the FluidStorageSuppressor callback and the controller component, which is keyed to the
 * block class.
 */
package com.brinetec.modularmachinery.integration.jade;

import com.brinetec.modularmachinery.block.MachineControllerBlock;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.block.MachineHatchBlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public final class ModularMachineryJadePlugin implements IWailaPlugin {

    @Override
    public void register(IWailaCommonRegistration registration) {
        // Keyed to the block entity class, so it answers for every MachineHatchBlockEntity;
        // non-fluid hatches are filtered inside the provider.
        registration.registerFluidStorage(
                HatchFluidStorageProvider.SERVER, MachineHatchBlockEntity.class);
        registration.registerBlockDataProvider(
                new ControllerInfoProviders.Server(),
                MachineControllerBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerFluidStorageClient(HatchFluidStorageProvider.client());
        // Runs after Jade has collected a tooltip.
        registration.addTooltipCollectedCallback(FluidStorageSuppressor.INSTANCE);
        registration.registerBlockComponent(
                new ControllerInfoProviders.Client(),
                MachineControllerBlock.class);
    }
}
